/*
 * Holds the latest revealed ability in static volatile fields and draws it from a HUD callback
 * that init registers. showAbilityPopup sets the two texts and a timestamp. Each frame, render
 * draws a centred two-line box while a client battle is on. Once SHOW_MS has passed, render clears
 * the ability, so later frames stop at the first check.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A short-lived HUD popup naming a Pokemon and the ability it just revealed. */
public class AbilityPopupRenderer {
    private static final long SHOW_MS = 3000;
    private static volatile String pokemon;
    private static volatile String ability;
    private static volatile long shownAt;

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            // Any exception thrown while drawing is caught and dropped, so the popup can never
            // break the HUD pass it is part of.
            try { render(gui); } catch (Throwable ignored) {}
        });
        CobblemonBattleInfoClient.debug("AbilityPopupRenderer initialized");
    }

    public static void showAbilityPopup(Component pokemonName, Component abilityName) {
        showAbilityPopup(pokemonName.getString(), abilityName.getString());
    }

    public static void showAbilityPopup(String pokemonName, String abilityName) {
        // A new call replaces any popup still on screen and restarts its 3000 ms window.
        pokemon = pokemonName;
        ability = abilityName;
        shownAt = System.currentTimeMillis();
    }

    private static void render(GuiGraphics gui) {
        // With no battle the popup is kept, not cleared, but its clock still runs, so an old popup
        // has expired by the time a battle shows again.
        if (ability == null || CobblemonClient.INSTANCE.getBattle() == null) return;
        if (System.currentTimeMillis() - shownAt > SHOW_MS) {
            ability = null;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        float opacity = BattleOpacityHelper.getBattleOpacity();
        // Fits the longer of the two lines plus 6 px on each side: texts 40 and 70 px wide give a
        // 82 px box.
        int width = Math.max(mc.font.width(pokemon), mc.font.width(ability)) + 12;
        // Room for two text lines plus 8 px, so the text sits at y+3 and y+4+lineHeight.
        int height = mc.font.lineHeight * 2 + 8;
        int x = (mc.getWindow().getGuiScaledWidth() - width) / 2;
        int y = 20;
        // The background, then a 1 px accent line across its top, both with their alpha scaled by
        // the configured opacity.
        gui.fill(x, y, x + width, y + height, BattleOpacityHelper.applyOpacity(0xD82B3B5E, opacity));
        gui.fill(x, y, x + width, y + 1, BattleOpacityHelper.applyOpacity(0xCC6F96D6, opacity));
        gui.drawString(mc.font, pokemon, x + 6, y + 3, BattleOpacityHelper.applyOpacity(0xFFAAAAAA, opacity), true);
        gui.drawString(mc.font, ability, x + 6, y + 4 + mc.font.lineHeight, BattleOpacityHelper.applyOpacity(0xFFFFAA00, opacity), true);
    }
}
