// Stand-in for the game's server (net.minecraft): its player list and the battles it runs. The
// battle actions that clients send arrive here; a forfeit ends that battle's turn choice and is
// recorded.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.players.PlayerList;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final List<UUID> forfeits = new ArrayList<>();

    public PlayerList getPlayerList() { return playerList; }

    /** Battle ids for which a forfeit was received, in order. */
    public List<UUID> forfeits() { return forfeits; }

    public void receiveForfeit(UUID battleId) {
        forfeits.add(battleId);
    }
}
