/*
 * Draws a small clickable speed button on the HUD while a battle screen is open, and cycles the
 * client battle animation speed when it is clicked. init registers a HUD callback that runs render
 * every frame. render recomputes the button position and hover state into the static fields, then
 * polls the mouse through handleInput, draws the button, and shows a tooltip comparing client and
 * server speeds. Because the position and hover fields are written at the start of render,
 * handleInput and renderTooltip must run after that step. Each click writes the new speed into
 * BattleExtrasConfig and saves it at once.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

import org.lwjgl.glfw.GLFW;

/**
 * Battle speed control button that cycles through animation speeds.
 */
public class BattleSpeedButton {

    // Layout constants
    private static final int BUTTON_WIDTH = 36;
    private static final int BUTTON_HEIGHT = 16;

    // Text centering correction offsets
    private static final int TEXT_CENTER_X_VISUAL_OFFSET = 3; // Shift text right for visual centering
    private static final int TEXT_CENTER_Y_VISUAL_OFFSET = 1; // Shift text down for visual centering

    // Tooltip dimensions
    private static final int TOOLTIP_EXTRA_WIDTH = 8; // Extra width to add to calculated content width

    // Move Selection screen layout
    private static final int OPTION_ROOT_X = 32;
    private static final int OPTION_VERTICAL_OFFSET = 19;
    private static final int OPTION_BUTTON_WIDTH = 71;
    private static final int OPTION_BUTTON_HEIGHT = 23;
    private static final int OPTION_VERTICAL_SPACING = 4;

    // Dynamic position (recalculated every frame)
    private static int buttonX = 0;
    /**
     * Written by render every frame and read later in the same frame by renderTooltip for tooltip
     * placement.
     */
    private static int buttonY = 0;
    /**
     * Uses inclusive bounds on both edges, so the hit area is one pixel wider and taller than the
     * drawn box.
     */
    private static boolean isHovered = false;
    /**
     * Holds the left button state from the previous frame, so a held button triggers only one
     * click on the frame it goes down.
     */
    private static boolean wasMouseDown = false;

    // Colors
    private static final int BG_TOP = 0xD82B3B5E;
    /**
     * These colours are ARGB with alpha in the high byte, and BattleOpacityHelper scales them
     * again before drawing.
     */
    private static final int BG_BOTTOM = 0xD81D2944;
    private static final int BG_TOP_HOVER = 0xEE36507D;
    private static final int BG_BOTTOM_HOVER = 0xEE243659;
    private static final int BORDER_OUTER = 0xCC6F96D6;
    private static final int BORDER_INNER = 0x885A79AA;
    private static final int HIGHLIGHT_LINE = 0x66B8D3FF;

    /**
     * Initialize the battle speed button renderer.
     */
    public static void init() {
        // Any Throwable from drawing is swallowed, so a failure here stops only this button and
        // does not break the rest of the HUD pass.
        Services.EVENTS.registerHudRender((graphics, tickDelta) -> {
            try {
                render(graphics);
            } catch (Throwable e) {
                // Silently ignore
            }
        });
        CobblemonBattleInfoClient.debug("Battle speed button renderer initialized");
    }

