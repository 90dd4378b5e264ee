/*
 * Stores per-game asset overrides under "type.key" names on top of a static catalog of roles,
 * where each role has a fallback texture or item. get reads an override or otherwise the shared
 * fallback. edit stores and returns a mutable copy of the fallback, and reset removes the
 * override. validate checks every override against its catalog role and limits its id, face and
 * anchor values.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Optional asset overrides; every missing key resolves to the designed fallback.
public final class GameAssets {
	/**
	 * Here kind is "item", "block" or "texture", as validate enforces. face and the anchor pair in
	 * the 0..1 range come with defaults.
	 */
	public static final class Value {
		public String kind, id, face = "north";
		public double anchorU = 0.65625, anchorV = 0.28125;
		public Value() {
		}

		public Value(String kind, String id) {
			this.kind = kind;
			this.id = id;
		}

		/**
		 * Lets edit hand out a separate instance, so that changing an override never changes the
		 * catalog fallback that get returns to other callers.
		 */
		public Value copy() {
			Value v = new Value(kind, id);
			v.face = face;
			v.anchorU = anchorU;
			v.anchorV = anchorV;
			return v;
		}
	}

	public record Role(String key, Value fallback) {
		/**
		 * Decides which kinds validate accepts: item roles need "item", while the other roles take
		 * "block" or "texture".
		 */
		public boolean item() {
			return fallback.kind.equals("item");
		}
	}

	/**
	 * Keys take the form type + "." + key, for example "whack.mallet".
	 */
	public Map<String, Value> overrides = new LinkedHashMap<>();
	private static final Map<String, List<Role>> CATALOG = new LinkedHashMap<>();

	static {
		// Registers a role list for every type first, because the surface and item helpers call
		// CATALOG.get and need the list to exist. Snake gets only a food item and roulette only a
		// background. All other types also get a rim, and a sign as well unless the type is monty
		// or memory.
		for (String type : List.of("monty", "slots", "memory", "whack", "timing", "highlow", "shooting", "mob_battle", "roulette", "snake")) {
			ArrayList<Role> roles = new ArrayList<>();
			CATALOG.put(type, roles);
			if (type.equals("snake")) {
				item(type, "food", "apple");
				continue;
			}
			surface(type, "background", switch (type) {
				case "monty" -> "stone_bricks";
				case "slots" -> "deepslate_tiles";
				case "memory" -> "spruce_planks";
				case "whack" -> "moss_block";
				case "timing" -> "stone_bricks";
				case "shooting" -> "dark_oak_planks";
				default -> "spruce_planks";
			});
			if (type.equals("roulette")) continue;
			surface(type, "rim", (type.equals("timing") || type.equals("slots")) ? "polished_deepslate" : "stripped_spruce_log");
			if (!type.equals("monty") && !type.equals("memory")) surface(type, "sign", "dark_oak_planks");
		}
		surface("monty", "platform", "polished_andesite");
		surface("monty", "frame", "chiseled_stone_bricks");
		surface("monty", "selected_frame", "gold_block");
		surface("monty", "door_back", "dark_oak_planks");
		surface("monty", "door_top", "oak_door_top");
		surface("monty", "door_bottom", "oak_door_bottom");
		item("monty", "prize", "diamond");
		item("monty", "empty_prize", "carved_pumpkin");
		surface("slots", "housing", "polished_deepslate");
		surface("slots", "lamp_off", "redstone_lamp");
		surface("slots", "lamp_on", "redstone_lamp_on");
		surface("slots", "reel_frame", "iron_block");
		surface("slots", "reel_back", "black_concrete");
		surface("slots", "lever_base", "cobblestone");
		surface("slots", "lever_plate", "stone");
		surface("slots", "lever_handle", "oak_planks");
		surface("slots", "lever_knob", "redstone_block");
		surface("memory", "platform", "stripped_oak_log");
		surface("memory", "frame", "dark_oak_planks");
		surface("memory", "matched_frame", "sea_lantern");
		surface("memory", "card_back", "oak_trapdoor");
		surface("memory", "card_face", "birch_planks");
		surface("whack", "path", "dirt_path_top");
		surface("whack", "soil", "coarse_dirt");
		item("whack", "pot", "composter");
		item("whack", "mallet", "mace");
		item("whack", "accent_left", "carrot");
		item("whack", "accent_right", "wooden_hoe");
		surface("timing", "housing", "polished_deepslate");
		surface("timing", "track", "smooth_stone");
		surface("timing", "zone", "lime_wool");
		surface("timing", "lamp_off", "redstone_lamp");
		surface("timing", "lamp_on", "redstone_lamp_on");
		item("timing", "pointer", "redstone_torch");
		surface("highlow", "table", "dark_oak_planks");
		item("highlow", "card_frame", "item_frame");
		// Added directly rather than through surface because this texture is outside the
		// textures/block folder.
		CATALOG.get("highlow").add(new Role("card_face", new Value("texture", "minecraft:textures/map/map_background.png")));
		surface("shooting", "wall", "spruce_planks");
		surface("shooting", "target_back", "birch_planks");
		surface("shooting", "shelf", "stripped_oak_log");
		surface("shooting", "barrel", "iron_block");
		surface("shooting", "muzzle", "black_concrete");
		surface("mob_battle", "card_face", "birch_planks");
		surface("mob_battle", "card_back", "oak_trapdoor");
		surface("mob_battle", "village_frame", "iron_block");
		surface("mob_battle", "wild_frame", "cherry_planks");
		surface("mob_battle", "nether_frame", "stripped_oak_log");
		surface("mob_battle", "end_frame", "obsidian");
		surface("mob_battle", "tide_frame", "dark_prismarine");
		surface("mob_battle", "brood_frame", "polished_deepslate");
		surface("mob_battle", "neutral_frame", "quartz_block_side");
		surface("mob_battle", "village_face", "deepslate_tiles");
		surface("mob_battle", "wild_face", "pink_concrete");
		surface("mob_battle", "nether_face", "oak_planks");
		surface("mob_battle", "end_face", "purpur_block");
		surface("mob_battle", "tide_face", "prismarine_bricks");
		surface("mob_battle", "brood_face", "red_nether_bricks");
		surface("mob_battle", "neutral_face", "birch_planks");
		surface("mob_battle", "front_row", "stone_bricks");
		surface("mob_battle", "back_row", "spruce_planks");
	}

	private static void surface(String type, String key, String name) {
		CATALOG.get(type).add(new Role(key, new Value("texture", "minecraft:textures/block/" + name + ".png")));
	}

	private static void item(String type, String key, String name) {
		CATALOG.get(type).add(new Role(key, new Value("item", "minecraft:" + name)));
	}

	public static List<Role> roles(String type) {
		// Returns an immutable copy so callers can't change the catalog, and an unknown type
		// yields an empty list.
		return List.copyOf(CATALOG.getOrDefault(type, List.of()));
	}

	public static Role role(String type, String key) {
		// Throws "asset_role" for an unknown type or key, and get, edit and validate all go
		// through this method.
		return roles(type).stream().filter(r -> r.key.equals(key)).findFirst().orElseThrow(() -> new IllegalArgumentException("asset_role"));
	}

	public Value get(String type, String key) {
		// The fallback argument is evaluated eagerly, so an unknown role throws here even if an
		// override is stored under that name.
		return overrides.getOrDefault(type + "." + key, role(type, key).fallback);
	}

	public Value edit(String type, String key) {
		// Stores the copy on first use, and later get calls return that same stored object.
		return overrides.computeIfAbsent(type + "." + key, k -> role(type, key).fallback.copy());
	}

	public void reset(String type, String key) {
		overrides.remove(type + "." + key);
	}

	public void validate() {
		// Allows at most 96 overrides.
		if (overrides == null || overrides.size() > 96) throw new IllegalArgumentException("assets");
		for (Map.Entry<String, Value> entry : overrides.entrySet()) {
			// With a limit of 2, "mob_battle.card_face" splits only at the first dot, while a name
			// with no dot gives a single part and is rejected.
			String[] key = entry.getKey().split("\\.", 2);
			if (key.length != 2) throw new IllegalArgumentException("asset_key");
			Role role = role(key[0], key[1]);
			Value v = entry.getValue();
			if (v == null || v.kind == null || (role.item() ? !v.kind.equals("item") : !Set.of("block", "texture").contains(v.kind)))
				throw new IllegalArgumentException("asset_kind");
			// Requires the namespace:path form and rejects "..", as well as any path that begins
			// with a slash.
			if (v.id == null || v.id.length() > 256 || !v.id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || v.id.contains("..") || v.id.contains(":/"))
				throw new IllegalArgumentException("asset_id");
			// Texture ids must point under textures/ and end in .png, for example the
			// map_background texture in the catalog.
			if (v.kind.equals("texture") && (!v.id.contains(":textures/") || !v.id.endsWith(".png")))
				throw new IllegalArgumentException("asset_texture");
			if (v.face == null || !Set.of("north", "south", "east", "west", "up", "down").contains(v.face))
				throw new IllegalArgumentException("asset_face");
			if (!Double.isFinite(v.anchorU) || !Double.isFinite(v.anchorV) || v.anchorU < 0 || v.anchorU > 1 || v.anchorV < 0 || v.anchorV > 1)
				throw new IllegalArgumentException("asset_anchor");
		}
	}
}
