// Stand-in for Fabric (net.fabricmc): client-side play networking; payloads cross to the integrated server through their codecs.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends the payload as this client's player to the integrated server, which handles it in its next tick; dropped once that player has left it (the connection is closed). */
    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        ServerPlayer player = client.getSingleplayerServer().getPlayerList().getPlayer(client.player.getUUID());
        if (player == null) return;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(client.getSingleplayerServer().registryAccess());
        PayloadTypeRegistry.serverboundPlay().write(buffer, payload);
        player.server.schedule(() -> { if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) ServerPlayNetworking.receive(player, payload.type().id(), buffer); });
    }

    /** Host: an encoded payload arriving from the server; false when no receiver takes that type. */
    @SuppressWarnings("unchecked")
    public static boolean receive(Identifier type, RegistryFriendlyByteBuf buffer) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        handler.receive(PayloadTypeRegistry.clientboundPlay().read(type, buffer), new Context(client, client.player));
        return true;
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public record Context(Minecraft client, LocalPlayer player) {}
    private ClientPlayNetworking() {}
}
