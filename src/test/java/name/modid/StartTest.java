/*
 * Starts the host and checks what the start registers on the client side: one end-of-tick
 * listener, five HUD render callbacks and a receiver for the team ball payload. While the launcher
 * runs, ServerHolder.CURRENT_SERVER must be the same server instance the launcher returns, and
 * stopping the launcher must set it back to null, so the holder follows the server's lifetime.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Launcher;
import name.modid.net.ServerHolder;
import name.modid.net.payload.TeamBallPayload;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void startRegistersTheClientPartsAndHoldsTheServerWhileItRuns() throws Exception {
        Launcher launcher = Host.start();

        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners().size());
        // stat stages, hazards, ability popup, turn counter, speed button
        assertEquals(5, HudRenderCallback.EVENT.listeners().size());
        assertTrue(ClientPlayNetworking.hasReceiver(TeamBallPayload.TYPE));
        assertSame(launcher.server(), ServerHolder.CURRENT_SERVER);

        launcher.stop();
        assertNull(ServerHolder.CURRENT_SERVER);
    }
}
