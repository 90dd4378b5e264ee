// Stand-in for NeoForge (net.neoforged), not served: sends payloads from the server.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { NetworkRegistry.sendToPlayer(player, payload); }
    private PacketDistributor() {}
}
