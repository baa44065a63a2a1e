package name.modid.client;

/** Crit chances kept for the current battle; a new Pokemon on the field marks them stale. */
public final class CritChanceCache {
    private static volatile boolean clearPending = false;

    private CritChanceCache() {
    }

    public static void markForClearing() {
        // Only raises the flag; calling it again changes nothing.
        clearPending = true;
    }
}
