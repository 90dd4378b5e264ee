// Stand-in for Fabric (net.fabricmc): the payload types of the play phase with their codecs, one registry per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * register returns nothing here, where Fabric's returns the type paired with its codec; write and
 * read stand in for the network and throw IllegalArgumentException for a type not registered in
 * that direction.
 */
public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(), CLIENTBOUND = new PayloadTypeRegistry();
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new ConcurrentHashMap<>();

    public static PayloadTypeRegistry serverboundPlay() { return SERVERBOUND; }
    public static PayloadTypeRegistry clientboundPlay() { return CLIENTBOUND; }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("payload type " + type.id() + " is already registered");
    }

    /** Stand-in wire: writes a payload with its registered codec. */
    @SuppressWarnings("unchecked")
    public void write(RegistryFriendlyByteBuf buffer, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(payload.type().id());
        if (codec == null) throw new IllegalArgumentException("payload type " + payload.type().id() + " is not registered");
        codec.encode(buffer, payload);
    }

    /** Stand-in wire: reads a payload of the given type with its registered codec. */
    public CustomPacketPayload read(Identifier type, RegistryFriendlyByteBuf buffer) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec = codecs.get(type);
        if (codec == null) throw new IllegalArgumentException("payload type " + type + " is not registered");
        return codec.decode(buffer);
    }
}
