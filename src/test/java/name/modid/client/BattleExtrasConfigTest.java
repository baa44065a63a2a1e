/*
 * Writes a config file before the start, then runs a PvP battle and renders a frame to check that
 * saved values take effect. The speed button shows the saved 3x, and stealth rock draws no icon
 * because entryHazards is false. Reflect, which the file does not set, still shows its counter.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.modid.Host;
import org.junit.jupiter.api.Test;

/** The settings a start reads from config/cobblemon-battle-extras.json. */
class BattleExtrasConfigTest {
    @Test
    void theSavedSpeedAndToggleInTheFileHoldAtTheNextStart() throws Exception {
        // The file has to be in place before startWith, because the start is what reads it.
        Host.writeConfig("{\"battleAnimationSpeed\": 3.0, \"entryHazards\": false}");
        Host.startWith();
        Host.run("""
                team player Garchomp great_ball 100
                team rival Dragonite ultra_ball 100
                battle pvp singles
                msg cobblemon.battle.sidestart.opponent.stealthrock
                msg cobblemon.battle.sidestart.ally.reflect
                render
                """);
        String frame = Host.frame();
        assertTrue(frame.contains("text  (5,255) #FFFFFF55 \"3x\""), frame);
        assertFalse(frame.contains("stealth_rock"), frame);
        // the parts not named in the file keep their defaults
        assertTrue(frame.contains("\"Ref:5\""), frame);
    }
}
