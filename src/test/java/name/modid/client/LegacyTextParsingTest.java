package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import name.modid.Host;
import org.junit.jupiter.api.Test;

/** Ownership told from the battle's text lines, with the legacy text parsing toggle on. */
class LegacyTextParsingTest {
    static {
        // The property is set in a static block so it is in place before the first test here
        // starts the host.
        System.setProperty("battleextras.legacyParsing", "true");
    }

    @Test
    void aLineNamingItsOwnPokemonIsNotJoinedToTheLineBefore() throws Exception {
        // Two used_move lines arrive in a row. The second must be read on its own, so Gyarados
        // goes to the rival rather than to the owner of the line before.
        Host.run("""
                team player Garchomp great_ball 100
                team rival Dragonite ultra_ball 100 Gyarados poke_ball 100
                battle pvp singles
                msg cobblemon.battle.used_move Garchomp earthquake
                msg cobblemon.battle.used_move Gyarados hurricane
                """);
        // Gyarados is not out: only the text line tells whose it is
        assertTrue(BattleMessageSubscriber.isOpponentPokemon("Gyarados"));
        Host.run("end");
    }
}
