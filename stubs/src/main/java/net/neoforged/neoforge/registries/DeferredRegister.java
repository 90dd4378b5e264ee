// Stand-in for NeoForge (net.neoforged), not served: entries of one registry and namespace, registered when the mod bus posts that registry's RegisterEvent.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) { this.registryKey = registryKey; this.namespace = namespace; }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace) { return new DeferredRegister<>(registryKey, namespace); }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        if (registered) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name)));
        entries.put(holder, factory);
        return holder;
    }

    /** Registers the entries, in the order they were added, when the bus posts this registry's RegisterEvent. */
    public void register(IEventBus bus) {
        bus.addListener(RegisterEvent.class, event -> {
            if (!event.getRegistryKey().equals(registryKey)) return;
            registered = true;
            entries.forEach((holder, factory) -> event.register(registryKey, holder.getKey().identifier(), factory::get));
        });
    }
}
