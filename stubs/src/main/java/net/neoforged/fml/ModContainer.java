// Stand-in for NeoForge (net.neoforged), not served: one loaded mod: its id, its event bus and the extension points it registered.
package net.neoforged.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;

public class ModContainer {
    private final String modId;
    private final IEventBus bus;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId, IEventBus bus) { this.modId = modId; this.bus = bus; }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return bus; }
    public <T> void registerExtensionPoint(Class<T> point, T extension) { extensions.put(point, point.cast(extension)); }
    public <T> Optional<T> getCustomExtension(Class<T> point) { return Optional.ofNullable(point.cast(extensions.get(point))); }
}
