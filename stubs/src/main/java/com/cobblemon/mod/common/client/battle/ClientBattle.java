// Stand-in for the battle mod's client battle: id, format, two sides and the message queue.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.battles.BattleFormat;
import java.util.UUID;
import net.minecraft.client.Minecraft;

public class ClientBattle {
    private final UUID battleId;
    private final BattleFormat battleFormat;
    private final ClientBattleSide side1;
    private final ClientBattleSide side2;
    private final ClientBattleMessageQueue messages = new ClientBattleMessageQueue();

    public ClientBattle(UUID battleId, BattleFormat battleFormat, ClientBattleSide side1, ClientBattleSide side2) {
        this.battleId = battleId;
        this.battleFormat = battleFormat;
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() { return battleId; }
    public BattleFormat getBattleFormat() { return battleFormat; }
    public ClientBattleSide getSide1() { return side1; }
    public ClientBattleSide getSide2() { return side2; }
    public ClientBattleMessageQueue getMessages() { return messages; }

    /** The local player's pending choice: the first active slot of the local player's actor. */
    public Request getFirstUnansweredRequest() {
        // This stub never tracks answers and builds a fresh request whenever the player has an
        // actor; the battle mod returns the first of its pending server requests not yet answered.
        UUID self = Minecraft.getInstance().player.getUUID();
        for (ClientBattleSide side : new ClientBattleSide[] {side1, side2}) {
            for (ClientBattleActor actor : side.getActors()) {
                if (actor.getUuid().equals(self)) return new Request(actor.getActivePokemon().get(0));
            }
        }
        return null;
    }

    public static class Request {
        private final ActiveClientBattlePokemon activePokemon;

        Request(ActiveClientBattlePokemon activePokemon) {
            this.activePokemon = activePokemon;
        }

        public ActiveClientBattlePokemon getActivePokemon() { return activePokemon; }
    }
}
