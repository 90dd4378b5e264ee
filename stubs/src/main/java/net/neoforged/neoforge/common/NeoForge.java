// Stand-in for NeoForge (net.neoforged), not served: the game event bus (the real net.neoforged:bus); mod-bus events are refused on it.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().classChecker(type -> {
        if (IModBusEvent.class.isAssignableFrom(type)) throw new IllegalArgumentException(type + " is posted on the mod bus, not NeoForge.EVENT_BUS");
    }).build();
    private NeoForge() {}
}
