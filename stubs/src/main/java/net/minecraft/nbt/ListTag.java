// Stand-in for Minecraft (net.minecraft): NBT list.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Optional;

public final class ListTag extends ArrayList<Tag> implements Tag {
    @Override public byte getId() { return 9; }
    @Override public ListTag copy() { ListTag l = new ListTag(); forEach(t -> l.add(t.copy())); return l; }
    @Override public void write(java.io.DataOutput out) throws java.io.IOException {
        // Writes the first element's id as the list type and checks no others; the game keeps its
        // lists to one type or wraps mixed elements on write.
        out.writeByte(isEmpty() ? 0 : get(0).getId()); out.writeInt(size());
        for (Tag t : this) t.write(out);
    }
    public Optional<CompoundTag> getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? Optional.of(c) : Optional.empty(); }
    public CompoundTag getCompoundOrEmpty(int i) { return getCompound(i).orElseGet(CompoundTag::new); }
    public Optional<String> getString(int i) { return i >= 0 && i < size() ? get(i).asString() : Optional.empty(); }
    @Override public String toString() { StringBuilder b = new StringBuilder("["); for (int i = 0; i < size(); i++) b.append(i == 0 ? "" : ",").append(get(i)); return b.append(']').toString(); }
}
