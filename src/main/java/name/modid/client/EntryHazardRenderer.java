package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Map;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders entry hazard indicators in battle HUD.
 * Positions beside the character (not behind) for each Pokemon.
 */
public class EntryHazardRenderer {

    // Hazard icon textures
    private static final ResourceLocation TEXTURE_STEALTH_ROCK = ResourceLocation
            .parse("cobblemon-battle-extras:textures/gui/stealth_rock.png");
    private static final ResourceLocation TEXTURE_SPIKES = ResourceLocation
            .parse("cobblemon-battle-extras:textures/gui/spikes.png");
    private static final ResourceLocation TEXTURE_TOXIC_SPIKES = ResourceLocation
            .parse("cobblemon-battle-extras:textures/gui/toxic_spikes.png");

    // Sticky Web text color (light yellow)
    private static final int COLOR_STICKY_WEB = 0xFFFFFF80;
    private static final String SYMBOL_STICKY_WEB = "\u25ce";

    // Icon size
    private static final int ICON_SIZE = 16;
    private static final int ICON_SPACING = 2;

    // Position offsets - beside the character, not behind
    // For singles (1v1)
    private static final int PLAYER_X_SINGLE = 70;
    private static final int PLAYER_Y_SINGLE = 45;
    private static final int OPPONENT_X_RIGHT_PAD_SINGLE = 70; // Distance from right edge

    private static final int OPPONENT_Y_SINGLE = 45;

    // For doubles (2v2)
    private static final int PLAYER_X_DOUBLE = 6;
    private static final int PLAYER_Y_DOUBLE = 78;
    private static final int OPPONENT_X_RIGHT_PAD_DOUBLE = 6;
    private static final int OPPONENT_Y_DOUBLE = 78;

