// Stand-in for Minecraft (net.minecraft): serialization ops that also carry registry access.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider lookup;
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) { this.delegate = delegate; this.lookup = lookup; }
    public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider lookup) { return new RegistryOps<>(ops, lookup); }
    public DynamicOps<T> delegate() { return delegate; }
    public HolderLookup.Provider lookup() { return lookup; }
}
