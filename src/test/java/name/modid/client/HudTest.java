/*
 * Renders HUD frames at GUI 640x360 during scripted battles and searches the frame text for drawn
 * entries. Text entries give position, ARGB colour and string, and image entries give position,
 * size and texture. The player's side is drawn on the left and the opponent's on the right. The
 * checks cover stat stage labels, speed ranges, screen counters, status and hazard icons, the
 * ability popup, the turn counter, the two config toggles and the doubles layout, and several
 * require that no frame contains MISSING.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import name.modid.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The HUD parts in frames drawn by the launcher (GUI 640x360). */
class HudTest {
    @AfterEach
    void endBattle() throws Exception {
        // Both toggles are turned back on before the battle ends, so a test that switched one off
        // does not leave it off for the tests after it.
        Host.run("""
                config statStages true
                config entryHazards true
                end""");
    }

    @Test
    void eachActivePokemonShowsItsStagesSpeedScreensAndStatusesOnItsSide() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.boost.slight Dragonite stat:speed
                msg cobblemon.battle.unboost.slight Garchomp stat:defense
                msg cobblemon.battle.sidestart.ally.reflect
                msg cobblemon.battle.start.leechseed Dragonite
                msg cobblemon.battle.start.substitute Garchomp
                render
                """);
        String frame = Host.frame();
        // Garchomp's lowered defense shows DEF on the left and Dragonite's raised speed shows SPE
        // on the right. Ref:5 is Reflect with its starting 5 turns, on the player's side.
        assertTrue(frame.contains("text  (8,68) #FFCCCCCC \"DEF\""), frame);
        assertTrue(frame.contains("text  (584,64) #FFCCCCCC \"SPE\""), frame);
        assertTrue(frame.contains("text  (116,40) #FF66FFFF \"96-169\""), frame);
        assertTrue(frame.contains("text  (513,40) #FF55FF55 \"114-217\""), frame);
        assertTrue(frame.contains("text  (44,52) #FFFF55AA \"Ref:5\""), frame);
        // Icons follow their holder: Garchomp's substitute is drawn on the left at x 165 and
        // Dragonite's leech seed on the right at x 459.
        assertTrue(frame.contains("blit  (165,16) 16x16 cobblemon-battle-extras:textures/gui/substitute.png"), frame);
        assertTrue(frame.contains("blit  (459,16) 16x16 cobblemon-battle-extras:textures/gui/leech_seed.png"), frame);
        assertFalse(frame.contains("MISSING"), frame);
    }

    @Test
    void hazardIconsStandBesideEachSide() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.sidestart.opponent.stealthrock
                msg cobblemon.battle.sidestart.ally.spikes
                msg cobblemon.battle.sidestart.ally.spikes
                render
                """);
        String frame = Host.frame();
        // Each hazard layer draws its own icon, so two Spikes messages give two spikes icons 18
        // pixels apart, at x 70 and 88.
        assertTrue(frame.contains("blit  (554,45) 16x16 cobblemon-battle-extras:textures/gui/stealth_rock.png"), frame);
        assertTrue(frame.contains("blit  (70,45) 16x16 cobblemon-battle-extras:textures/gui/spikes.png"), frame);
        assertTrue(frame.contains("blit  (88,45) 16x16 cobblemon-battle-extras:textures/gui/spikes.png"), frame);
        assertFalse(frame.contains("MISSING"), frame);
    }

    @Test
    void anAbilityMessageShowsThePopupAndTheTurnIsCounted() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.ability Dragonite ability:multiscale
                msg cobblemon.battle.turn 2
                render
                """);
        String frame = Host.frame();
        // The popup names the owner with the Pokémon, and shows the ability id capitalised, so
        // multiscale becomes Multiscale.
        assertTrue(frame.contains("\"Rival's Dragonite\""), frame);
        assertTrue(frame.contains("#FFFFAA00 \"Multiscale\""), frame);
        assertTrue(frame.contains("\"Turn 2\""), frame);
    }

    @Test
    void aToggleSetOffRemovesItsPart() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.boost.slight Dragonite stat:speed
                msg cobblemon.battle.sidestart.opponent.stealthrock
                config statStages false
                config entryHazards false
                render
                """);
        String frame = Host.frame();
        // With both toggles off, the stage label and the hazard icon are gone, but the speed
        // range, which neither toggle governs, is still drawn.
        assertFalse(frame.contains("\"SPE\""), frame);
        assertFalse(frame.contains("stealth_rock"), frame);
        assertTrue(frame.contains("\"114-217\""), frame);
    }

    @Test
    void theSpeedRangeFollowsTheSpeedStage() throws Exception {
        Host.run(Host.PVP_SINGLES + """
                msg cobblemon.battle.boost.sharp Garchomp stat:speed
                msg cobblemon.battle.unboost.slight Dragonite stat:speed
                render
                """);
        // Worked through: 96 x 2 = 192 and 169 x 2 = 338, while 76 x 2/3 = 50.67 and 145 x 2/3 =
        // 96.67 are both rounded down.
        String frame = Host.frame();
        // Garchomp, base 102 at level 50: 96-169, at +2 twice that
        assertTrue(frame.contains("#FF55FF55 \"192-338\""), frame);
        // Dragonite, base 80: 76-145, at -1 two thirds of it
        assertTrue(frame.contains("#FFFF5555 \"50-96\""), frame);
    }

    @Test
    void inDoublesThePlayersPokemonStackDownTheLeftAndTheOpponentsUpTheRight() throws Exception {
        Host.run("""
                team player Garchomp great_ball 100 Pikachu poke_ball 100
                team npc Dragonite ultra_ball 100 Gyarados poke_ball 100
                battle npc doubles
                tick 1
                msg cobblemon.battle.start.substitute Pikachu
                msg cobblemon.battle.start.substitute Dragonite
                render
                """);
        String frame = Host.frame();
        // In doubles the speed range sits at x 116 on the left and x 518 on the right, with rows
        // 30 pixels apart at y 32 and y 62.
        assertTrue(frame.contains("text  (116,32) #FF66FFFF \"96-169\""), frame);  // Garchomp, first slot
        assertTrue(frame.contains("text  (116,62) #FF66FFFF \"85-156\""), frame);  // Pikachu, second slot
        assertTrue(frame.contains("text  (518,62) #FF66FFFF \"76-145\""), frame);  // Dragonite, first slot, drawn lower
        assertTrue(frame.contains("text  (518,32) #FF66FFFF \"77-146\""), frame);  // Gyarados
        // Both substitute icons are on the y 66 row: Pikachu in the player's second slot and
        // Dragonite in the opponent's first slot, which is drawn lower.
        assertTrue(frame.contains("blit  (165,66) 16x16 cobblemon-battle-extras:textures/gui/substitute.png"), frame);
        assertTrue(frame.contains("blit  (459,66) 16x16 cobblemon-battle-extras:textures/gui/substitute.png"), frame);
    }
}
