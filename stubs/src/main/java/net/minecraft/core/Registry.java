// Stand-in for Minecraft (net.minecraft): a registry that keeps what is registered, by id and by value, in order; an optional default entry.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keeps each entry by id, by value identity and by insertion index, the index serving as the
 * numeric id; a registry built with a default id falls back to that entry for unknown ids and
 * values.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Identifier defaultId;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> byIndex = new ArrayList<>();
    private final Map<Identifier, RegistrationInfo> info = new java.util.HashMap<>();
    public Registry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) { this.key = key; this.defaultId = defaultId; }
    public ResourceKey<? extends Registry<T>> key() { return key; }
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) { return registry.add(id, value); }
    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) { return registry.add(key.identifier(), value); }
    public static <T> T register(Registry<? super T> registry, String id, T value) { return register(registry, Identifier.parse(id), value); }
    /**
     * No registry is ever frozen in this stub, so entries can be added at any time; Minecraft's
     * registries throw once frozen after bootstrap.
     */
    public synchronized <E extends T> E add(Identifier id, E value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.identifier());
        byId.put(id, value); byValue.put(value, id); byIndex.add(value); return value;
    }
    public Holder.Reference<T> register(ResourceKey<T> id, T value, RegistrationInfo registration) { add(id.identifier(), value); info.put(id.identifier(), registration); return new Holder.Reference<>(id, value); }
    public Optional<RegistrationInfo> registrationInfo(ResourceKey<T> id) { return Optional.ofNullable(info.get(id.identifier())); }
    /** The registered value, or the default entry (null without one) for an unknown id. */
    public T getValue(Identifier id) { T v = id == null ? null : byId.get(id); return v != null || defaultId == null ? v : byId.get(defaultId); }
    public T getValue(ResourceKey<T> id) { return id == null ? getValue((Identifier) null) : getValue(id.identifier()); }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(byId.get(id)); }
    public Optional<T> getOptional(ResourceKey<T> id) { return Optional.ofNullable(byId.get(id.identifier())); }
    /** Id of a registered value; an unregistered value gets the default id (null without one). */
    public Identifier getKey(T value) { Identifier id = byValue.get(value); return id != null ? id : defaultId; }
    public Optional<ResourceKey<T>> getResourceKey(T value) { Identifier id = byValue.get(value); return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key, id)); }
    public int getId(T value) { return byIndex.indexOf(value); }
    /**
     * Out of range this returns null even with a default id, while Minecraft's defaulted
     * registries return their default entry.
     */
    public T byId(int index) { return index >= 0 && index < byIndex.size() ? byIndex.get(index) : null; }
    public boolean containsKey(Identifier id) { return byId.containsKey(id); }
    public boolean containsKey(ResourceKey<T> id) { return byId.containsKey(id.identifier()); }
    public boolean containsValue(T value) { return byValue.containsKey(value); }
    public Set<Identifier> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }
    public Set<Map.Entry<Identifier, T>> entrySet() { return java.util.Collections.unmodifiableMap(byId).entrySet(); }
    public int size() { return byIndex.size(); }
    public Stream<T> stream() { return List.copyOf(byIndex).stream(); }
    @Override public Iterator<T> iterator() { return List.copyOf(byIndex).iterator(); }
    public Holder<T> wrapAsHolder(T value) { return Holder.direct(value); }
    @Override public String toString() { return "Registry[" + key.identifier() + "]"; }
}
