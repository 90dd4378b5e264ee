// Stand-in for Minecraft (net.minecraft): the registries of a world (the built-in ones).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * Finds only built-in registries; data-driven ones such as biomes throw here.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        @SuppressWarnings("unchecked") Registry<T> r = (Registry<T>) BuiltInRegistries.REGISTRY.getValue(key.identifier());
        if (r == null) throw new IllegalStateException("Missing registry: " + key.identifier());
        return r;
    }
}
