// Stand-in for Minecraft (net.minecraft): DynamicOps over NBT tags, so codecs can read and write NBT.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	protected NbtOps() {}

	/**
	 * Returns an empty compound, whereas the game's NbtOps returns the end tag as its empty value.
	 */
	@Override public Tag empty() { return new CompoundTag(); }
	@Override public Tag createString(String value) { return StringTag.valueOf(value); }
	@Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

	@Override
	public Tag createNumeric(Number value) {
		if (value instanceof Integer i) return IntTag.valueOf(i);
		if (value instanceof Long l) return LongTag.valueOf(l);
		if (value instanceof Byte b) return ByteTag.valueOf(b);
		if (value instanceof Short s) return new ShortTag(s);
		if (value instanceof Float f) return new FloatTag(f);
		return DoubleTag.valueOf(value.doubleValue());
	}

	@Override
	public Tag createList(Stream<Tag> input) {
		ListTag list = new ListTag();
		input.forEach(list::add);
		return list;
	}

	@Override
	public Tag createMap(Map<String, Tag> map) {
		CompoundTag tag = new CompoundTag();
		map.forEach(tag::put);
		return tag;
	}

	@Override public DataResult<Number> getNumberValue(Tag input) { return input.asNumber().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a number: " + input)); }
	@Override public DataResult<String> getStringValue(Tag input) { return input.asString().map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Not a string: " + input)); }
	@Override public DataResult<Stream<Tag>> getStream(Tag input) { return input instanceof ListTag list ? DataResult.success(list.stream()) : DataResult.error(() -> "Not a list: " + input); }

	@Override
	public DataResult<Map<String, Tag>> getMap(Tag input) {
		if (!(input instanceof CompoundTag tag)) return DataResult.error(() -> "Not a compound: " + input);
		Map<String, Tag> map = new LinkedHashMap<>();
		for (String key : tag.keySet()) map.put(key, tag.get(key));
		return DataResult.success(map);
	}
}
