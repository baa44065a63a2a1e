// Stand-in for the game's GUI drawing context (net.minecraft): nothing is drawn; each call is
// recorded with its screen position and colour so that the launcher can print the frame. A blit
// whose texture is not on the classpath (assets/<namespace>/<path>) is marked missing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    /** One recorded draw: kind is text, fill or blit. */
    public record Draw(String kind, int x, int y, int x2, int y2, int color, String text, boolean missing) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> String.format("text  (%d,%d) #%08X \"%s\"", x, y, color, text);
                case "blit" -> String.format("blit  (%d,%d) %dx%d %s #%08X%s", x, y, x2 - x, y2 - y, text, color, missing ? " MISSING" : "");
                default -> String.format("fill  (%d,%d)-(%d,%d) #%08X", x, y, x2, y2, color);
            };
        }
    }

    private final PoseStack pose = new PoseStack();
    private final List<Draw> draws = new ArrayList<>();

    public PoseStack pose() { return pose; }
    public List<Draw> draws() { return draws; }
    public int guiWidth() { return Minecraft.getInstance().getWindow().getGuiScaledWidth(); }
    public int guiHeight() { return Minecraft.getInstance().getWindow().getGuiScaledHeight(); }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        draws.add(new Draw("fill", pose.screenX(x1), pose.screenY(y1), pose.screenX(x2), pose.screenY(y2), color, null, false));
    }

    /**
     * The bottom colour is ignored and a flat fill in the top colour is recorded, unlike the game,
     * which draws a vertical gradient between the two colours.
     */
    public void fillGradient(int x1, int y1, int x2, int y2, int colorTop, int colorBottom) {
        fill(x1, y1, x2, y2, colorTop);
    }

    /**
     * The shadow flag is ignored here, while the game draws a dark offset copy when it is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        draws.add(new Draw("text", pose.screenX(x), pose.screenY(y), 0, 0, color, text, false));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void setColor(float r, float g, float b, float a) {
        RenderSystem.setShaderColor(r, g, b, a);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int texWidth, int texHeight) {
        float[] c = RenderSystem.getShaderColor();
        int argb = Math.round(c[3] * 255) << 24 | Math.round(c[0] * 255) << 16 | Math.round(c[1] * 255) << 8 | Math.round(c[2] * 255);
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        boolean missing = GuiGraphics.class.getClassLoader().getResource(path) == null;
        draws.add(new Draw("blit", pose.screenX(x), pose.screenY(y), pose.screenX(x + width), pose.screenY(y + height), argb, texture.toString(), missing));
    }
}
