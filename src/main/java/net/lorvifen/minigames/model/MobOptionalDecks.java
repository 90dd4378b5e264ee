/*
 * Turns bundled deck presets for other mods into deck choices for a battle config. The JSON preset
 * list is read once, when the class loads. prepare works on a copy of the caller's config. It
 * gives each preset's prototype cards ids, merges them into the copy's card list, and builds one
 * Choice per faction the preset has cards for, plus one per variant. Presets are handled in list
 * order, and a ready preset's cards stay in the copy, so later presets see and can reuse them.
 */
package net.lorvifen.minigames.model;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Optional decks for other mods, loaded from a bundled JSON resource. */
public final class MobOptionalDecks {
	public record Variant(String id, int faction, List<Integer> deck) {}
	public record Preset(String id, String mod, String modName, String icon, List<MobCards.Card> cards, Map<String, List<Integer>> decks, List<Variant> variants) {
		/**
		 * Null maps or lists, such as a JSON entry without decks or variants would give, become
		 * empty ones; given ones are stored as unmodifiable copies.
		 */
		public Preset {
			decks = decks == null ? Map.of() : Map.copyOf(decks);
			variants = variants == null ? List.of() : List.copyOf(variants);
		}
		public Preset(String id, String mod, String modName, String icon, List<MobCards.Card> cards, Map<String, List<Integer>> decks) { this(id, mod, modName, icon, cards, decks, List.of()); }
	}
	/**
	 * status is "ready", "mod_missing", "assets_missing" or "profile_invalid"; missing names the
	 * preset's mod for the first two failures and is empty otherwise.
	 */
	public record Choice(String id, String mod, String modName, String icon, int faction, List<Integer> deck, String status, List<String> missing) { public boolean available() { return status.equals("ready"); } }
	public record Prepared(MobBattleConfig config, List<Choice> choices) {}
	/**
	 * Filled during class initialisation, so a missing or unreadable resource makes loading this
	 * class fail.
	 */
	public static final List<Preset> ALL = load();
	private static List<Preset> load() { try (InputStream stream = MobOptionalDecks.class.getResourceAsStream("/lorvifen_minigames/cards/optional_decks.json")) { if (stream == null) throw new IllegalStateException("Missing optional decks"); return List.of(new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Preset[].class)); } catch (IOException ex) { throw new IllegalStateException(ex); } }
	/**
	 * "geckolib" has a fixed name; other ids take the modName of the first preset for that mod,
	 * and unknown ids are returned unchanged.
	 */
	public static String modName(String id) { return id.equals("geckolib") ? "GeckoLib" : ALL.stream().filter(p -> p.mod().equals(id)).map(Preset::modName).findFirst().orElse(id); }
	public static Prepared prepare(MobBattleConfig source, MobDeckEnvironment env) {
		// The JSON round trip yields a separate config object, so the card additions below never
		// touch source.
		MobBattleConfig config = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(source), MobBattleConfig.class);
		ArrayList<Choice> choices = new ArrayList<>();
		for (Preset preset : ALL) {
			// ids maps each prototype id from the resource to its id in config; it stays empty
			// unless the preset reaches the id pass.
			String status = "ready"; List<String> missing = List.of(); Map<Integer, Integer> ids = new HashMap<>();
			if (!env.loaded().test(preset.mod())) { status = "mod_missing"; missing = List.of(preset.mod()); }
			else if (preset.cards().stream().anyMatch(card -> !env.available(card))) { status = "assets_missing"; missing = List.of(preset.mod()); }
			else {
				// reserved counts ids handed out but not yet added, so the 512-card limit includes
				// them.
				ArrayList<MobCards.Card> additions = new ArrayList<>(config.cards); MobCardCatalog catalog = new MobCardCatalog(additions); int next = catalog.nextCustomId(); int reserved = 0;
				for (MobCards.Card prototype : preset.cards()) {
					// A config card equal to the prototype apart from its id and the third
					// mechanics field keeps its id, so preparing again adds no duplicate.
					Optional<MobCards.Card> existing = additions.stream().filter(card -> samePrototype(card, prototype)).findFirst();
					// A new id is refused once next reaches 1000 or cards plus reserved reach 512,
					// for example 510 cards plus 2 reserved, and the whole preset becomes
					// profile_invalid.
					if (existing.isPresent()) ids.put(prototype.id(), existing.get().id());
					else if (next >= 1000 || additions.size() + reserved >= 512) { status = "profile_invalid"; break; }
					else { ids.put(prototype.id(), next++); reserved++; }
				}
				// Runs only after every prototype has an id, so remap can point references between
				// prototypes at their final ids.
				if (status.equals("ready")) for (MobCards.Card prototype : preset.cards()) {
					int id = ids.get(prototype.id());
					// Drops the matched card, if any, so a reused id ends up holding only the
					// remapped prototype.
					additions.removeIf(card -> card.id() == id);
					additions.add(withId(prototype, id, prototype.mechanics().remap(ids)));
				}
				// Only a fully ready preset commits its additions; otherwise config.cards is left
				// as it was.
				if (status.equals("ready")) config.cards = additions;
			}
			for (int faction : MobFactions.ORDER) {
				if (preset.cards().stream().noneMatch(card -> card.faction() == faction)) continue;
				// An authored deck is remapped through ids, keeping ids not in the map; without
				// one, reinforce builds the deck. Non-ready presets get an empty deck.
				List<Integer> authored = preset.decks().get(MobCards.factionKey(faction)), deck = !status.equals("ready") ? List.of() : authored == null ? reinforce(new MobCardCatalog(config.cards), preset, ids, faction) : authored.stream().map(id -> ids.getOrDefault(id, id)).toList();
				// A ready preset still reports profile_invalid for this faction if validDeck
				// rejects the deck or env lists missing cards for it.
				String state = status.equals("ready") && (!new MobCardCatalog(config.cards).validDeck(faction, deck) || !env.missing(new MobCardCatalog(config.cards), deck).isEmpty()) ? "profile_invalid" : status;
				choices.add(new Choice(preset.id(), preset.mod(), preset.modName(), preset.icon(), faction, state.equals("ready") ? deck : List.of(), state, missing));
			}
			for (Variant variant : preset.variants()) {
				// Variants use the same id map and checks, but never go through reinforce.
				List<Integer> deck = status.equals("ready") ? variant.deck().stream().map(id -> ids.getOrDefault(id, id)).toList() : List.of();
				String state = status.equals("ready") && (!new MobCardCatalog(config.cards).validDeck(variant.faction(), deck) || !env.missing(new MobCardCatalog(config.cards), deck).isEmpty()) ? "profile_invalid" : status;
				choices.add(new Choice(variant.id(), preset.mod(), preset.modName(), preset.icon(), variant.faction(), state.equals("ready") ? deck : List.of(), state, missing));
			}
		}
		return new Prepared(config, List.copyOf(choices));
	}
	/**
	 * Each allowed copy of each of the preset's cards for this faction replaces a builtin card
	 * with the same unit flag. The highest-provision card is tried first, and the first swap that
	 * validDeck accepts is kept. If any copy fits nowhere, or nothing was added, or the final deck
	 * is invalid, the result is an empty list.
	 */
	public static List<Integer> reinforce(MobCardCatalog catalog, Preset preset, Map<Integer, Integer> ids, int faction) {
		ArrayList<Integer> deck = new ArrayList<>(MobCards.deck(faction)); boolean added = false;
		for (MobCards.Card prototype : preset.cards()) {
			if (prototype.faction() != faction) continue; int id = ids.getOrDefault(prototype.id(), prototype.id()); MobCards.Card card = catalog.card(id);
			for (int copy = 0; copy < card.maxCopies(); copy++) {
				ArrayList<Integer> slots = new ArrayList<>();
				// Slots are recomputed for every copy because earlier swaps turn builtin slots
				// into custom ones.
				for (int i = 0; i < deck.size(); i++) if (MobCards.isBuiltin(deck.get(i)) && catalog.card(deck.get(i)).unit() == card.unit()) slots.add(i);
				slots.sort(Comparator.comparingInt((Integer index) -> catalog.card(deck.get(index)).provision()).reversed());
				boolean placed = false;
				for (int slot : slots) {
					// A rejected swap is undone so the next slot is tried against the unchanged
					// deck.
					int previous = deck.set(slot, id);
					if (catalog.validDeck(faction, deck)) { placed = true; added = true; break; }
					deck.set(slot, previous);
				}
				if (!placed) return List.of();
			}
		}
		for (int i = 0; i < deck.size(); i++) {
			MobCards.Card c = catalog.card(deck.get(i));
			// A builtin "bond" card present only once is swapped for the cheapest roster unit with
			// no model and no bond effect, ties going to the lower id, that still has copies free
			// and keeps the deck valid; if none fits, the card stays.
			if (MobCards.isBuiltin(c.id()) && c.effect().equals("bond") && Collections.frequency(deck, c.id()) == 1) for (MobCards.Card replacement : MobCards.roster(faction).stream().filter(a -> a.unit() && a.model() == null && !a.effect().equals("bond")).sorted(Comparator.comparingInt(MobCards.Card::provision).thenComparingInt(MobCards.Card::id)).toList()) {
				if (Collections.frequency(deck, replacement.id()) >= replacement.maxCopies()) continue; int prior = deck.set(i, replacement.id()); if (catalog.validDeck(faction, deck)) break; deck.set(i, prior);
			}
		}
		return added && catalog.validDeck(faction, deck) ? List.copyOf(deck) : List.of();
	}
	private static boolean samePrototype(MobCards.Card a, MobCards.Card b) {
		MobCardMechanics ma = a.mechanics(), mb = b.mechanics();
		// Both sides take b's id and drop the third mechanics field, so equality ignores only
		// those two.
		return withId(a, b.id(), new MobCardMechanics(ma.tags(), ma.keywords(), null)).equals(withId(b, b.id(), new MobCardMechanics(mb.tags(), mb.keywords(), null)));
	}
	/**
	 * Copies every field of c except the id and mechanics, which are replaced.
	 */
	private static MobCards.Card withId(MobCards.Card c, int id, MobCardMechanics mechanics) { return new MobCards.Card(id, c.faction(), c.entity(), c.power(), c.effect(), c.amount(), c.item(), c.provision(), c.gold(), c.order(), c.orderAmount(), c.zeal(), c.armor(), c.shield(), c.name(), c.properties(), c.rarity(), c.model(), mechanics, c.spell()); }
	private MobOptionalDecks() {}
}
