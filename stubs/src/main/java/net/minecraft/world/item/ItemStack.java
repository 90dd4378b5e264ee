// Stand-in for Minecraft (net.minecraft): item + count + data components; JSON form {"id","count","components"} as the game's codec writes it.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);
    /** Non-empty stacks in the JSON form below, carried over to any ops format. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            try { return DataResult.success(convert(ops, toJson(stack))); } catch (RuntimeException e) { return DataResult.error(e::getMessage); }
        }
        @Override public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try { return DataResult.success(fromJson(json(ops, input))); } catch (RuntimeException e) { return DataResult.error(() -> String.valueOf(e.getMessage())); }
        }
    };
    private final Item item;
    private int count;
    /**
     * Only components set on this stack are held: unlike Minecraft, the item's default components
     * are not merged in, so get returns null for them.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.asItem(); this.count = count; }

    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void grow(int n) { setCount(count + n); }
    public void shrink(int n) { grow(-n); }
    public boolean is(Item other) { return getItem() == other; }
    /**
     * Taken from the item's default here; Minecraft reads the stack's max_stack_size component.
     */
    public int getMaxStackSize() { return getItem().getDefaultMaxStackSize(); }
    /**
     * Minecraft also reports a damaged damageable stack as not stackable; this stub checks only
     * the size.
     */
    public boolean isStackable() { return getMaxStackSize() > 1; }
    public ItemStack copy() { return copyWithCount(getCount()); }
    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, n);
        copy.components.putAll(components);
        return copy;
    }
    public ItemStack split(int n) { int taken = Math.min(n, getCount()); ItemStack part = copyWithCount(taken); shrink(taken); return part; }
    @SuppressWarnings("unchecked") public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }
    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) { T v = get(type); return v != null ? v : fallback; }
    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }
    @SuppressWarnings("unchecked") public <T> T set(DataComponentType<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked") public <T> T remove(DataComponentType<? extends T> type) { return (T) components.remove(type); }
    public Map<DataComponentType<?>, Object> getComponents() { return java.util.Collections.unmodifiableMap(components); }
    public Component getHoverName() {
        Component custom = get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }
    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) { return a.is(b.getItem()) && (a.isEmpty() && b.isEmpty() || a.components.equals(b.components)); }
    public static boolean matches(ItemStack a, ItemStack b) { return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b); }
    @Override public String toString() { return getCount() + " " + BuiltInRegistries.ITEM.getKey(getItem()); }

    /** The codec's JSON form; an empty stack cannot be written. */
    public static JsonObject toJson(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalStateException("Empty ItemStack not allowed");
        JsonObject o = new JsonObject();
        o.addProperty("id", BuiltInRegistries.ITEM.getKey(stack.item).toString());
        o.addProperty("count", stack.count);
        if (!stack.components.isEmpty()) {
            JsonObject c = new JsonObject();
            stack.components.forEach((type, value) -> c.add(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(), type.toJson(value)));
            o.add("components", c);
        }
        return o;
    }
    /** Reads the codec's JSON form; unknown items or components and counts outside 1..99 throw. */
    public static ItemStack fromJson(JsonElement json) {
        JsonObject o = json.getAsJsonObject();
        Identifier id = Identifier.parse(o.get("id").getAsString());
        if (!BuiltInRegistries.ITEM.containsKey(id) || id.getPath().equals("air")) throw new IllegalArgumentException("Unknown item: " + id);
        int count = o.has("count") ? o.get("count").getAsInt() : 1;
        if (count < 1 || count > 99) throw new IllegalArgumentException("Count out of range: " + count);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(id), count);
        // Minecraft's component patch also allows "!"-prefixed keys that remove one of the item's
        // default components; this stub has no defaults and does not treat such keys as removals.
        if (o.has("components")) for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("components").entrySet()) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(e.getKey()));
            stack.components.put(Objects.requireNonNull(type, () -> "Unknown component: " + e.getKey()), type.fromJson(e.getValue()));
        }
        return stack;
    }
    private static <T> T convert(DynamicOps<T> ops, JsonElement json) {
        if (json.isJsonObject()) { Map<String, T> map = new LinkedHashMap<>(); json.getAsJsonObject().entrySet().forEach(e -> map.put(e.getKey(), convert(ops, e.getValue()))); return ops.createMap(map); }
        if (json.isJsonArray()) { java.util.List<T> list = new java.util.ArrayList<>(); json.getAsJsonArray().forEach(e -> list.add(convert(ops, e))); return ops.createList(list.stream()); }
        JsonPrimitive p = json.getAsJsonPrimitive();
        return p.isBoolean() ? ops.createBoolean(p.getAsBoolean()) : p.isNumber() ? ops.createNumeric(p.getAsNumber()) : ops.createString(p.getAsString());
    }
    private static <T> JsonElement json(DynamicOps<T> ops, T value) {
        if (value instanceof JsonElement j) return j;
        var map = ops.getMap(value);
        if (map.isSuccess()) { JsonObject o = new JsonObject(); map.getOrThrow().forEach((k, v) -> o.add(k, json(ops, v))); return o; }
        var list = ops.getStream(value);
        if (list.isSuccess()) { JsonArray a = new JsonArray(); list.getOrThrow().forEach(v -> a.add(json(ops, v))); return a; }
        var text = ops.getStringValue(value);
        return text.isSuccess() ? new JsonPrimitive(text.getOrThrow()) : new JsonPrimitive(ops.getNumberValue(value).getOrThrow());
    }
}
