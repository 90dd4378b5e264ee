// Stand-in for Minecraft (net.minecraft): a byte buffer that also carries registry access.
package net.minecraft.network;

import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final RegistryAccess registryAccess;
    public RegistryFriendlyByteBuf(RegistryAccess registryAccess) { this.registryAccess = registryAccess; }
    public RegistryAccess registryAccess() { return registryAccess; }
}
