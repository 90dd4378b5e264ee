// Stand-in for Minecraft (net.minecraft): NBT compound (ordered map of named tags) with the typed getters/putters the game has.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class CompoundTag implements Tag {
    /**
     * The map keeps insertion order, so keySet, toString and write list keys in the order they
     * were put; the game's compound keeps its tags in a hash map, whose order does not follow
     * insertion.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    @Override public byte getId() { return 10; }
    @Override public CompoundTag copy() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.copy())); return c; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) { out.writeByte(e.getValue().getId()); out.writeUTF(e.getKey()); e.getValue().write(out); }
        out.writeByte(0);
    }
    public Tag put(String key, Tag value) { return tags.put(key, value); }
    /** Encodes the value with the codec (through its JSON form) under the key. */
    public <T> void store(String key, com.mojang.serialization.Codec<T> codec, T value) { put(key, Tag.fromJson(codec.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, value).getOrThrow())); }
    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }
    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }
    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }
    public void putBoolean(String key, boolean value) { put(key, ByteTag.valueOf(value)); }
    public void putByte(String key, byte value) { put(key, ByteTag.valueOf(value)); }
    public void putShort(String key, short value) { put(key, new ShortTag(value)); }
    public void putFloat(String key, float value) { put(key, new FloatTag(value)); }
    public void putDouble(String key, double value) { put(key, DoubleTag.valueOf(value)); }
    public Tag get(String key) { return tags.get(key); }
    public boolean contains(String key) { return tags.containsKey(key); }
    public void remove(String key) { tags.remove(key); }
    public Set<String> keySet() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Optional<String> getString(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asString(); }
    public String getStringOr(String key, String fallback) { return getString(key).orElse(fallback); }
    private Optional<Number> number(String key) { Tag t = tags.get(key); return t == null ? Optional.empty() : t.asNumber(); }
    public Optional<Integer> getInt(String key) { return number(key).map(Number::intValue); }
    public int getIntOr(String key, int fallback) { return getInt(key).orElse(fallback); }
    public Optional<Long> getLong(String key) { return number(key).map(Number::longValue); }
    public long getLongOr(String key, long fallback) { return getLong(key).orElse(fallback); }
    public Optional<Double> getDouble(String key) { return number(key).map(Number::doubleValue); }
    public double getDoubleOr(String key, double fallback) { return getDouble(key).orElse(fallback); }
    public Optional<Float> getFloat(String key) { return number(key).map(Number::floatValue); }
    public float getFloatOr(String key, float fallback) { return getFloat(key).orElse(fallback); }
    public Optional<Boolean> getBoolean(String key) { return number(key).map(n -> n.byteValue() != 0); }
    public boolean getBooleanOr(String key, boolean fallback) { return getBoolean(key).orElse(fallback); }
    public Optional<CompoundTag> getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(String key) { return getCompound(key).orElseGet(CompoundTag::new); }
    public Optional<ListTag> getList(String key) { return tags.get(key) instanceof ListTag l ? Optional.of(l) : Optional.empty(); }
    public ListTag getListOrEmpty(String key) { return getList(key).orElseGet(ListTag::new); }
    public CompoundTag merge(CompoundTag other) { other.tags.forEach((k, v) -> tags.put(k, v instanceof CompoundTag c && tags.get(k) instanceof CompoundTag mine ? mine.merge(c) : v.copy())); return this; }
    @Override public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (b.length() > 1) b.append(',');
            b.append(e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : Tag.quote(e.getKey())).append(':').append(e.getValue());
        }
        return b.append('}').toString();
    }
}
