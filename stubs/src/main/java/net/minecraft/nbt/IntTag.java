// Stand-in for Minecraft (net.minecraft): NBT int.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    /**
     * Each call builds a new tag, while Minecraft's valueOf reuses cached small values.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }
    @Override public byte getId() { return 3; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeInt(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return Integer.toString(value); }
}
