// Stand-in for Minecraft (net.minecraft): the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("air"));
    private Blocks() {}
}
