package name.modid.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.util.UUID;

import net.minecraft.client.Minecraft;

/** Tells the local player's side of a client battle from the other one. */
public final class BattleSideHelper {
    private BattleSideHelper() {
    }

    /** The side with the local player's actor; side 1 when the player is on neither. */
    public static ClientBattleSide getPlayerSide(ClientBattle battle) {
        // Only side 2 is tested. When it lacks the local player, or there is no player yet, side 1
        // is taken.
        return isPlayerSide(battle.getSide2()) ? battle.getSide2() : battle.getSide1();
    }

    public static ClientBattleSide getOpponentSide(ClientBattle battle) {
        // Identity comparison: the opponent side is whichever object getPlayerSide did not return.
        return getPlayerSide(battle) == battle.getSide1() ? battle.getSide2() : battle.getSide1();
    }

    private static boolean isPlayerSide(ClientBattleSide side) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        UUID self = mc.player.getUUID();
        for (ClientBattleActor actor : side.getActors()) {
            if (self.equals(actor.getUuid())) return true;
        }
        return false;
    }
}
