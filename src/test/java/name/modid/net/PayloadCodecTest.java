/*
 * Round-trips a TeamBallPayload with two entries and a TeraTypeSyncPayload through each type's
 * CODEC on a FriendlyByteBuf and expects the decoded value to equal the one encoded, so it relies
 * on those types' equals comparing their contents.
 */
package name.modid.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import name.modid.net.payload.PokemonTeamData;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {
    @Test
    void payloadsComeBackAsTheyWereSent() {
        TeamBallPayload team = new TeamBallPayload("7c1e1c4e-0000-4000-8000-000000000001", List.of(
                new PokemonTeamData(0, "cobblemon:garchomp", "normal", "item/great_ball", false),
                new PokemonTeamData(2, "cobblemon:pikachu", "", "item/poke_ball", true)));
        FriendlyByteBuf buf = new FriendlyByteBuf();
        TeamBallPayload.CODEC.encode(buf, team);
        assertEquals(team, TeamBallPayload.CODEC.decode(buf));

        TeraTypeSyncPayload tera = new TeraTypeSyncPayload("7c1e1c4e-0000-4000-8000-000000000002", "dragon");
        // A new buffer, so bytes the team decode left unread cannot leak into the tera decode.
        buf = new FriendlyByteBuf();
        TeraTypeSyncPayload.CODEC.encode(buf, tera);
        assertEquals(tera, TeraTypeSyncPayload.CODEC.decode(buf));
    }
}
