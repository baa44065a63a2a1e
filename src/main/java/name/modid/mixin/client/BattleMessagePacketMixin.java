/*
 * Hooks the start of Cobblemon's battle message handler. Each message in the packet that is a
 * translatable component goes to BattleMessageSubscriber with its key and arguments before the
 * handler itself runs.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The packet hook: each battle message's key and args reach the subscriber before the queue's text. */
@Mixin(value = BattleMessageHandler.class, remap = false)
public class BattleMessagePacketMixin {
    /**
     * HEAD injection runs first and does not cancel, so the handler's own processing goes on
     * unchanged.
     */
    @Inject(method = "handle", at = @At("HEAD"))
    private void onHandle(BattleMessagePacket packet, Minecraft client, CallbackInfo ci) {
        for (Component message : packet.getMessages()) {
            // Literal messages have no key or arguments and are skipped.
            if (message.getContents() instanceof TranslatableContents tc) {
                BattleMessageSubscriber.onBattleTranslatableMessage(tc);
            }
        }
    }
}
