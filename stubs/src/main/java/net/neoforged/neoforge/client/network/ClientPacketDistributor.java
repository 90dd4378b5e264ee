// Stand-in for NeoForge (net.neoforged), not served: sends payloads from the client to the server.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class ClientPacketDistributor {
    public static void sendToServer(CustomPacketPayload payload) { NetworkRegistry.sendToServer(payload); }
    private ClientPacketDistributor() {}
}
