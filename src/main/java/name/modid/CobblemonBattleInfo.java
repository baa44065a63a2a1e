package name.modid;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Common entry point: registers the payload types and keeps the running server for the
 * server-side battle mixin.
 */
public class CobblemonBattleInfo implements ModInitializer {
    // Actor UUID -> (battle Pokemon UUID -> position in the actor's team at battle start)
    private static final Map<UUID, Map<UUID, Integer>> ORIGINAL_INDICES = new ConcurrentHashMap<>();

    @Override
    public void onInitialize() {
        // Payload types are registered here, on both sides, before the client entry point
        // registers its receivers for them.
        NetworkRegistration.registerPayloads();
        // Null while no server runs, so readers must check it.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> ServerHolder.CURRENT_SERVER = server);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerHolder.CURRENT_SERVER = null);
        CobblemonBattleInfoClient.LOGGER.info("Cobblemon Battle Extras initialized");
    }

    /**
     * Replaces any earlier entry for the actor and keeps the given map itself. A null actor or map
     * throws, since ConcurrentHashMap takes no nulls.
     */
    public static void storeOriginalIndices(UUID actorUuid, Map<UUID, Integer> indices) {
        ORIGINAL_INDICES.put(actorUuid, indices);
    }
}
