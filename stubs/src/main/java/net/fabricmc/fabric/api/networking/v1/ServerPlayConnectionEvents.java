// Stand-in for Fabric (net.fabricmc): play-connection events, fired by the host when a player leaves.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<Disconnect> DISCONNECT = new Event<>(ls -> (handler, server) -> ls.forEach(l -> l.onPlayDisconnect(handler, server)));

    public interface Disconnect { void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server); }
    private ServerPlayConnectionEvents() {}
}
