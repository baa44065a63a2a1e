/*
 * Keeps the turn number in a volatile static, which setTurn sets and reset sets to 0. It draws
 * "Turn N" centred at the top of the screen from a HUD callback registered in init. Nothing is
 * drawn while the turn is 0 or less, or when the client has no battle.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** Shows the current turn at the top of the screen while a battle is on. */
public class TurnCounterRenderer {
    private static volatile int turn = 0;

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try { render(gui); } catch (Throwable ignored) {}
        });
        CobblemonBattleInfoClient.debug("TurnCounterRenderer initialized");
    }

    public static void setTurn(int newTurn) {
        turn = newTurn;
    }

    public static void reset() {
        turn = 0;
    }

    private static void render(GuiGraphics gui) {
        // After reset the counter is hidden even while a battle is still on.
        if (turn <= 0 || CobblemonClient.INSTANCE.getBattle() == null) return;
        Minecraft mc = Minecraft.getInstance();
        float opacity = BattleOpacityHelper.getBattleOpacity();
        String text = "Turn " + turn;
        // 4 px of padding on each side; the box is lineHeight + 4 px tall.
        int width = mc.font.width(text) + 8;
        int x = (mc.getWindow().getGuiScaledWidth() - width) / 2;
        int y = 2;
        // At opacity 0.5 the 0xAA alpha becomes round(170 × 0.5) = 85, which is 0x55.
        gui.fill(x, y, x + width, y + mc.font.lineHeight + 4, BattleOpacityHelper.applyOpacity(0xAA1D2944, opacity));
        gui.drawString(mc.font, text, x + 4, y + 2, BattleOpacityHelper.applyOpacity(0xFFFFFFFF, opacity), true);
    }
}
