// Stand-in for the battle mod's battle overlay: one tile per active Pokemon, the player's side on
// the left, the other on the right.
package com.cobblemon.mod.common.client.gui.battle;

import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class BattleOverlay {
    public void drawBattleTile(GuiGraphics context, ActiveClientBattlePokemon active, boolean left, boolean isCompact, int row) {
        if (active.getBattlePokemon() == null) return;
        int width = isCompact ? 200 : 246;
        int x = left ? 20 : context.guiWidth() - 20 - width;
        int y = 10 + row * (isCompact ? 30 : 40);
        context.fill(x, y, x + width, y + 28, 0x80000000);
        context.drawString(Minecraft.getInstance().font, active.getBattlePokemon().getDisplayName(), x + 70, y + 14, 0xFFFFFFFF, true);
    }
}