    private static void render(GuiGraphics graphics) {
        // Check if a battle is active
        if (CobblemonClient.INSTANCE.getBattle() == null)
            return;

        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn until a player exists, even when a battle object is already present.
        if (mc == null || mc.player == null)
            return;

        // Only render in battle screen
        if (mc.screen == null || !mc.screen.getClass().getName().contains("BattleGUI"))
            return;

        int screenHeight = mc.getWindow().getGuiScaledHeight();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // The raw cursor position is in window pixels and is scaled into GUI coordinates, e.g.
        // xpos 400 in a 1920-wide window with a GUI width of 480 gives 100.
        int mouseX = (int) (mc.mouseHandler.xpos() * screenWidth / (double) mc.getWindow().getWidth());
        int mouseY = (int) (mc.mouseHandler.ypos() * screenHeight / (double) mc.getWindow().getHeight());

        // Place the button above the battle root buttons
        int fightButtonY = screenHeight - 19 - 54;
        final int SPEED_BUTTON_GAP = 20; // gap between root buttons and speed button
        buttonX = -10; // Shifted left
        // The top edge is at screenHeight - 73 - 16 - 20 = screenHeight - 109, e.g. 131 on a
        // 240-high GUI; with buttonX at -10, only 26 of the 36 pixels are on screen.
        buttonY = fightButtonY - BUTTON_HEIGHT - SPEED_BUTTON_GAP;

        // Check hover
        isHovered = mouseX >= buttonX && mouseX <= buttonX + BUTTON_WIDTH &&
                mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT;

        // Handle input
        handleInput(mc, mouseX, mouseY);

        // Get opacity
        float opacity = BattleOpacityHelper.getBattleOpacity();

        // Shadow
        int shadow = BattleOpacityHelper.applyOpacity(0x66000000, opacity);
        // The shadow is drawn first and offset one pixel down and right, so the background covers
        // it except along the bottom and right edges.
        graphics.fill(buttonX + 1, buttonY + 1, buttonX + BUTTON_WIDTH + 1, buttonY + BUTTON_HEIGHT + 1, shadow);

        // Gradient background
        int bgTop = isHovered ? BG_TOP_HOVER : BG_TOP;
        int bgBottom = isHovered ? BG_BOTTOM_HOVER : BG_BOTTOM;
        bgTop = BattleOpacityHelper.applyOpacity(bgTop, opacity);
        bgBottom = BattleOpacityHelper.applyOpacity(bgBottom, opacity);
        graphics.fillGradient(buttonX, buttonY, buttonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT, bgTop, bgBottom);

        // Borders
        int borderOuter = BattleOpacityHelper.applyOpacity(BORDER_OUTER, opacity);
        int borderInner = BattleOpacityHelper.applyOpacity(BORDER_INNER, opacity);
        // The four outer border lines are each one pixel thick and are drawn over the gradient
        // edges.
        graphics.fill(buttonX, buttonY, buttonX + BUTTON_WIDTH, buttonY + 1, borderOuter);
        graphics.fill(buttonX, buttonY + BUTTON_HEIGHT - 1, buttonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT,
                borderOuter);
        graphics.fill(buttonX, buttonY, buttonX + 1, buttonY + BUTTON_HEIGHT, borderOuter);
        graphics.fill(buttonX + BUTTON_WIDTH - 1, buttonY, buttonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT,
                borderOuter);
        // The inner line sits just under the top border, and the highlight two pixels down adds a
        // bevel.
        graphics.fill(buttonX + 1, buttonY + 1, buttonX + BUTTON_WIDTH - 1, buttonY + 2, borderInner);

        // Highlight
        int highlight = BattleOpacityHelper.applyOpacity(HIGHLIGHT_LINE, opacity);
        graphics.fill(buttonX + 2, buttonY + 2, buttonX + BUTTON_WIDTH - 2, buttonY + 3, highlight);

        // Get speed text with multiplier
        float speed = BattleExtrasConfig.getBattleAnimationSpeed();
        String speedText = getSpeedText(speed);

        // Center text within button, with visual correction offsets
        // X: center in button, then shift right for visual balance
        // Y: center in button, then shift down for visual balance
        var font = mc.font;
        // Centres inside the 34-pixel interior and then nudges right, e.g. text 10 wide lands at
        // buttonX + 1 + 12 + 3 = buttonX + 16.
        int textX = buttonX + 1 + (BUTTON_WIDTH - 2 - font.width(speedText)) / 2 + TEXT_CENTER_X_VISUAL_OFFSET;
        // With the standard 9-pixel line height, (16 - 9) / 2 + 1 gives buttonY + 4.
        int textY = buttonY + (BUTTON_HEIGHT - font.lineHeight) / 2 + TEXT_CENTER_Y_VISUAL_OFFSET;
        int textColor = getSpeedColor(speed);
        textColor = BattleOpacityHelper.applyOpacity(textColor, opacity);

        // The false argument draws the text without a drop shadow.
        graphics.drawString(font, speedText, textX, textY, textColor, false);

        // Render tooltip if hovered
        if (isHovered) {
            // Drawn after the button so the tooltip appears on top of it.
            renderTooltip(graphics, font, mouseX, mouseY);
        }
    }

