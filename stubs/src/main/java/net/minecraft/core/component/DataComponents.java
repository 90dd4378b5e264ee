// Stand-in for Minecraft (net.minecraft): the item data components the mod uses (custom data, custom name).
package net.minecraft.core.component;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

/**
 * Registers three component types in the built-in registry when the class loads; Minecraft defines
 * many more.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", new DataComponentType<>(d -> Tag.toJson(d.copyTag()),
        j -> CustomData.of((CompoundTag) Tag.fromJson(j.isJsonPrimitive() ? com.google.gson.JsonParser.parseString(j.getAsString()) : j))));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", new DataComponentType<>(Component::toJson, Component::fromJson));
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", new DataComponentType<>(Component::toJson, Component::fromJson));
    private static <T> DataComponentType<T> register(String name, DataComponentType<T> type) { return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name), type); }
    private DataComponents() {}
}
