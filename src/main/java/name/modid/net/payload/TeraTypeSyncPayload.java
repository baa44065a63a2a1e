/*
 * Sends one Pokemon's tera type as two UTF strings, the UUID first. read takes them back in that
 * order.
 */
package name.modid.net.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: the tera type of one battle Pokemon. */
public record TeraTypeSyncPayload(String pokemonUuid, String teraType) implements CustomPacketPayload {
    /**
     * Registered on both sides through NetworkRegistration. The client receiver only logs it.
     */
    public static final Type<TeraTypeSyncPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras", "tera_type"));
    public static final StreamCodec<FriendlyByteBuf, TeraTypeSyncPayload> CODEC =
            StreamCodec.ofMember(TeraTypeSyncPayload::write, TeraTypeSyncPayload::read);

    /**
     * The field order here must match read: swapping them would decode the UUID as the type.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(pokemonUuid);
        buf.writeUtf(teraType);
    }

    private static TeraTypeSyncPayload read(FriendlyByteBuf buf) {
        return new TeraTypeSyncPayload(buf.readUtf(), buf.readUtf());
    }

    @Override
    public Type<TeraTypeSyncPayload> type() {
        return TYPE;
    }
}
