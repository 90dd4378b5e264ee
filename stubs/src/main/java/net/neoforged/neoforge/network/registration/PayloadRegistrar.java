// Stand-in for NeoForge (net.neoforged), not served: registers play payloads with their codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    /** Client and server run in one process here, so both always share the version. */
    public PayloadRegistrar(String version) { if (version.isEmpty()) throw new IllegalArgumentException("network version may not be empty"); }

    /** Sent both ways; the handler gets either flow (a client handler, where registered, takes the clientbound ones). */
    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler);
        return this;
    }
}
