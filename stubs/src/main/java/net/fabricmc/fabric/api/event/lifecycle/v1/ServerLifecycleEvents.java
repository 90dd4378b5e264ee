// Stand-in for Fabric (net.fabricmc): server lifecycle events, fired by the host.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric's class also has SERVER_STARTING, SERVER_STOPPING and data-pack reload events; only these
 * two exist here.
 */
public final class ServerLifecycleEvents {
    public static final Event<ServerStarted> SERVER_STARTED = new Event<>(ls -> server -> ls.forEach(l -> l.onServerStarted(server)));
    public static final Event<ServerStopped> SERVER_STOPPED = new Event<>(ls -> server -> ls.forEach(l -> l.onServerStopped(server)));

    public interface ServerStarted { void onServerStarted(MinecraftServer server); }
    public interface ServerStopped { void onServerStopped(MinecraftServer server); }
    private ServerLifecycleEvents() {}
}
