package name.modid.client;

/** The server's battle settings as the client holds them; nothing syncs them, so the defaults stand. */
public final class ServerConfigHolder {
    /**
     * Private with no setters, so the getters return these values: 1.0 and false.
     */
    private static float battleSpeedMultiplier = 1.0f;
    private static boolean hideOpponentPokeballTypes = false;

    private ServerConfigHolder() {
    }

    public static float getBattleSpeedMultiplier() { return battleSpeedMultiplier; }
    public static boolean hideOpponentPokeballTypes() { return hideOpponentPokeballTypes; }
}
