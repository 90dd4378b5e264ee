// Stand-in for Fabric (net.fabricmc): server-side play networking; payloads cross to the client of the same process through their codecs.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    /** Stand-in wire to the client side, set by the host: the encoded payload for that player's client. */
    public static ClientWire wire = (player, type, buffer) -> {};

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(player.server.registryAccess());
        PayloadTypeRegistry.clientboundPlay().write(buffer, payload);
        wire.deliver(player, payload.type().id(), buffer);
    }

    /** Host: an encoded payload arriving from the player's client, decoded and handed to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer) {
        CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().read(type, buffer);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(type);
        if (handler != null) handler.receive(payload, new Context(player.server, player));
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> { void receive(T payload, Context context); }
    public record Context(MinecraftServer server, ServerPlayer player) {}
    public interface ClientWire { void deliver(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer); }
    private ServerPlayNetworking() {}
}
