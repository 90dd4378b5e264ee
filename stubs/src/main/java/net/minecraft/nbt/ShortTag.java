// Stand-in for Minecraft (net.minecraft): NBT short.
package net.minecraft.nbt;

/**
 * Minecraft's ShortTag also has a valueOf factory, which this stub lacks.
 */
public record ShortTag(short value) implements Tag {
    @Override public byte getId() { return 2; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeShort(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return value + "s"; }
}
