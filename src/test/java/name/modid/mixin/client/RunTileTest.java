/*
 * Drives the battle screen's Run tile and checks what reaches the server's forfeit list. In PvP a
 * click opens a confirmation screen, and only yes sends a forfeit with the battle's id and closes
 * the screen; no sends nothing and leaves the Battle screen open. In NPC and wild battles the
 * click is passed to the battle mod's own handling unless the matching instant toggle is on, in
 * which case the forfeit is sent at once with no screen.
 */
package name.modid.mixin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cobblemon.mod.common.client.CobblemonClient;
import java.util.List;
import java.util.UUID;
import name.modid.Host;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Clicks on the battle screen's Run tile (at 107,318, 71x23) and what the server receives. */
class RunTileTest {
    private static UUID start(String kind, String opponent) throws Exception {
        // The forfeit list is cleared first, so each check sees only forfeits from this battle; in
        // the last test the wild part therefore finds only the wild battle's id.
        Host.start().server().forfeits().clear();
        Host.run("team player Garchomp great_ball 100\nteam " + opponent + " Rattata poke_ball 100\nbattle " + kind + " singles");
        return CobblemonClient.INSTANCE.getBattle().getBattleId();
    }

    private static List<UUID> forfeits() throws Exception {
        // Reads the list through Host.start(), which these tests rely on to return the launcher
        // already running, so the list is the one the clicks filled.
        return Host.start().server().forfeits();
    }

    @AfterEach
    void endBattle() throws Exception {
        // Both instant toggles go back off before the battle ends, so the next test begins with
        // them off.
        Host.run("config instantNPCForfeit false\nconfig instantWildRun false\nend");
    }

    @Test
    void inPvpTheRunTileAsksFirstAndForfeitsOnYes() throws Exception {
        UUID battleId = start("pvp", "rival");
        String out = Host.run("click-run");
        assertTrue(out.contains("Run tile click handled: true"), out);
        assertTrue(out.contains("screen: Forfeit the battle?"), out);
        assertTrue(forfeits().isEmpty());

        out = Host.run("confirm yes");
        assertTrue(out.contains("Your opponent wins if you leave now."), out);
        assertEquals(List.of(battleId), forfeits());
        assertEquals(null, net.minecraft.client.Minecraft.getInstance().screen);
    }

    @Test
    void inPvpNoSendsNothingAndAClickOutsideIsLeftToTheTile() throws Exception {
        start("pvp", "rival");
        String out = Host.run("click 300 200");
        assertTrue(out.contains("Run tile click handled: false"), out);
        assertTrue(out.contains("screen: Battle"), out);
        Host.run("click-run\nconfirm no");
        assertTrue(forfeits().isEmpty());
        assertEquals("Battle", net.minecraft.client.Minecraft.getInstance().screen.getTitle().getString());
    }

    @Test
    void npcAndWildBattlesForfeitAtOnceOnlyWhenTheirToggleIsOn() throws Exception {
        start("npc", "npc");
        String out = Host.run("click-run");
        assertTrue(out.contains("Run tile: the battle mod's own click ran"), out);
        assertTrue(forfeits().isEmpty());
        Host.run("config instantNPCForfeit true");
        UUID npcBattle = CobblemonClient.INSTANCE.getBattle().getBattleId();
        out = Host.run("click-run");
        assertTrue(out.contains("screen: none"), out);
        assertEquals(List.of(npcBattle), forfeits());
        Host.run("end");

        UUID wildBattle = start("wild", "wild");
        out = Host.run("click-run");
        assertTrue(out.contains("Run tile: the battle mod's own click ran"), out);
        Host.run("config instantWildRun true\nclick-run");
        assertEquals(List.of(wildBattle), forfeits());
    }
}
