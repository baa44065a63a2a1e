/*
 * Adds plain sentences to the battle log through BattleLogger and checks the side given to the
 * newest entry. A move or send-out by the player's Pokémon is PLAYER, and one by a rival's or an
 * opposing Pokémon is OPPONENT. A stat change or weather line is NEUTRAL even when it names an
 * owner.
 */
package name.modid.client.battlelog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import name.modid.Host;
import name.modid.client.BattleLogger;
import org.junit.jupiter.api.Test;

/** The side of a plain sentence, told by the log's text rules for the local player "Player". */
class ActionSideTest {
    private static BattleLogEntry.ActionSide sideOf(String sentence) {
        BattleLogger.addBattleMessage(sentence);
        // The newest entry is the last one, at index getEntryCount() - 1.
        return BattleLogManager.getEntries().get(BattleLogManager.getEntryCount() - 1).getActionSide();
    }

    @Test
    void actionLinesTakeTheActorsSideAndOtherLinesStayNeutral() throws Exception {
        Host.start();
        assertEquals(BattleLogEntry.ActionSide.PLAYER, sideOf("Player's Garchomp used Earthquake!"));
        assertEquals(BattleLogEntry.ActionSide.OPPONENT, sideOf("Rival's Dragonite used Outrage!"));
        assertEquals(BattleLogEntry.ActionSide.OPPONENT, sideOf("The opposing Gyarados used Waterfall!"));
        assertEquals(BattleLogEntry.ActionSide.PLAYER, sideOf("Go! Garchomp!"));
        assertEquals(BattleLogEntry.ActionSide.NEUTRAL, sideOf("Rival's Dragonite's Attack rose!"));
        assertEquals(BattleLogEntry.ActionSide.NEUTRAL, sideOf("It started to rain!"));
    }
}
