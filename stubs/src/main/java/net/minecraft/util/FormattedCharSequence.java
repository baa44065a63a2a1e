// Stand-in for the game's formatted character sequence (net.minecraft).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    boolean accept(FormattedCharSink sink);

    /** The text as one sequence with no style, one code point at a time. */
    static FormattedCharSequence forward(String text) {
        return sink -> {
            int[] points = text.codePoints().toArray();
            for (int i = 0; i < points.length; i++) {
                // Counts code points; the game passes char indices.
                if (!sink.accept(i, Style.EMPTY, points[i])) return false;
            }
            return true;
        };
    }
}
