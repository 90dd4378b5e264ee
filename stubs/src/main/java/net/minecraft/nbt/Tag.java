// Stand-in for Minecraft (net.minecraft): an NBT value; binary ids as in the game's files, SNBT text from toString.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public interface Tag {
    byte getId();
    Tag copy();
    void write(DataOutput out) throws IOException;
    default Optional<String> asString() { return Optional.empty(); }
    default Optional<Number> asNumber() { return Optional.empty(); }

    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity");
        return switch (id) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 2 -> new ShortTag(in.readShort());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> new FloatTag(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> { byte type = in.readByte(); int n = in.readInt(); ListTag list = new ListTag(); for (int i = 0; i < n; i++) list.add(read(type, in, depth + 1)); yield list; }
            case 10 -> { CompoundTag tag = new CompoundTag(); for (byte t; (t = in.readByte()) != 0; ) { String key = in.readUTF(); tag.put(key, read(t, in, depth + 1)); } yield tag; }
            // Ids 0, 7, 11 and 12 (the end tag and the byte, int and long arrays) throw here,
            // while the game reads them; a list whose element type is 0 still reads, because its
            // loop only runs when its count is positive.
            default -> throw new IOException("Unsupported NBT tag type " + id);
        };
    }
    /** JSON form: strings, numbers, true/false, objects and arrays. */
    static JsonElement toJson(Tag tag) {
        if (tag instanceof CompoundTag c) { JsonObject o = new JsonObject(); c.keySet().forEach(k -> o.add(k, toJson(c.get(k)))); return o; }
        if (tag instanceof ListTag l) { JsonArray a = new JsonArray(); l.forEach(t -> a.add(toJson(t))); return a; }
        if (tag instanceof StringTag s) return new JsonPrimitive(s.value());
        return new JsonPrimitive(tag.asNumber().orElse(0));
    }
    static Tag fromJson(JsonElement json) {
        if (json.isJsonObject()) { CompoundTag c = new CompoundTag(); json.getAsJsonObject().entrySet().forEach(e -> c.put(e.getKey(), fromJson(e.getValue()))); return c; }
        if (json.isJsonArray()) { ListTag l = new ListTag(); json.getAsJsonArray().forEach(e -> l.add(fromJson(e))); return l; }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) return ByteTag.valueOf(p.getAsBoolean());
        if (p.isString()) return StringTag.valueOf(p.getAsString());
        double d = p.getAsDouble();
        if (d != Math.rint(d) || p.getAsString().contains(".")) return DoubleTag.valueOf(d);
        long l = p.getAsLong();
        return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
    }
    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) { if (c == '"' || c == '\\') b.append('\\'); b.append(c); }
        return b.append('"').toString();
    }
}
