// Stand-in for Minecraft (net.minecraft): pack info and lifecycle recorded with a data-driven registry entry.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.Lifecycle;

import net.minecraft.server.packs.repository.KnownPack;

public record RegistrationInfo(Optional<KnownPack> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
