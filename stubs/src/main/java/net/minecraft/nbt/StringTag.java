// Stand-in for Minecraft (net.minecraft): NBT string.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) { return new StringTag(value); }
    @Override public byte getId() { return 8; }
    @Override public Tag copy() { return this; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException { out.writeUTF(value); }
    @Override public java.util.Optional<String> asString() { return java.util.Optional.of(value); }
    @Override public String toString() { return Tag.quote(value); }
}
