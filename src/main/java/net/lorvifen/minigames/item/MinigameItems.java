/*
 * Builds the card item catalogue, registers every mod item and fills the creative tab. CARDS lists
 * base cards, optional-deck preset cards and reserved custom slots. PRINTS pairs each of these
 * with an animated variant. register stores one supplier per key in ITEMS, which item() and the
 * tab read later, so item() works only after register has run. The tab filters prints each time it
 * is built.
 */
package net.lorvifen.minigames.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.PortRegistrations;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobCustomCards;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.runtime.MobDeckSupport;
import net.lorvifen.minigames.table.MwentTables;
import net.lorvifen.minigames.table.TableGame;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MinigameItems {
	/**
	 * No-op until another class assigns a handler.
	 */
	public static Consumer<Slot> inventoryDeposit = slot -> {
	};

	public record Entry(String key, MobCards.Card card, String mod, boolean animated) {
		public Entry(String key, MobCards.Card card, String mod) {
			this(key, card, mod, false);
		}

		/**
		 * Looks the id up in MobCustomCards on every call, so a custom card with the same id takes
		 * the place of the stored one.
		 */
		public MobCards.Card card() {
			MobCards.Card custom = MobCustomCards.find(card.id());
			return custom == null ? card : custom;
		}
	}

	/**
	 * PRINTS must stay after CARDS, because prints() reads CARDS during static initialisation and
	 * would find it still null.
	 */
	public static final List<Entry> CARDS = entries();
	public static final List<Entry> PRINTS = prints();
	private static final Map<String, Supplier<Item>> ITEMS = new LinkedHashMap<>();
	public static Consumer<MobCards.Card> inspect = card -> {
	};
	/**
	 * By default the animated flag is ignored and the print is inspected like a still card.
	 */
	public static BiConsumer<MobCards.Card, Boolean> inspectPrint = (card, animated) -> inspect.accept(card);

	private static List<Entry> prints() {
		ArrayList<Entry> list = new ArrayList<>();
		for (Entry e : CARDS) {
			list.add(e);
			// Each entry is followed at once by its twin with _animated appended to the key.
			list.add(new Entry(e.key + "_animated", e.card, e.mod, true));
		}
		return List.copyOf(list);
	}

	private static List<Entry> entries() {
		ArrayList<Entry> list = new ArrayList<>();
		// Cards with a model require geckolib; an empty mod string means no mod is required.
		for (MobCards.Card c : MobCards.ALL) list.add(new Entry("card_" + c.id(), c, c.model() == null ? "" : "geckolib"));
		for (MobOptionalDecks.Preset preset : MobOptionalDecks.ALL)
			for (int i = 0; i < preset.cards().size(); i++) list.add(new Entry("card_" + preset.id() + "_" + i, preset.cards().get(i), preset.mod()));
		// Reserved id range for custom card slots
		for (int id = 2048; id < 2560; id++)
			list.add(new Entry(MobCustomCards.key(id), MobCustomCards.placeholder(id), ""));
		return List.copyOf(list);
	}

	public static void register(BiFunction<String, Supplier<Item>, Supplier<Item>> registry) {
		BiFunction<String, Supplier<Item>, Supplier<Item>> originalRegistry = registry;
		// The caller's registrar is kept in a separate variable because the lambda cannot capture
		// the reassigned parameter. The wrapper passes every factory through
		// PortRegistrations.createItem along with its key.
		registry = (key, factory) -> originalRegistry.apply(key, () -> PortRegistrations.createItem(key, factory));
		ITEMS.put("minigames", registry.apply("minigames", () -> new Item(PortRegistrations.itemProperties().stacksTo(1))));
		ITEMS.put("minigame_table", registry.apply("minigame_table", () -> new BlockItem(MwentTables.MINIGAME_BLOCK.get(), PortRegistrations.itemProperties())));
		// TableGame.EMPTY gets no block item.
		for (TableGame game : TableGame.values()) if (game != TableGame.EMPTY
			) ITEMS.put(game.blockId(), registry.apply(game.blockId(), () -> new BlockItem(MwentTables.block(game).get(), PortRegistrations.itemProperties())));
		for (Entry e : PRINTS) ITEMS.put(e.key, registry.apply(e.key, () -> new MobCardItem(e.card, e.mod, e.animated)));
		for (int i = 1; i <= 8; i++) {
			// A final copy of i is needed for the lambda; the items are pack_1 to pack_8 with
			// skins 1 to 8.
			int skin = i;
			ITEMS.put("pack_" + i, registry.apply("pack_" + i, () -> new CardPackItem(skin)));
		}
	}

	public static Item item(String key) {
		// An unknown key, or any key before register has run, throws a NullPointerException here.
		return ITEMS.get(key).get();
	}

	public static CreativeModeTab.Builder tab(CreativeModeTab.Builder builder) {
		return builder.title(Component.translatable("itemGroup.lorvifen_minigames")).icon(() -> new ItemStack(item("minigames")))
			.displayItems((parameters, output) -> {
				// The deck environment is read each time the tab contents are built, not once.
				MobDeckEnvironment env = MobDeckSupport.environment();
				output.accept(item("minigame_table"));
				for (TableGame game : TableGame.values()) if (game != TableGame.EMPTY
					) output.accept(item(game.blockId()));
				for (int i = 1; i <= 8; i++) output.accept(item("pack_" + i));
				// Factions form the outer loop, so prints are grouped in COLLECTION_ORDER, and a
				// print whose faction is missing from it never appears. A print is shown only if
				// its custom card is available, its mod is empty or loaded, and the environment
				// allows it.
				for (int faction : MobFactions.COLLECTION_ORDER) for (Entry e : PRINTS)
					if (e.card().faction() == faction && MobCustomCards.available(e.card().id()) &&
					 (e.mod.isEmpty() || Minigames.loaded.test(e.mod)) && env.available(e.card())) output.accept(item(e.key));
			});
	}

	private MinigameItems() {
	}
}
