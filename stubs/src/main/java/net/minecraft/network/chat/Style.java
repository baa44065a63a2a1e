// Stand-in for the game's text style (net.minecraft): only the colour is kept.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);
    private final TextColor color;

    private Style(TextColor color) {
        this.color = color;
    }

    public TextColor getColor() { return color; }

    public Style withColor(int rgb) {
        return new Style(new TextColor(rgb));
    }
}
