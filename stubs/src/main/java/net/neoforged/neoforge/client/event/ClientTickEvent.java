// Stand-in for NeoForge (net.neoforged), not served: client tick events; the host posts Post after each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {}
}
