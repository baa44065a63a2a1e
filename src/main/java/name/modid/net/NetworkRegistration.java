package name.modid.net;

import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.net.TeamBallClientData;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** The mod's server-to-client payloads: their registration, the send and the client receivers. */
public final class NetworkRegistration {
    private NetworkRegistration() {
    }

    /** Common side: both payload types with their codecs. */
    public static void registerPayloads() {
        // Must run on both sides before any send or receiver registration for these types.
        PayloadTypeRegistry.playS2C().register(TeamBallPayload.TYPE, TeamBallPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(TeraTypeSyncPayload.TYPE, TeraTypeSyncPayload.CODEC);
    }

    /** Client side: team data is stored on the client thread; tera types are only logged. */
    public static void registerClientReceivers() {
        // Storing goes through the client's execute queue, so it happens on the client thread. A
        // malformed actor id throws from UUID.fromString inside that task.
        ClientPlayNetworking.registerGlobalReceiver(TeamBallPayload.TYPE, (payload, context) ->
                context.client().execute(() -> TeamBallClientData.setTeamData(UUID.fromString(payload.actorUuid()), payload.team())));
        // Tera types are only logged at debug level; nothing is stored.
        ClientPlayNetworking.registerGlobalReceiver(TeraTypeSyncPayload.TYPE, (payload, context) ->
                CobblemonBattleInfoClient.debug("Tera type of {}: {}", payload.pokemonUuid(), payload.teraType()));
    }

    /**
     * The payload's type must be one registered in registerPayloads.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