    private static void renderTooltip(GuiGraphics graphics, Font font, int mouseX,
            int mouseY) {
        float clientSpeed = BattleExtrasConfig.getBattleAnimationSpeed();
        // The server turn multiplier comes from ServerConfigHolder and is only displayed here;
        // clicking never changes it.
        float serverSpeed = ServerConfigHolder.getBattleSpeedMultiplier();
        float opacity = BattleOpacityHelper.getBattleOpacity();

        // Tooltip content
        Component title = Component.translatable("tooltip.cobblemon-battle-extras.battle_speed.title");
        Component row1Label = Component
                .translatable("tooltip.cobblemon-battle-extras.battle_speed.client_animation");
        String row1Value = getSpeedText(clientSpeed);
        Component row2Label = Component
                .translatable("tooltip.cobblemon-battle-extras.battle_speed.server_turn_speed");
        String row2Value = getSpeedText(serverSpeed);

        // Calculate tooltip dimensions - keep labels on left, values on right
        int padding = 6;
        int valueGap = 12;
        int labelWidth = Math.max(font.width(row1Label), font.width(row2Label));
        int valueWidth = Math.max(font.width(row1Value), font.width(row2Value));
        int contentWidth = labelWidth + valueGap + valueWidth;
        // Example: labels 80 wide and values 10 wide give 80 + 12 + 10 = 102 content, plus 12
        // padding and 8 extra for a width of 122.
        int tooltipWidth = Math.max(font.width(title), contentWidth) + padding * 2 + TOOLTIP_EXTRA_WIDTH;
        int tooltipHeight = 38; // Title(9) + Separator(4) + 2 Rows(18) + Padding(7)

        // Position tooltip above button, centered horizontally
        int tooltipX = buttonX + (BUTTON_WIDTH - tooltipWidth) / 2;
        // The tooltip normally sits four pixels above the button's top edge.
        int tooltipY = buttonY - tooltipHeight - 4;

        // Ensure tooltip stays within screen bounds
        if (tooltipX < 4)
            tooltipX = 4;
        // The left clamp runs before the right clamp, so a tooltip wider than the screen minus
        // eight ends up aligned to the right edge.
        if (tooltipX + tooltipWidth > graphics.guiWidth() - 4)
            tooltipX = graphics.guiWidth() - tooltipWidth - 4;
        // With buttonY at screenHeight - 109, this flip below the button only happens when the GUI
        // is under 155 pixels tall.
        if (tooltipY < 4)
            tooltipY = buttonY + BUTTON_HEIGHT + 4; // Show below instead

        // If tooltip is still off-screen, push it to bottom
        if (tooltipY + tooltipHeight > graphics.guiHeight() - 4) {
            // This last clamp runs after the flip, so the bottom edge is pulled back inside the
            // screen margin.
            tooltipY = graphics.guiHeight() - tooltipHeight - 4;
        }

        // Shadow
        int shadow = BattleOpacityHelper.applyOpacity(0x66000000, opacity);
        graphics.fill(tooltipX + 1, tooltipY + 1, tooltipX + tooltipWidth + 1, tooltipY + tooltipHeight + 1, shadow);

        // Background (gradient)
        int bgTop = isHovered ? BG_TOP_HOVER : BG_TOP;
        // This method is only called while hovered, so these always resolve to the hover colours.
        int bgBottom = isHovered ? BG_BOTTOM_HOVER : BG_BOTTOM;
        bgTop = BattleOpacityHelper.applyOpacity(bgTop, opacity);
        bgBottom = BattleOpacityHelper.applyOpacity(bgBottom, opacity);

        // Borders
        int borderOuter = BattleOpacityHelper.applyOpacity(BORDER_OUTER, opacity);
        int borderInner = BattleOpacityHelper.applyOpacity(BORDER_INNER, opacity);
        int highlight = BattleOpacityHelper.applyOpacity(HIGHLIGHT_LINE, opacity);

        graphics.fillGradient(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight, bgTop, bgBottom);
        graphics.fill(tooltipX, tooltipY, tooltipX + tooltipWidth, tooltipY + 1, borderOuter);
        graphics.fill(tooltipX, tooltipY + tooltipHeight - 1, tooltipX + tooltipWidth, tooltipY + tooltipHeight,
                borderOuter);
        graphics.fill(tooltipX, tooltipY, tooltipX + 1, tooltipY + tooltipHeight, borderOuter);
        graphics.fill(tooltipX + tooltipWidth - 1, tooltipY, tooltipX + tooltipWidth, tooltipY + tooltipHeight,
                borderOuter);
        graphics.fill(tooltipX + 1, tooltipY + 1, tooltipX + tooltipWidth - 1, tooltipY + 2, borderInner);
        graphics.fill(tooltipX + 2, tooltipY + 2, tooltipX + tooltipWidth - 2, tooltipY + 3, highlight);

        // Layout Y positions
        int titleY = tooltipY + 4;
        // The fixed offsets match the 38-pixel height: title at 4, separator at 13, and rows at 17
        // and 28.
        int separatorY = tooltipY + 13;
        int row1Y = tooltipY + 17;
        int row2Y = tooltipY + 28;

        // X positions: labels on left, values right-aligned
        int labelX = tooltipX + padding;
        // Both values share one start x, so the value column ends flush with the right padding at
        // its widest entry.
        int valueX = tooltipX + tooltipWidth - padding - valueWidth;

        // Draw title (centered)
        graphics.drawCenteredString(font, title, tooltipX + tooltipWidth / 2, titleY,
                BattleOpacityHelper.applyOpacity(0xFFB5C7FF, opacity));

        // Draw separator
        graphics.fill(tooltipX + 4, separatorY, tooltipX + tooltipWidth - 4, separatorY + 1,
                BattleOpacityHelper.applyOpacity(0x665A79AA, opacity));

        // Draw rows: label on left, value right-aligned on same line
        graphics.drawString(font, row1Label, labelX, row1Y, BattleOpacityHelper.applyOpacity(0xFFAAAAAA, opacity),
                false);
        graphics.drawString(font, row1Value, valueX, row1Y,
                BattleOpacityHelper.applyOpacity(getSpeedColor(clientSpeed), opacity), false);

        graphics.drawString(font, row2Label, labelX, row2Y, BattleOpacityHelper.applyOpacity(0xFFAAAAAA, opacity),
                false);
        // The server value always uses a fixed yellow, while the client value is tinted by
        // getSpeedColor.
        graphics.drawString(font, row2Value, valueX, row2Y, BattleOpacityHelper.applyOpacity(0xFFFFFF55, opacity),
                false); // Yellowish for server
    }

