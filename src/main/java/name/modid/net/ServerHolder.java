package name.modid.net;

import net.minecraft.server.MinecraftServer;

/** The running server, set by the common entry point when it starts and cleared when it stops. */
public final class ServerHolder {
    /**
     * Volatile because the lifecycle callbacks write it and other code reads it.
     */
    public static volatile MinecraftServer CURRENT_SERVER;

    private ServerHolder() {
    }
}
