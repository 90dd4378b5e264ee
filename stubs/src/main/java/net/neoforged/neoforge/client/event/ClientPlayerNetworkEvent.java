// Stand-in for NeoForge (net.neoforged), not served: the local player's connection; the host posts LoggingOut when it leaves the world.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
