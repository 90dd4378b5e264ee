// Stand-in for Minecraft (net.minecraft): a block's properties and its interned states (one object per value combination).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();
    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) { this.owner = owner; this.properties = List.copyOf(properties); this.factory = factory; }
    public O getOwner() { return owner; }
    public Collection<Property<?>> getProperties() { return properties; }
    public Property<?> getProperty(String name) { return properties.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null); }
    /** The state with every property at its first possible value. */
    public S any() { Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(); for (Property<?> p : properties) values.put(p, p.getPossibleValues().get(0)); return state(values); }
    /** The interned state for these values. */
    public synchronized S state(Map<Property<?>, Comparable<?>> values) { return states.computeIfAbsent(new LinkedHashMap<>(values), v -> factory.apply(owner, java.util.Collections.unmodifiableMap(v))); }
    public List<S> getPossibleStates() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>(List.of(new LinkedHashMap<>()));
        for (Property<?> p : properties) { List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>(); for (var c : combos) for (Comparable<?> v : p.getPossibleValues()) { var m = new LinkedHashMap<>(c); m.put(p, v); next.add(m); } combos = next; }
        return combos.stream().map(this::state).toList();
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();
        public Builder(O owner) { this.owner = owner; }
        /**
         * Only duplicate names are rejected here; Minecraft's builder also rejects invalid
         * property or value names and properties with fewer than two values.
         */
        public Builder<O, S> add(Property<?>... added) { for (Property<?> p : added) { if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) throw new IllegalArgumentException("Duplicate property " + p.getName()); properties.add(p); } return this; }
        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) { return new StateDefinition<>(owner, properties, factory); }
    }
}
