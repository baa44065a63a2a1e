package name.modid;

import name.modid.client.AbilityPopupRenderer;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleMessageSubscriber;
import name.modid.client.BattleSpeedButton;
import name.modid.client.EntryHazardRenderer;
import name.modid.client.StatStageRenderer;
import name.modid.client.TurnCounterRenderer;
import name.modid.net.NetworkRegistration;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entry point. Its debug log is also used by the server-side mixin, so this class loads
 * without a client.
 */
public class CobblemonBattleInfoClient implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("cobblemon-battle-extras");

    /** SLF4J-style message: {} placeholders, a trailing Throwable is logged with its trace. */
    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }

    @Override
    public void onInitializeClient() {
        // Loaded first, so the file's settings are in place before the renderers and receivers
        // below can run.
        BattleExtrasConfig.load();
        StatStageRenderer.init();
        EntryHazardRenderer.init();
        AbilityPopupRenderer.init();
        TurnCounterRenderer.init();
        BattleSpeedButton.init();
        // Runs at the end of every client tick, in battle or not.
        ClientTickEvents.END_CLIENT_TICK.register(client -> BattleMessageSubscriber.tick());
        NetworkRegistration.registerClientReceivers();
        LOGGER.info("Cobblemon Battle Extras client initialized");
    }
}
