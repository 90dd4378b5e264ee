// Stand-in for NeoForge (net.neoforged), not served: the registered play payloads and the in-process wire between the integrated server and the client.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registered payloads live in PLAY, keyed by type id, with optional client handlers in CLIENT.
 * Sending encodes the payload through its registered codec and passes the buffer to a hook the
 * host sets, and the host calls receive to decode and dispatch it. Unlike NeoForge, no network
 * connection is involved.
 */
public final class NetworkRegistry {
    private record Payload<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {}
    private record Context(Player player, PacketFlow flow, Executor thread) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) { return CompletableFuture.runAsync(task, thread); }
    }
    public interface Wire { void deliver(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer); }

    private static final Map<Identifier, Payload<?>> PLAY = new ConcurrentHashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT = new ConcurrentHashMap<>();
    /** Host: hands an encoded payload to a player's client. */
    public static Wire toClient = (player, type, buffer) -> {};
    /** Host: hands an encoded payload from the local client to the server. */
    public static java.util.function.BiConsumer<Identifier, RegistryFriendlyByteBuf> toServer = (type, buffer) -> {};

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (PLAY.putIfAbsent(type.id(), new Payload<>(codec, handler)) != null) throw new IllegalStateException("payload " + type.id() + " is already registered");
    }

    /** A client-side handler for a registered payload. */
    public static <T extends CustomPacketPayload> void registerClient(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        if (!PLAY.containsKey(type.id())) throw new IllegalStateException("payload " + type.id() + " is not registered");
        if (CLIENT.putIfAbsent(type.id(), handler) != null) throw new IllegalStateException("client handler for " + type.id() + " is already registered");
    }

    /**
     * Until the host sets toClient and toServer, both hooks discard the buffer silently, where
     * NeoForge writes the packet to the connection.
     */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { toClient.deliver(player, payload.type().id(), encode(payload, player.server.registryAccess())); }
    public static void sendToServer(CustomPacketPayload payload) { toServer.accept(payload.type().id(), encode(payload, RegistryAccess.BUILT_IN)); }

    @SuppressWarnings("unchecked")
    private static RegistryFriendlyByteBuf encode(CustomPacketPayload payload, RegistryAccess registries) {
        Payload<CustomPacketPayload> registered = (Payload<CustomPacketPayload>) PLAY.get(payload.type().id());
        if (registered == null) throw new IllegalStateException("payload " + payload.type().id() + " is not registered");
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(registries);
        registered.codec().encode(buffer, payload);
        return buffer;
    }

    /** Host: decodes a payload that arrived (serverbound from player, or clientbound for the local player) and hands it to its handler; false for a type not registered. */
    @SuppressWarnings("unchecked")
    public static boolean receive(PacketFlow flow, Player player, Identifier type, RegistryFriendlyByteBuf buffer, Executor thread) {
        Payload<CustomPacketPayload> registered = (Payload<CustomPacketPayload>) PLAY.get(type);
        if (registered == null) return false;
        IPayloadHandler<CustomPacketPayload> handler = flow == PacketFlow.CLIENTBOUND && CLIENT.containsKey(type) ? (IPayloadHandler<CustomPacketPayload>) CLIENT.get(type) : registered.handler();
        handler.handle(registered.codec().decode(buffer), new Context(player, flow, thread));
        return true;
    }

    private NetworkRegistry() {}
}
