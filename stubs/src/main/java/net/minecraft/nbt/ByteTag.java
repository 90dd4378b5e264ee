// Stand-in for Minecraft (net.minecraft): NBT byte (also booleans).
package net.minecraft.nbt;

public record ByteTag(byte value) implements Tag {
    /**
     * Each call builds a new tag, while Minecraft's valueOf hands out cached instances.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }
    public static ByteTag valueOf(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); }
    @Override public byte getId() { return 1; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeByte(value); }
    @Override public java.util.Optional<Number> asNumber() { return java.util.Optional.of(value); }
    @Override public String toString() { return value + "b"; }
}
