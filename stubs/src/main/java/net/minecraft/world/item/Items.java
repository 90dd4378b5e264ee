// Stand-in for Minecraft (net.minecraft): the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("air"));
    public static final Item COMPASS = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("compass")), EGG = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("egg")), PAPER = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace("paper"));
    private Items() {}
}
