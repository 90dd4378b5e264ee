// Stand-in for Minecraft (net.minecraft): NBT long.
package net.minecraft.nbt;

public record LongTag(long value) implements Tag {
    /**
     * Each call builds a new tag, while Minecraft's valueOf reuses cached small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }
    @Override public byte getId() { return 4; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeLong(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return value + "L"; }
}
