// Stand-in for Minecraft (net.minecraft): NBT double.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    /**
     * Each call builds a new tag, while Minecraft's valueOf returns a shared tag for zero.
     */
    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }
    @Override public byte getId() { return 6; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeDouble(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return value + "d"; }
}