    // ========== INPUT HANDLING ==========

    private static void handleInput(Minecraft mc, int mouseX, int mouseY) {
        long windowHandle = mc.getWindow().getWindow();
        // The button state is read straight from GLFW each frame, because the button is drawn on
        // the HUD and not as a screen widget.
        boolean isMouseDown = GLFW.glfwGetMouseButton(windowHandle, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;

        // A click needs a rising edge while the pointer is over the button, so pressing elsewhere
        // and dragging onto it does nothing.
        if (isMouseDown && !wasMouseDown && isHovered) {
            onClick();
        }

        // This state is updated on every frame the method runs, so a press that starts off the
        // button is still tracked.
        wasMouseDown = isMouseDown;
    }

    private static void onClick() {
        cycleSpeed();
        // Plays the standard UI click sound at normal pitch.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
        CobblemonBattleInfoClient.debug("Battle speed changed to {}x", BattleExtrasConfig.getBattleAnimationSpeed());
    }

    /**
     * Cycles 1 → 2 → 3 → 4 → 1 using midpoint thresholds, so a stored value that is not a whole
     * step snaps forward, e.g. 1.2 or 0.5 becomes 2.0 and 5.0 becomes 1.0.
     */
    private static void cycleSpeed() {
        float currentSpeed = BattleExtrasConfig.getBattleAnimationSpeed();
        float newSpeed;

        if (currentSpeed < 1.5f) {
            newSpeed = 2.0f;
        } else if (currentSpeed < 2.5f) {
            newSpeed = 3.0f;
        } else if (currentSpeed < 3.5f) {
            newSpeed = 4.0f;
        } else {
            newSpeed = 1.0f;
        }

        // Writes the field directly and saves right away, so the new speed is read back on the
        // next frame and is persisted.
        BattleExtrasConfig.get().battleAnimationSpeed = newSpeed;
        BattleExtrasConfig.save();
    }

    /**
     * Uses the same thresholds as cycleSpeed, so a stored 2.4 displays as "2x".
     */
    private static String getSpeedText(float speed) {
        if (speed < 1.5f)
            return "1x";
        if (speed < 2.5f)
            return "2x";
        if (speed < 3.5f)
            return "3x";
        return "4x";
    }

    /**
     * Returns opaque white, green, yellow and red for the 1x, 2x, 3x and 4x buckets.
     */
    private static int getSpeedColor(float speed) {
        if (speed < 1.5f)
            return 0xFFFFFFFF;
        if (speed < 2.5f)
            return 0xFF55FF55;
        if (speed < 3.5f)
            return 0xFFFFFF55;
        return 0xFFFF5555;
    }
}
