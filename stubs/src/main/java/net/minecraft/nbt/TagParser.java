// Stand-in for Minecraft (net.minecraft): reads SNBT text ({key:value}, [..], "text", 1b 2s 3 4L 5f 6d, true/false, bare words).
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
	/** The whole text as one compound; anything left over is an error. */
	public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
		StringReader reader = new StringReader(text);
		Tag tag = read(reader);
		reader.skipWhitespace();
		if (!(tag instanceof CompoundTag compound) || reader.canRead()) throw reader.error("Invalid SNBT");
		return compound;
	}

	private static Tag read(StringReader reader) throws CommandSyntaxException {
		reader.skipWhitespace();
		if (!reader.canRead()) throw reader.error("Invalid SNBT");
		char c = reader.peek();
		if (c == '{') {
			reader.skip();
			CompoundTag tag = new CompoundTag();
			reader.skipWhitespace();
			while (reader.canRead() && reader.peek() != '}') {
				reader.skipWhitespace();
				String key = reader.readString();
				reader.skipWhitespace();
				expect(reader, ':');
				tag.put(key, read(reader));
				if (!separator(reader, '}')) break;
			}
			expect(reader, '}');
			return tag;
		}
		// Every bracket opens a plain list here, whereas Minecraft's SNBT parser also reads typed
		// arrays such as [I;1,2] or [B;1b] into int, byte and long array tags, which this stub
		// never produces.
		if (c == '[') {
			reader.skip();
			ListTag list = new ListTag();
			reader.skipWhitespace();
			while (reader.canRead() && reader.peek() != ']') {
				list.add(read(reader));
				if (!separator(reader, ']')) break;
			}
			expect(reader, ']');
			return list;
		}
		if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
		return scalar(reader.readUnquotedString());
	}

	private static boolean separator(StringReader reader, char end) {
		reader.skipWhitespace();
		if (reader.canRead() && reader.peek() == ',') { reader.skip(); reader.skipWhitespace(); return true; }
		return false;
	}

	private static void expect(StringReader reader, char c) throws CommandSyntaxException {
		reader.skipWhitespace();
		reader.expect(c);
	}

	private static Tag scalar(String word) {
		if (word.equals("true")) return ByteTag.valueOf(true);
		if (word.equals("false")) return ByteTag.valueOf(false);
		try {
			char suffix = word.isEmpty() ? ' ' : Character.toLowerCase(word.charAt(word.length() - 1));
			String digits = word.substring(0, Math.max(0, word.length() - 1));
			switch (suffix) {
				case 'b': return ByteTag.valueOf(Byte.parseByte(digits));
				case 's': return new ShortTag(Short.parseShort(digits));
				case 'l': return LongTag.valueOf(Long.parseLong(digits));
				case 'f': return new FloatTag(Float.parseFloat(digits));
				case 'd': return DoubleTag.valueOf(Double.parseDouble(digits));
				default: return word.contains(".") ? DoubleTag.valueOf(Double.parseDouble(word)) : IntTag.valueOf(Integer.parseInt(word));
			}
		} catch (NumberFormatException e) {
			return StringTag.valueOf(word);
		}
	}

	private TagParser() {}
}
