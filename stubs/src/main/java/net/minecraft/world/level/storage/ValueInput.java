// Stand-in for Minecraft (net.minecraft): save reader backed by a CompoundTag; absent or mistyped values give the default.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class ValueInput {
    private final CompoundTag tag;
    public ValueInput(CompoundTag tag) { this.tag = tag; }
    public CompoundTag tag() { return tag; }
    public Optional<String> getString(String key) { return tag.getString(key); }
    public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(ValueInput::new); }
    public ValueInput childOrEmpty(String key) { return new ValueInput(tag.getCompoundOrEmpty(key)); }
    /** Decodes the value stored under the key; empty when absent or not decodable. */
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        // The tag is converted to JSON and parsed with JsonOps, while Minecraft parses the tag
        // itself with NbtOps and reports failures.
        try { return codec.parse(JsonOps.INSTANCE, Tag.toJson(value)).result(); } catch (RuntimeException e) { return Optional.empty(); }
    }
}
