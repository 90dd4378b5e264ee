/*
 * Maps pack ids to display components; a stored name starting with "@" is a translation key, and
 * any other name is shown literally. Eight default entries are built at class load, and read or
 * reset replaces the whole table at once.
 */
package net.lorvifen.minigames.item;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

public final class CardPackNames {
	private static volatile Map<String, String> NAMES = Map.of();

	static {
		reset();
	}

	public static void reset() {
		TreeMap<String, String> names = new TreeMap<>();
		for (int i = 1; i <= 8; i++) {
			names.put("pack_" + i, "@item.lorvifen_minigames.pack_" + i);
		}
		NAMES = Map.copyOf(names);
	}

	public static Component text(String name) {
		return name.startsWith("@") ? Component.translatable(name.substring(1)) : Component.literal(name);
	}

	public static Component name(String id) {
		// Ids not in the table fall back to a generic translated name.
		return text(NAMES.getOrDefault(id, "@ui.lorvifen_minigames.pack_unknown"));
	}

	public static void read(JsonObject names) {
		TreeMap<String, String> next = new TreeMap<>();
		names.entrySet().forEach(e -> next.put(e.getKey(), e.getValue().getAsString()));
		NAMES = Map.copyOf(next);
	}

	private CardPackNames() {}
}
