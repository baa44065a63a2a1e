// Stand-in for the loader API's server send: the payload is encoded with its registered codec;
// for the launcher's own client it is decoded and handed to that client's receiver, for any other
// player it is recorded on the player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void send(ServerPlayer player, T payload) {
        CustomPacketPayload.Type<T> type = (CustomPacketPayload.Type<T>) payload.type();
        StreamCodec<FriendlyByteBuf, T> codec = PayloadTypeRegistry.playS2C().codec(type);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, payload);
        T received = codec.decode(buf);
        // The receiver runs inside send here; the loader API only sends the packet.
        if (player.localClient) {
            ClientPlayNetworking.deliver(type, received);
        } else {
            player.received().add(received);
        }
    }
}
