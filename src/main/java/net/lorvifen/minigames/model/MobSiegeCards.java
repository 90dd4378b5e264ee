/*
 * Builds twelve authored siege cards with ids 1800 to 1811 in faction 0; indices 0 to 8 are units,
 * and 9 to 11 are not. Each index starts from shared defaults: power 4, armor 1 and provision 5
 * for units, and power and armor 0 otherwise. A switch then overrides stats, order, keywords,
 * rules and appearance per card. After the switch, the machine appearance picks the entity, and
 * the index picks item, gold flag and rarity.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;

public final class MobSiegeCards {
	public static final int FIRST = 1800, COUNT = 12, UNITS = 9;

	/**
	 * operations.get(0) assumes a new Rule already holds one operation, whose effect and amount
	 * are filled here.
	 */
	private static MobAuthoredCard.Rule rule(String event, String side, String selection, String effect, int amount) {
		MobAuthoredCard.Rule r = new MobAuthoredCard.Rule(); r.event = event; r.target.side = side; r.target.selection = selection; r.operations.get(0).effect = effect; r.operations.get(0).amount = amount; return r;
	}
	/**
	 * Restricts a rule to events carrying the siege_engine tag.
	 */
	private static void eventMachine(MobAuthoredCard.Rule r) {
		MobAuthoredCard.Condition c = new MobAuthoredCard.Condition();
		c.subject = "event"; c.kind = "tag"; c.tag = "siege_engine";
		r.conditions.add(c);
	}

	public static List<MobCards.Card> load() {
		ArrayList<MobCards.Card> cards = new ArrayList<>();
		for (int i = 0; i < COUNT; i++) {
			MobAuthoredCard a = new MobAuthoredCard();
			boolean unit = i < UNITS;
			int power = unit ? 4 : 0, armor = unit ? 1 : 0, cost = 5;
			String order = "none";
			int amount = 0;
			ArrayList<MobCardMechanics.Keyword> keys = new ArrayList<>();
			// Units 6 and 7 are tagged guard and soldier instead of siege_engine, so rules
			// targeting siege engines skip them.
			List<String> tags = unit ? (i != 6 && i != 7 ? List.of("construct", "siege_engine") : List.of("guard", "soldier")) : List.of("warfare");
			switch (i) {
				case 0 -> { a.appearance.machine = "ballista"; order = "damage"; amount = 2; keys.addAll(List.of(new MobCardMechanics.Keyword("cooldown", 2), new MobCardMechanics.Keyword("resupply", 1), new MobCardMechanics.Keyword("crew", 1))); }
				case 1 -> { a.appearance.machine = "catapult"; power = 5; cost = 7; order = "splash"; amount = 2; keys.addAll(List.of(new MobCardMechanics.Keyword("cooldown", 3), new MobCardMechanics.Keyword("resupply", 1), new MobCardMechanics.Keyword("patience", 1))); }
				case 2 -> { a.appearance.machine = "cannon"; power = 5; armor = 2; cost = 8; order = "pierce"; amount = 3; keys.addAll(List.of(new MobCardMechanics.Keyword("cooldown", 3), new MobCardMechanics.Keyword("resupply", 1), new MobCardMechanics.Keyword("fee", 1))); }
				// At turn end, lowers the cooldown of adjacent allied siege engines by 1.
				case 3 -> { a.appearance.machine = "loader"; cost = 6; var r = rule("turn_end", "ally", "all", "cooldown_reduce", 1); r.target.area = "adjacent"; r.target.tag = "siege_engine"; a.rules.add(r); }
				case 4 -> { a.appearance.machine = "steam_ballista"; power = 5; armor = 3; cost = 7; order = "armor_burst"; amount = 2; keys.addAll(List.of(new MobCardMechanics.Keyword("cooldown", 2), new MobCardMechanics.Keyword("resupply", 1), new MobCardMechanics.Keyword("crew", 1))); }
				// Besides its damage order, hits a random enemy for 1 when an allied cooldown is
				// reduced by a siege_engine event, with turnLimit 3.
				case 5 -> { a.appearance.machine = "autocannon"; cost = 10; order = "damage"; amount = 1; keys.addAll(List.of(new MobCardMechanics.Keyword("cooldown", 2), new MobCardMechanics.Keyword("resupply", 1))); var r = rule("ally_cooldown_reduced", "enemy", "random", "damage", 1); r.turnLimit = 3; eventMachine(r); a.rules.add(r); }
				case 6 -> { armor = 2; keys.add(new MobCardMechanics.Keyword("defender", 1)); a.appearance.equipment.put("head", new MobAuthoredCard.Equipment("minecraft:iron_helmet", "")); var r = rule("deploy", "ally", "all", "armor", 1); r.target.area = "adjacent"; a.rules.add(r); }
				case 7 -> { a.appearance.equipment.put("mainhand", new MobAuthoredCard.Equipment("minecraft:iron_pickaxe", "")); var r = rule("deploy", "ally", "choose", "rearm", 2); r.target.tag = "siege_engine"; a.rules.add(r); }
				case 8 -> { a.appearance.machine = "supply_cart"; power = 5; keys.add(new MobCardMechanics.Keyword("profit", 1)); a.rules.add(rule("turn_end", "self", "all", "provision", 1)); }
				case 9 -> { var r = rule("deploy", "ally", "choose", "rearm", 2); r.target.tag = "siege_engine"; a.rules.add(r); }
				case 10 -> { var r = rule("deploy", "enemy", "all", "damage", 1); r.target.area = "row"; a.rules.add(r); cost = 4; }
				case 11 -> {
					// On deploy it summons card 1800 (index 0); its chapters summon 1801 (index
					// 1), then rearm allied siege engines by 2, with progress tied to siege_engine
					// and the doomed status attached.
					cost = 12; a.advanced.kind = "scenario"; a.advanced.progressTag = "siege_engine"; a.advanced.statuses.add("doomed");
					var start = rule("deploy", "self", "all", "summon_unit", 1); start.operations.get(0).card = 1800;
					a.rules.add(start);
					var first = rule("deploy", "self", "all", "summon_unit", 1); first.operations.get(0).card = 1801; a.advanced.chapters.add(first);
					var last = rule("deploy", "ally", "all", "rearm", 2); last.target.tag = "siege_engine"; a.advanced.chapters.add(last);
				}
			}
			// Cases 6 and 7 set no machine, so they become equipped villagers, while machine units
			// use an armor stand.
			boolean machine = !a.appearance.machine.isEmpty();
			String entity = unit ? (machine ? "minecraft:armor_stand" : "minecraft:villager") : "";
			// Non-units get an empty entity; the item is iron ingot for index 9, book for 11 and
			// fire charge for 10.
			String item = unit ? "minecraft:paper" : i == 11 ? "minecraft:book" : i == 9 ? "minecraft:iron_ingot" : "minecraft:fire_charge";
			// cost fills the provision slot; indices 2 and 5 are epic and 11 legendary, all three
			// with the gold flag, and the rest are rare.
			cards.add(new MobCards.Card(FIRST + i, 0, entity, power, "none", 0, item, cost, i == 2 || i == 5 || i == 11, order, amount, false, armor, false, "", "", i == 11 ? "legendary" : (i == 2 || i == 5 ? "epic" : "rare"), null, new MobCardMechanics(tags, keys, null), "", a));
		}
		return List.copyOf(cards);
	}
	private MobSiegeCards() {}
}
