// Stand-in for the game's server-side player (net.minecraft). A player joined to the launcher's
// client has that client's connection; a send to any other player is recorded here instead.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final boolean localClient;
    private final List<Object> received = new ArrayList<>();

    public ServerPlayer(String name, UUID uuid, boolean localClient) {
        super(name, uuid);
        this.localClient = localClient;
    }

    /** Payloads sent to a player with no client here. */
    public List<Object> received() { return received; }
}
