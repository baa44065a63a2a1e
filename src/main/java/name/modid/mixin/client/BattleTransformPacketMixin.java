/*
 * Passes each battle transform packet to BattleMessageSubscriber before Cobblemon's handler
 * processes it.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BattleTransformPokemonHandler.class, remap = false)
public class BattleTransformPacketMixin {
    /**
     * HEAD injection without cancelling: the subscriber sees the packet first, then the handler
     * runs as usual.
     */
    @Inject(method = "handle", at = @At("HEAD"))
    private void onHandle(BattleTransformPokemonPacket packet, Minecraft client, CallbackInfo ci) {
        BattleMessageSubscriber.onBattleTransformPacket(packet);
    }
}
