package name.modid.net.payload;

import net.minecraft.network.FriendlyByteBuf;

/** One team slot as sent at battle start: its position, species, form, ball and whether it is fainted. */
public record PokemonTeamData(int id, String species, String form, String ball, boolean isKO) {
    /**
     * The field order here must match read() below, which decodes in exactly this order.
     */
    void write(FriendlyByteBuf buf) {
        buf.writeVarInt(id);
        buf.writeUtf(species);
        buf.writeUtf(form);
        buf.writeUtf(ball);
        buf.writeBoolean(isKO);
    }

    static PokemonTeamData read(FriendlyByteBuf buf) {
        return new PokemonTeamData(buf.readVarInt(), buf.readUtf(), buf.readUtf(), buf.readUtf(), buf.readBoolean());
    }
}
