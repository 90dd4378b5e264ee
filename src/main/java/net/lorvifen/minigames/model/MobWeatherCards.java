/*
 * Defines six faction-4 cards with ids 1500 to 1505, no entity and zero power; each names a field
 * effect, its amount, a minecraft item and a provision cost, and all are rare and tagged ritual.
 */
package net.lorvifen.minigames.model;

import java.util.List;

/** The six neutral field-effect cards. */
public final class MobWeatherCards {
	public static final List<MobCards.Card> ALL = List.of(
		card(1500, "snowball", "frost_field", 3, 5),
		card(1501, "blaze_powder", "ember_field", 3, 5),
		card(1502, "amethyst_shard", "storm_field", 3, 5),
		card(1503, "feather", "clear_field", 0, 4),
		card(1504, "wheat_seeds", "renewal_field", 3, 5),
		card(1505, "crying_obsidian", "gravity_field", 2, 6)
	);

	private static MobCards.Card card(int id, String item, String effect, int amount, int cost) {
		return new MobCards.Card(id, 4, "", 0, effect, amount, "minecraft:" + item, cost, false, "none", 0, false, 0, false, "", "", "rare", null, new MobCardMechanics(List.of("ritual"), List.of(), null));
	}
	private MobWeatherCards() {}
}
