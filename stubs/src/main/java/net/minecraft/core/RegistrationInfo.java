// Stand-in for Minecraft (net.minecraft): pack info and lifecycle recorded with a data-driven registry entry.
package net.minecraft.core;

import java.util.Optional;

import com.mojang.serialization.Lifecycle;

public record RegistrationInfo(Optional<Object> knownPackInfo, Lifecycle lifecycle) {
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
