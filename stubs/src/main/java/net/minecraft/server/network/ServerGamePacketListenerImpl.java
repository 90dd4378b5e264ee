// Stand-in for Minecraft (net.minecraft): a connected player's play connection; game packets go to the client the host gives it.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final MinecraftServer server;
    public ServerPlayer player;
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) { this.server = server; this.player = player; }
    public ServerPlayer getPlayer() { return player; }
    /** Where game packets for a player's client go; the host sets it (by default they are dropped: no client here). */
    public static java.util.function.BiConsumer<ServerPlayer, net.minecraft.network.protocol.Packet<?>> clients = (player, packet) -> {};
    public void send(net.minecraft.network.protocol.Packet<?> packet) { clients.accept(player, packet); }
}
