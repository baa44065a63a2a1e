// Stand-in for the battle mod's client-to-server choice of actions: sent to the running server,
// which records a forfeit for that battle.
package com.cobblemon.mod.common.net.messages.server.battle;

import com.cobblemon.mod.common.battles.ForfeitActionResponse;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;

public class BattleSelectActionsPacket {
    private final UUID battleId;
    private final List<?> showdownActionResponses;

    public BattleSelectActionsPacket(UUID battleId, List<?> showdownActionResponses) {
        this.battleId = battleId;
        this.showdownActionResponses = showdownActionResponses;
    }

    /**
     * Only forfeits reach the server here, by a direct call; the battle mod sends the whole packet
     * over the network.
     */
    public void sendToServer() {
        for (Object response : showdownActionResponses) {
            if (response instanceof ForfeitActionResponse) {
                Minecraft.getInstance().getSingleplayerServer().receiveForfeit(battleId);
            }
        }
    }
}
