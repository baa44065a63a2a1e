/*
 * Plays a short PvP battle, prints the log and compares it line by line. Each entry carries its
 * turn, kind and side, and its text is split into parts, with colours on names, moves,
 * effectiveness and weather. Ending the battle and starting another leaves the log empty, and the
 * new battle's first entry is counted in turn 0.
 */
package name.modid.client.battlelog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import name.modid.Host;
import org.junit.jupiter.api.Test;

class BattleLogTest {
    private static final String BATTLE = """
            team player Garchomp great_ball 100
            team rival Dragonite ultra_ball 100
            battle pvp singles
            tick 1
            msg cobblemon.battle.switch.other trainer:Rival Dragonite
            msg cobblemon.battle.turn 1
            msg cobblemon.battle.used_move Garchomp earthquake
            msg cobblemon.battle.supereffective
            msg cobblemon.battle.used_move Dragonite outrage
            msg cobblemon.battle.turn 2
            msg cobblemon.battle.weather.raindance.start Garchomp
            """;

    @Test
    void sentencesBecomeColouredEntriesWithTurnAndSideAndTheNextBattleStartsEmpty() throws Exception {
        String out = Host.run(BATTLE + "log");
        // The output can hold lines from earlier commands, so only the text from the last log
        // command on is compared.
        String log = out.substring(out.lastIndexOf("> log"));
        // The send-out comes before any turn message, so it is in turn 0. Each turn message adds
        // its own TURN entry, and the entries after it belong to that turn.
        assertEquals("""
                > log
                  turn 0 OTHER OPPONENT: [Rival sent out Rival's ] [Dragonite #FF5555] [!]
                  turn 1 TURN NEUTRAL: [─── Turn 1 ───]
                  turn 1 OTHER PLAYER: [Player's Garchomp used ] [Earthquake #E0C068] [!]
                  turn 1 OTHER NEUTRAL: [It's super effective! #55FF55]
                  turn 1 OTHER OPPONENT: [Rival's ] [Dragonite #FF5555] [ used ] [Outrage #7038F8] [!]
                  turn 2 TURN NEUTRAL: [─── Turn 2 ───]
                  turn 2 OTHER NEUTRAL: [It started to ] [rain #6890F0] [!]""", log);

        Host.run("end");
        Host.run("""
                team player Garchomp great_ball 100
                team npc Corviknight poke_ball 100
                battle npc singles
                tick 1
                """);
        assertTrue(BattleLogManager.getEntries().isEmpty());
        Host.run("msg cobblemon.battle.used_move Corviknight bravebird");
        List<BattleLogEntry> entries = BattleLogManager.getEntries();
        assertEquals(1, entries.size());
        assertEquals(0, entries.get(0).getTurn());
        Host.run("end");
    }
}
