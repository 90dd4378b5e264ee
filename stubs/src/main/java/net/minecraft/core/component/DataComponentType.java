// Stand-in for Minecraft (net.minecraft): an item data component type with its JSON form.
package net.minecraft.core.component;

import java.util.function.Function;

import com.google.gson.JsonElement;

/**
 * Converts values to and from JSON with two functions, where Minecraft's type holds codecs
 * instead.
 */
public final class DataComponentType<T> {
    private final Function<T, JsonElement> toJson;
    private final Function<JsonElement, T> fromJson;
    public DataComponentType(Function<T, JsonElement> toJson, Function<JsonElement, T> fromJson) { this.toJson = toJson; this.fromJson = fromJson; }
    @SuppressWarnings("unchecked") public JsonElement toJson(Object value) { return toJson.apply((T) value); }
    public T fromJson(JsonElement json) { return fromJson.apply(json); }
    @Override public String toString() { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this)); }
}
