// Stand-in for the game's component contents (net.minecraft).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The plain text these contents stand for. */
    String text();
}
