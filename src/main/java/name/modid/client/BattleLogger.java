package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;

import java.util.regex.Pattern;

import name.modid.client.battlelog.BattleLogManager;

import net.minecraft.network.chat.Component;

/** Hands the battle's complete sentences to the battle log and tells what kind of battle is on. */
public class BattleLogger {
    private static final String TURN_KEY = "cobblemon.battle.turn";
    /**
     * Matches the whole trimmed line in any case: "turn 12" matches, "Turn 3 begins" does not.
     */
    private static final Pattern TURN_LINE = Pattern.compile("Turn\\s+\\d+", Pattern.CASE_INSENSITIVE);

    public enum BattleType { PVP, NPC, WILD, UNKNOWN }

    /**
     * A turn header only moves the log's turn: its marker was already added when the turn key
     * arrived, so the line is not logged twice.
     */
    public static void addBattleMessage(String message) {
        if (message == null || message.isBlank()) return;
        String key = TURN_LINE.matcher(message.trim()).matches() ? TURN_KEY : null;
        BattleLogManager.addMessage(Component.literal(message), key);
    }

    /**
     * Told from the opposing side's actors by their kind of actor class, as the ball row tells wild
     * ones: any wild actor makes it WILD, else any player PVP, else any NPC; UNKNOWN with no battle
     * or no actor to tell by.
     */
    public static BattleType resolveBattleTypeForCurrentBattle() {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return BattleType.UNKNOWN;
        BattleType type = BattleType.UNKNOWN;
        // Only the opposing side is looked at, so the player's own actor never decides the type.
        for (ClientBattleActor actor : BattleSideHelper.getOpponentSide(battle).getActors()) {
            String kind = actor.getClass().getSimpleName();
            // Wild ends the search at once. A player outranks an NPC found earlier, and an NPC
            // only fills an empty result.
            if (kind.contains("Wild")) return BattleType.WILD;
            if (kind.contains("Player")) type = BattleType.PVP;
            else if (kind.contains("NPC") && type == BattleType.UNKNOWN) type = BattleType.NPC;
        }
        return type;
    }
}
