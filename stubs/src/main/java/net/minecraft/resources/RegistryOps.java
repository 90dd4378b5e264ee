// Stand-in for Minecraft (net.minecraft): serialization ops that also carry registry access.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

/**
 * Only keeps the lookup; Minecraft's ops also hand registry getters and owners to codecs.
 */
public final class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) { super(delegate); this.lookup = lookup; }
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider lookup) { return new RegistryOps<>(ops, lookup); }
    public HolderLookup.Provider lookup() { return lookup; }
}
