// Stand-in for Minecraft (net.minecraft): NBT float.
package net.minecraft.nbt;

/**
 * Minecraft's FloatTag also has a valueOf factory, which this stub lacks.
 */
public record FloatTag(float value) implements Tag {
    @Override public byte getId() { return 5; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeFloat(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return value + "f"; }
}
