/*
 * Feeds battle messages through Host.run and reads the subscriber's static state back. That state
 * covers weather and its turns, screens and hazards per side, stat stages, substitutes and leech
 * seed per side and species, and revealed abilities. Turn messages count the timed effects down, a
 * withdraw clears the withdrawn Pokémon's stages and substitute, and ending the battle empties
 * everything. A battle is ended after each test so its state does not carry into the next.
 */
package name.modid.client;

import static name.modid.client.BattleMessageSubscriber.getCurrentWeather;
import static name.modid.client.BattleMessageSubscriber.getHazardsForSide;
import static name.modid.client.BattleMessageSubscriber.getScreensForSide;
import static name.modid.client.BattleMessageSubscriber.getStatStage;
import static name.modid.client.BattleMessageSubscriber.getWeatherTurns;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import name.modid.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Battle state from the messages the launcher delivers through the packet hook and the queue. */
class BattleStateTest {
    @AfterEach
    void endBattle() throws Exception {
        Host.run("end");
    }

    @Test
    void messagesChangeTheStateAndTheBattleEndClearsIt() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.ability Dragonite ability:multiscale
                msg cobblemon.battle.weather.raindance.start Garchomp
                msg cobblemon.battle.sidestart.ally.reflect
                msg cobblemon.battle.sidestart.opponent.stealthrock
                msg cobblemon.battle.boost.sharp Dragonite stat:attack
                msg cobblemon.battle.unboost.slight Garchomp stat:defense
                msg cobblemon.battle.start.substitute Dragonite
                """);
        // Rain and Reflect both start at 5 turns, and Stealth Rock counts layers, 1 after one
        // message. Each effect lands on the side that its ally or opponent key names.
        assertEquals("Rain", getCurrentWeather());
        assertEquals(5, getWeatherTurns());
        assertEquals(Map.of("Reflect", 5), getScreensForSide("player"));
        assertTrue(getScreensForSide("opponent").isEmpty());
        assertEquals(Map.of("Stealth Rock", 1), getHazardsForSide("opponent"));
        assertTrue(getHazardsForSide("player").isEmpty());
        // Stages follow the message strength: boost.sharp gives +2 and unboost.slight gives -1.
        // Lookups take the side and the species in lower case, while RevealedBattleInfo takes the
        // name as written in the message.
        assertEquals(2, getStatStage("opponent", "dragonite", "attack"));
        assertEquals(-1, getStatStage("player", "garchomp", "defense"));
        assertTrue(BattleMessageSubscriber.hasSubstitute("opponent", "dragonite"));
        assertEquals("multiscale", RevealedBattleInfo.getRevealedInfo("Dragonite").getAbility());

        Host.run("""
                msg cobblemon.battle.turn 2
                msg cobblemon.battle.turn 3
                msg cobblemon.battle.withdraw trainer:Rival Dragonite
                """);
        // Over two turn messages Reflect drops from 5 to 3, one per turn. The rain only drops to
        // 4, because it does not count down on the turn message that follows its start.
        assertEquals(4, getWeatherTurns());
        assertEquals(Map.of("Reflect", 3), getScreensForSide("player"));
        // The withdraw resets the opponent's Dragonite: its substitute is gone and its +2 attack
        // is back to 0.
        assertFalse(BattleMessageSubscriber.hasSubstitute("opponent", "dragonite"));
        assertEquals(0, getStatStage("opponent", "dragonite", "attack"));

        // A screen still up at 0 when the next turn starts has outlasted five turns: Light Clay.
        Host.run("""
                msg cobblemon.battle.turn 4
                msg cobblemon.battle.turn 5
                msg cobblemon.battle.turn 6
                """);
        assertEquals(Map.of("Reflect", 0), getScreensForSide("player"));
        // Turns 4 to 6 took Reflect from 3 through 2 and 1 to 0. This turn does not remove it but
        // sets 2 remaining.
        Host.run("msg cobblemon.battle.turn 7");
        assertEquals(Map.of("Reflect", 2), getScreensForSide("player"));

        Host.run("end");
        assertEquals("", getCurrentWeather());
        assertTrue(getScreensForSide("player").isEmpty());
        assertTrue(getHazardsForSide("opponent").isEmpty());
        assertEquals(0, getStatStage("player", "garchomp", "defense"));
        assertNull(RevealedBattleInfo.getRevealedInfo("Dragonite"));
    }

    @Test
    void theSideComesFromTheOwnerAndAWildPokemonIsTheOpponent() throws Exception {
        // In a wild battle Rattata has no trainer and still lands on the opponent side, while
        // switch.self puts Pikachu on the player side.
        Host.run("""
                team player Pikachu poke_ball 100
                team wild Rattata poke_ball 100
                battle wild singles
                tick 1
                msg cobblemon.battle.switch.self Pikachu
                msg cobblemon.battle.boost.slight Pikachu stat:speed
                msg cobblemon.battle.boost.slight Rattata stat:speed
                msg cobblemon.battle.start.leechseed Rattata
                msg cobblemon.battle.sidestart.ally.spikes
                """);
        assertEquals(1, getStatStage("player", "pikachu", "speed"));
        assertEquals(1, getStatStage("opponent", "rattata", "speed"));
        assertTrue(BattleMessageSubscriber.isLeechSeeded("opponent", "rattata"));
        // Leech seed is kept per side, so the same name looked up on the player side reads false.
        assertFalse(BattleMessageSubscriber.isLeechSeeded("player", "rattata"));
        assertEquals(Map.of("Spikes", 1), getHazardsForSide("player"));
    }

    @Test
    void turnsCountDownButNotOnTheTurnAnEffectStarts() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.weather.raindance.start Garchomp
                msg cobblemon.battle.start.magnetrise Garchomp
                msg cobblemon.battle.start.telekinesis Dragonite
                msg cobblemon.battle.fieldstart.watersport
                msg cobblemon.battle.start.focusenergy Garchomp
                msg cobblemon.battle.turn 2
                """);
        // The rain is still 5 after the turn-2 message because it started that turn. The other
        // effects show their own counts: Magnet Rise 4, Telekinesis 2, Water Sport 4, and Focus
        // Energy as a Crit stage of 2.
        assertEquals(5, getWeatherTurns());
        assertEquals(4, BattleMessageSubscriber.getMagnetRiseTurns("player", "garchomp"));
        assertEquals(2, BattleMessageSubscriber.getTelekinesisTurns("opponent", "dragonite"));
        assertEquals(4, BattleMessageSubscriber.getWaterSportTurns());
        assertEquals(2, getStatStage("player", "garchomp", "Crit"));
        Host.run("""
                msg cobblemon.battle.turn 3
                msg cobblemon.battle.turn 4
                msg cobblemon.battle.turn 5
                msg cobblemon.battle.turn 6
                """);
        // Four more turns take each count down by 4: rain from 5 to 1, and Magnet Rise and Water
        // Sport from 4 to 0.
        assertEquals(1, getWeatherTurns());
        assertEquals(0, BattleMessageSubscriber.getMagnetRiseTurns("player", "garchomp"));
        assertEquals(0, BattleMessageSubscriber.getWaterSportTurns());
    }
}
