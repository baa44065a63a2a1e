// Stand-in for the game's text colour (net.minecraft).
package net.minecraft.network.chat;

public record TextColor(int getValue) {
    @Override
    public String toString() {
        return String.format("#%06X", getValue & 0xFFFFFF);
    }
}
