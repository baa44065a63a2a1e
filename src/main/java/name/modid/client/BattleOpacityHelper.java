package name.modid.client;

/** Overlay opacity from the config, applied to a colour's own alpha. */
public final class BattleOpacityHelper {
    private BattleOpacityHelper() {
    }

    public static float getBattleOpacity() {
        // Clamped to 0..1 so applyOpacity's alpha stays within 0..255 and fits the top byte.
        return Math.max(0f, Math.min(1f, BattleExtrasConfig.get().battleOpacity));
    }

    /** Scales the alpha of argb by opacity: 0x66000000 at 0.5 gives 0x33000000. */
    public static int applyOpacity(int argb, float opacity) {
        int alpha = Math.round(((argb >>> 24) & 0xFF) * opacity);
        return (alpha << 24) | (argb & 0x00FFFFFF);
    }
}
