/*
 * Runs a doubles battle of the player against a rival player and an NPC and checks the team data
 * sent when the battle starts. The server sends every team's ball data and tera types to each
 * player in the battle. The client keeps this data per actor UUID in TeamBallClientData and draws
 * it as rows of ball icons. The rows mark fainted slots, show an opponent slot as revealed only
 * once that Pokémon has been sent out, and lose an actor's data when the battle ends. Display
 * names built from species and form are checked on their own.
 */
package name.modid.client.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import host.Launcher;
import java.util.List;
import java.util.UUID;
import name.modid.Host;
import name.modid.net.payload.PokemonTeamData;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The player against another player and an NPC: teams sent at battle start, drawn as ball rows. */
class TeamBallTest {
    /**
     * Pikachu and Ninetales are given 0 where the others have 100, and Ninetales reads as fainted
     * in the checks below.
     */
    private static final String BATTLE = """
            team player Garchomp great_ball 100 Pikachu poke_ball 0
            team rival Dragonite ultra_ball 100 Gyarados great_ball 100
            team npc Corviknight poke_ball 100 Ninetales ultra_ball 0
            battle pvp+npc doubles
            """;

    private static UUID actor(int index) {
        // Side 2 holds the opponents, and the tests rely on it listing the rival at index 0 and
        // the NPC at index 1.
        List<ClientBattleActor> actors = CobblemonClient.INSTANCE.getBattle().getSide2().getActors();
        return actors.get(index).getUuid();
    }

    @Test
    void theServerSendsEveryTeamAndTeraTypeToEachPlayerInTheBattle() throws Exception {
        Launcher launcher = Host.start();
        Host.run(BATTLE);
        UUID rival = actor(0);
        UUID npc = actor(1);
        // the local client: every team, the NPC's too though no player has its UUID
        assertTrue(TeamBallClientData.hasData(Launcher.PLAYER_UUID));
        assertEquals("item/ultra_ball", TeamBallClientData.getBallName(rival, 0));
        assertEquals("item/ultra_ball", TeamBallClientData.getBallName(npc, 1));
        assertTrue(TeamBallClientData.isFainted(npc, 1));
        assertFalse(TeamBallClientData.isFainted(npc, 0));
        // the rival, who has no client here, got the same: three teams and six tera types
        ServerPlayer rivalPlayer = launcher.server().getPlayerList().getPlayer(rival);
        List<Object> received = rivalPlayer.received();
        // Three teams give one payload each, and six Pokémon give one tera type payload each.
        assertEquals(3, received.stream().filter(p -> p instanceof TeamBallPayload).count());
        assertEquals(6, received.stream().filter(p -> p instanceof TeraTypeSyncPayload).count());
        Host.run("end");
    }

    @Test
    void theBallRowShowsBallsFaintedSlotsAndOpponentSlotsOnceSentOut() throws Exception {
        Host.run(BATTLE + "render");
        UUID rival = actor(0);
        String frame = Host.frame();
        assertTrue(frame.contains("blit  (91,4) 8x8 cobblemon-battle-extras:textures/icons/balls/great_ball.png #FFFFFFFF"), frame);
        assertTrue(frame.contains("blit  (100,4) 8x8 cobblemon-battle-extras:textures/icons/balls/poke_ball.png #80FFFFFF"), frame);
        assertTrue(frame.contains("blit  (498,4) 8x8 cobblemon-battle-extras:textures/icons/balls/ultra_ball.png #FFFFFFFF"), frame);
        assertTrue(frame.contains("blit  (507,4) 8x8 cobblemon-battle-extras:textures/icons/balls/great_ball.png #FFFFFFFF"), frame);
        // Two icons share x 507: the rival's great ball at full colour, and the NPC's fainted
        // Ninetales in an ultra ball with the same #80 tint as Pikachu's fainted slot.
        assertTrue(frame.contains("blit  (507,4) 8x8 cobblemon-battle-extras:textures/icons/balls/ultra_ball.png #80FFFFFF"), frame);
        assertTrue(frame.contains("blit  (515,4) 8x8 cobblemon-battle-extras:textures/icons/balls/poke_ball.png #99000000"), frame);
        assertFalse(frame.contains("MISSING"), frame);
        // Dragonite, sent out at the start, is revealed, and Gyarados is not revealed until the
        // switch below.
        assertTrue(TeamBallClientData.isRevealed(rival, 0));
        assertFalse(TeamBallClientData.isRevealed(rival, 1));

        Host.run("""
                switch rival Gyarados
                hover 510 7
                """);
        assertTrue(TeamBallClientData.isRevealed(rival, 1));
        assertTrue(Host.frame().contains("#FFE8F0FF \"Gyarados\""), Host.frame());

        Host.run("end");
        // Ending the battle removes the rival's entry, so hasData turns false.
        assertFalse(TeamBallClientData.hasData(rival));
    }

    @Test
    void displayNamesShowRegionAndFormAndKeepWhatCannotBeRead() {
        UUID actor = UUID.randomUUID();
        TeamBallClientData.setTeamData(actor, List.of(
                new PokemonTeamData(0, "cobblemon:ninetales", "alola", "poke_ball", false),
                new PokemonTeamData(1, "garchomp", "mega", "poke_ball", false),
                new PokemonTeamData(2, "pikachu", "normal", "poke_ball", false),
                new PokemonTeamData(3, "mr_mime", "default", "poke_ball", false),
                new PokemonTeamData(4, "com.cobblemon.Species@1b2c", "default", "poke_ball", false)));
        // The namespace before the colon is dropped, and the alola form becomes an A- prefix. Mega
        // is added in brackets, while normal and default add nothing. An underscore becomes a
        // space with each word capitalised, and a string that is not a species id is returned as
        // given.
        assertEquals("A-Ninetales", TeamBallClientData.getSpeciesDisplayName(actor, 0));
        assertEquals("Garchomp (Mega)", TeamBallClientData.getSpeciesDisplayName(actor, 1));
        assertEquals("Pikachu", TeamBallClientData.getSpeciesDisplayName(actor, 2));
        assertEquals("Mr Mime", TeamBallClientData.getSpeciesDisplayName(actor, 3));
        assertEquals("com.cobblemon.Species@1b2c", TeamBallClientData.getSpeciesDisplayName(actor, 4));
    }
}