    // For triples (3v3)
    private static final int PLAYER_X_TRIPLE = 6;
    private static final int PLAYER_Y_TRIPLE = 114;
    private static final int OPPONENT_X_RIGHT_PAD_TRIPLE = 6;
    private static final int OPPONENT_Y_TRIPLE = 114;

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try {
                render(gui);
            } catch (Throwable e) {
                // Silently ignore
            }
        });
        CobblemonBattleInfoClient.debug("EntryHazardRenderer initialized");
    }

    /**
     * Suppression covers the RenderSystem shader texture and colour calls used in renderIcon.
     */
    @SuppressWarnings("deprecation")
    private static void render(GuiGraphics gui) {
        // Check if feature is enabled via config
        if (!BattleExtrasConfig.isEntryHazardsEnabled()) {
            return;
        }

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null)
            return;

        // Formats with more than one Pokemon per side use the compact layout
        int pokemonPerSide = battle.getBattleFormat().getBattleType().getPokemonPerSide();
        // Any format with more than one Pokemon per side switches Sticky Web to symbol-only text
        // to save width.
        boolean isCompact = pokemonPerSide > 1;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();

        // Get opacity from config
        float opacity = BattleOpacityHelper.getBattleOpacity();

        // Get hazard data from subscriber
        Map<String, Integer> playerHazards = BattleMessageSubscriber.getHazardsForSide("player");
        Map<String, Integer> opponentSideHazards = BattleMessageSubscriber.getHazardsForSide("opponent");

        // Render player hazards (left side, beside Pokemon)
        int playerX = switch (pokemonPerSide) {
            case 2 -> PLAYER_X_DOUBLE;
            case 3 -> PLAYER_X_TRIPLE;
            default -> PLAYER_X_SINGLE;
        };
        int playerY = switch (pokemonPerSide) {
            case 2 -> PLAYER_Y_DOUBLE;
            case 3 -> PLAYER_Y_TRIPLE;
            default -> PLAYER_Y_SINGLE;
        };
        renderHazards(gui, mc, playerHazards, playerX, playerY, false, opacity, isCompact);

        // Render opponent hazards (right side, beside opponent Pokemon)
        int opponentXPad = switch (pokemonPerSide) {
            case 2 -> OPPONENT_X_RIGHT_PAD_DOUBLE;
            case 3 -> OPPONENT_X_RIGHT_PAD_TRIPLE;
            default -> OPPONENT_X_RIGHT_PAD_SINGLE;
        };
        int opponentY = switch (pokemonPerSide) {
            case 2 -> OPPONENT_Y_DOUBLE;
            case 3 -> OPPONENT_Y_TRIPLE;
            default -> OPPONENT_Y_SINGLE;
        };
        // Opponent X is the right edge of the hazard column; renderHazards draws leftward from it
        // when alignRight is set.
        int opponentX = screenWidth - opponentXPad;
        renderHazards(gui, mc, opponentSideHazards, opponentX, opponentY, true, opacity, isCompact);
    }

    private static void renderHazards(GuiGraphics gui, Minecraft mc,
            Map<String, Integer> hazards, int x, int y, boolean alignRight, float opacity, boolean isCompact) {

        // A null or empty map draws nothing; hazards are stacked downward in fixed order, each
        // present kind taking ICON_SIZE plus 2 pixels.
        if (hazards == null || hazards.isEmpty())
            return;

        int offsetY = 0;

        // Stealth Rock - single icon
        Integer stealthRock = hazards.get("Stealth Rock");
        // Counts of zero or below are treated as absent.
        if (stealthRock != null && stealthRock > 0) {
            int drawX = alignRight ? x - ICON_SIZE : x;
            renderIcon(gui, TEXTURE_STEALTH_ROCK, drawX, y + offsetY, opacity);
            offsetY += ICON_SIZE + 2;
        }

        // Spikes - show up to 3 icons for layers
        Integer spikes = hazards.get("Spikes");
        if (spikes != null && spikes > 0) {
            // Layers are capped at 3 icons; e.g. 3 icons span 3*16 + 2*2 = 52 pixels, so
            // right-aligned drawing starts at x - 52.
            int iconCount = Math.min(spikes, 3);
            int totalWidth = iconCount * ICON_SIZE + (iconCount - 1) * ICON_SPACING;
            int startX = alignRight ? (x - totalWidth) : x;

            for (int i = 0; i < iconCount; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIcon(gui, TEXTURE_SPIKES, iconX, y + offsetY, opacity);
            }
            offsetY += ICON_SIZE + 2;
        }

        // Toxic Spikes - show up to 2 icons for layers
        Integer toxicSpikes = hazards.get("Toxic Spikes");
        if (toxicSpikes != null && toxicSpikes > 0) {
            // Capped at 2 icons, spanning 2*16 + 2 = 34 pixels.
            int iconCount = Math.min(toxicSpikes, 2);
            int totalWidth = iconCount * ICON_SIZE + (iconCount - 1) * ICON_SPACING;
            int startX = alignRight ? (x - totalWidth) : x;

            for (int i = 0; i < iconCount; i++) {
                int iconX = startX + i * (ICON_SIZE + ICON_SPACING);
                renderIcon(gui, TEXTURE_TOXIC_SPIKES, iconX, y + offsetY, opacity);
            }
            offsetY += ICON_SIZE + 2;
        }

        // Sticky Web - text icon
        Integer stickyWeb = hazards.get("Sticky Web");
        if (stickyWeb != null && stickyWeb > 0) {
            String text = isCompact ? SYMBOL_STICKY_WEB : (SYMBOL_STICKY_WEB + " Web");
            int color = BattleOpacityHelper.applyOpacity(COLOR_STICKY_WEB, opacity);
            int drawX = alignRight ? (x - mc.font.width(text)) : x;
            // Text is nudged down 4 pixels to sit roughly centred in a 16-pixel row like the
            // icons.
            gui.drawString(mc.font, text, drawX, y + offsetY + 4, color, true);
            offsetY += ICON_SIZE + 2;
        }
    }

    private static void renderIcon(GuiGraphics gui, ResourceLocation texture, int x, int y, float opacity) {
        RenderSystem.setShaderTexture(0, texture);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Apply opacity
        // Opacity is applied through the global shader colour, so it must be reset to opaque
        // afterwards or later HUD drawing would inherit this alpha.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, opacity);

        // Draws the whole texture as a 16x16 image, so the source files are expected to be 16x16.
        gui.blit(texture, x, y, 0.0f, 0.0f, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);

        // Restores full opacity; blending is left enabled.
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
    }

}
