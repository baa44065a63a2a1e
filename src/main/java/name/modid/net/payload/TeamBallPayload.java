/*
 * Encodes one actor's team as the UUID string, then a varint count, then each slot in
 * PokemonTeamData's own field order. read takes the fields back in exactly that order, so the two
 * methods must change together. Both sides register it in NetworkRegistration.registerPayloads.
 */
package name.modid.net.payload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: one actor's team at battle start. */
public record TeamBallPayload(String actorUuid, List<PokemonTeamData> team) implements CustomPacketPayload {
    /**
     * The id that both client and server register. A payload whose id the other side has not
     * registered cannot be decoded there.
     */
    public static final Type<TeamBallPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "team_balls"));
    public static final StreamCodec<FriendlyByteBuf, TeamBallPayload> CODEC =
            StreamCodec.ofMember(TeamBallPayload::write, TeamBallPayload::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(actorUuid);
        // The count comes before the entries so read knows how many slots follow.
        buf.writeVarInt(team.size());
        for (PokemonTeamData data : team) data.write(buf);
    }

    private static TeamBallPayload read(FriendlyByteBuf buf) {
        String actorUuid = buf.readUtf();
        int size = buf.readVarInt();
        List<PokemonTeamData> team = new ArrayList<>(size);
        // Reads exactly the count that was written. An empty team gives an empty list.
        for (int i = 0; i < size; i++) team.add(PokemonTeamData.read(buf));
        return new TeamBallPayload(actorUuid, team);
    }

    @Override
    public Type<TeamBallPayload> type() {
        return TYPE;
    }
}
