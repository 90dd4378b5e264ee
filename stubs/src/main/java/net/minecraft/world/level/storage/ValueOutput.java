// Stand-in for Minecraft (net.minecraft): save writer backed by a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * The game's ValueOutput is an interface, written through a tag-backed implementation that encodes
 * with registry-aware NBT ops; this class writes the tag directly, and store passes through JSON
 * without registries.
 */
public class ValueOutput {
    private final CompoundTag tag;
    public ValueOutput(CompoundTag tag) { this.tag = tag; }
    public CompoundTag tag() { return tag; }
    public void putString(String key, String value) { tag.putString(key, value); }
    public void putInt(String key, int value) { tag.putInt(key, value); }
    public void putLong(String key, long value) { tag.putLong(key, value); }
    public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    public void putFloat(String key, float value) { tag.putFloat(key, value); }
    public void putDouble(String key, double value) { tag.putDouble(key, value); }
    public ValueOutput child(String key) { CompoundTag c = new CompoundTag(); tag.put(key, c); return new ValueOutput(c); }
    public void discard(String key) { tag.remove(key); }
    /** Encodes the value with the codec (through its JSON form) under the key. */
    public <T> void store(String key, Codec<T> codec, T value) { tag.put(key, Tag.fromJson(codec.encodeStart(JsonOps.INSTANCE, value).getOrThrow())); }
}
