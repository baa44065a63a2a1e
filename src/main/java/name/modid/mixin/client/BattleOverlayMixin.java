/*
 * Adds to Cobblemon's battle tile drawing, so every tile the overlay draws also gets the team ball
 * row from PokemonCountRenderer.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;

import name.modid.client.PokemonCountRenderer;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws the team's ball row on each battle tile, after the tile itself. */
@Mixin(value = BattleOverlay.class, remap = false)
public class BattleOverlayMixin {
    /**
     * TAIL, so the row is drawn after the tile and on top of it. The side and compact flags let
     * the renderer place it; row is not passed on.
     */
    @Inject(method = "drawBattleTile", at = @At("TAIL"))
    private void onDrawBattleTile(GuiGraphics context, ActiveClientBattlePokemon active, boolean left, boolean isCompact, int row, CallbackInfo ci) {
        PokemonCountRenderer.drawPokemonCount(context, active, left, isCompact);
    }
}
