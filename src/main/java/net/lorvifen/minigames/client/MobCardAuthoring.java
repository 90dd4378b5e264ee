/*
 * Edits mob battle cards for an editor screen. Selecting a card copies its definition and
 * presentation overrides into a mutable Draft. The edit controls change the draft, and commit()
 * writes it back into the GameDocument, storing a card only when it is custom or differs from its
 * builtin definition, and dropping overrides that are switched off. add() appends a new custom
 * card; restore() drops the selected card's stored entry and overrides, reverting a builtin card
 * and deleting a custom one. Lists show six cards per page, and CardRow draws one list entry.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.MobBattleEffects;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobBattlePresentationSettings;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCardMechanics;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobModelReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class MobCardAuthoring {
	/**
	 * Card id, not a list index.
	 */
	int selected;
	int page;
	int section;
	Draft draft;

	static final List<String> EFFECTS = List.of("none", "boost", "damage", "row_boost", "bond", "blast", "swarm",
		"engine", "poison", "bleeding", "vitality", "lock", "purify", "armor", "shield", "resurrect", "move",
		"heal", "reset", "consume", "drain", "banish", "thrive", "harmony", "deathwish", "barricade", "veteran",
		"row_armor", "muster", "armor_burst", "mark", "bounty", "dispel", "redeploy", "mobilize", "rearm", "draw",
		"infiltrate", "seize", "self_wound", "copy", "seed", "harvest");
	/**
	 * Keeps EFFECTS order, retaining only effects the catalog knows whose target is not "none",
	 * plus "none" itself.
	 */
	static final List<String> ORDERS = EFFECTS.stream()
		.filter(e -> MobCardCatalog.EFFECTS.contains(e) && (!MobBattleEffects.target(e).equals("none") || e.equals("none")))
		.toList();

	static final class Draft {
		final int id;
		int faction;
		int power;
		int amount;
		int provision;
		int orderAmount;
		int armor;
		String entity;
		String effect;
		String item;
		String order;
		String name;
		String properties;
		String rarity;
		String spell;
		boolean gold;
		boolean zeal;
		boolean shield;
		MobModelReference model;
		MobCardMechanics mechanics;
		MobAuthoredCard authored;
		boolean presentationOverride;
		MobBattlePresentationSettings.Entrance entrance;
		boolean effectOverride;
		MobBattlePresentationSettings.Effect visualEffect;

		/**
		 * The first tag is the category; distinct() drops a later copy, so tags [a, b] with
		 * category b become [b].
		 */
		void category(String tag) {
			var tags = new ArrayList<>(mechanics.tags());
			if (tags.isEmpty()) tags.add(tag);
			else tags.set(0, tag);
			mechanics = new MobCardMechanics(tags.stream().distinct().toList(), mechanics.keywords(),
				mechanics.companion());
		}

		/**
		 * Slots past the end read as "none" with amount 1, so the editor can show empty keyword
		 * slots.
		 */
		String keyword(int index) {
			return index < mechanics.keywords().size() ? mechanics.keywords().get(index).id() : "none";
		}

		int keywordAmount(int index) {
			return index < mechanics.keywords().size() ? mechanics.keywords().get(index).amount() : 1;
		}

		/**
		 * Setting "none" on an existing slot removes it; a real keyword past the end is appended
		 * rather than placed at index, so index 3 on a two-keyword list becomes the third entry.
		 */
		void keyword(int index, String id, int value) {
			var list = new ArrayList<>(mechanics.keywords());
			if (index < list.size()) if (id.equals("none")) list.remove(index);
			else list.set(index, new MobCardMechanics.Keyword(id, value));
			else if (!id.equals("none")) list.add(new MobCardMechanics.Keyword(id, value));
			mechanics = new MobCardMechanics(mechanics.tags(), list, mechanics.companion());
		}

		/**
		 * The authored data is copied so draft edits leave the document's card untouched until
		 * commit; null name and properties become empty strings.
		 */
		Draft(MobCards.Card c) {
			authored = c.authored().copy();
			id = c.id();
			faction = c.faction();
			entity = c.entity();
			power = c.power();
			effect = c.effect();
			amount = c.amount();
			item = c.item();
			provision = c.provision();
			gold = c.gold();
			order = c.order();
			orderAmount = c.orderAmount();
			zeal = c.zeal();
			armor = c.armor();
			shield = c.shield();
			name = c.name() == null ? "" : c.name();
			properties = c.properties() == null ? "" : c.properties();
			rarity = c.rarity();
			model = c.model();
			mechanics = c.mechanics();
			spell = c.spell();
		}

		/**
		 * Round-trips the model through JSON to set a single property by key.
		 */
		void model(String key, String value) {
			var data = GameDocument.JSON.toJsonTree(model).getAsJsonObject();
			data.addProperty(key, value);
			model = GameDocument.JSON.fromJson(data, MobModelReference.class);
		}

		MobCards.Card value() {
			// A card with an empty entity always gets power 0.
			return new MobCards.Card(id, faction, entity, entity.isEmpty() ? 0 : power, effect, amount,
				item, provision, gold, order, orderAmount, zeal, armor, shield, name, properties, rarity, model,
				mechanics, spell, authored);
		}
	}

	/**
	 * Entrance and effect are copied so edits stay in the draft; the override flags record whether
	 * per-card entries existed.
	 */
	void select(GameDocument d, int id) {
		selected = id;
		draft = new Draft(net.lorvifen.minigames.client.MobBattleRenderer.definition(d, id));
		draft.presentationOverride = d.mobBattle.presentation.cards.containsKey(id);
		draft.entrance = copy(d.mobBattle.presentation.card(id));
		draft.effectOverride = d.mobBattle.presentation.effects.containsKey(id);
		draft.visualEffect = copy(d.mobBattle.presentation.effect(id));
	}

	static MobBattlePresentationSettings.Entrance copy(MobBattlePresentationSettings.Entrance value) {
		return GameDocument.JSON.fromJson(GameDocument.JSON.toJson(value),
			MobBattlePresentationSettings.Entrance.class);
	}

	static MobBattlePresentationSettings.Effect copy(MobBattlePresentationSettings.Effect value) {
		return GameDocument.JSON.fromJson(GameDocument.JSON.toJson(value),
			MobBattlePresentationSettings.Effect.class);
	}

	void commit(GameDocument d) {
		if (draft == null) return;
		var card = draft.value();
		var list = new ArrayList<MobCards.Card>(d.mobBattle.cards);
		list.removeIf(c -> c.id() == card.id());
		if (!MobCards.isBuiltin(card.id()) || !card.equals(MobCards.card(card.id()))) list.add(card);
		// Runs before the list is assigned, so if the catalog constructor throws, the document's
		// cards stay as they were.
		new MobCardCatalog(list);
		d.mobBattle.cards = list;
		if (draft.presentationOverride) {
			// Validation precedes the put, so an invalid entrance throws before the override is
			// stored; the effect below follows the same order.
			draft.entrance.validate();
			d.mobBattle.presentation.cards.put(draft.id, copy(draft.entrance));
		} else d.mobBattle.presentation.cards.remove(draft.id);
		if (draft.effectOverride) {
			draft.visualEffect.validate();
			d.mobBattle.presentation.effects.put(draft.id, copy(draft.visualEffect));
		} else d.mobBattle.presentation.effects.remove(draft.id);
	}

	void add(GameDocument d) {
		var id = new MobCardCatalog(d.mobBattle.cards).nextCustomId();
		d.mobBattle.cards.add(new MobCards.Card(id, 0, "minecraft:pig", 5, "none", 0, "minecraft:paper", 5,
			false, "none", 0, false, 0, false));
		select(d, id);
		// Pages hold six cards, so catalog position 13 lands on page 2.
		page = index(d, id) / 6;
	}

	/**
	 * Position in catalog order; an unknown id falls back to 0, the first page.
	 */
	private int index(GameDocument d, int id) {
		var list = new MobCardCatalog(d.mobBattle.cards).cards();
		for (int i = 0; i < list.size(); i++) if (list.get(i).id() == id) return i;
		return 0;
	}

	void restore(GameDocument d) {
		var builtin = MobCards.isBuiltin(selected);
		d.mobBattle.cards.removeIf(c -> c.id() == selected);
		d.mobBattle.presentation.cards.remove(selected);
		d.mobBattle.presentation.effects.remove(selected);
		// A deleted custom card moves the selection to the previous id, or to 0 from 64.
		if (!builtin) selected = selected == 64 ? 0 : selected - 1;
		select(d, selected);
		page = index(d, selected) / 6;
	}

	/**
	 * Builtin cards can always be restored; a custom card only when its id is one below
	 * nextCustomId and no deck contains it.
	 */
	boolean canRestore(GameDocument d) {
		return MobCards.isBuiltin(selected)
			|| selected == new MobCardCatalog(d.mobBattle.cards).nextCustomId() - 1
				&& d.mobBattle.decks.values().stream().noneMatch(deck -> deck.contains(selected));
	}

	static final class CardRow extends PortButton {
		private final GameDocument document;
		private final MobCards.Card card;
		private final boolean selected;

		CardRow(GameDocument d, MobCards.Card card, int y, boolean selected, Runnable action) {
			super(180, y, 420, 58, net.lorvifen.minigames.client.MobBattleRenderer.name(card), b -> action.run(),
				DEFAULT_NARRATION);
			document = d;
			this.card = card;
			this.selected = selected;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, selected, isHoveredOrFocused());
			net.lorvifen.minigames.client.MobBattleRenderer.card(g, document, card.id(), card.power(), false,
				getX() + 6, getY() + 5, 32, 48);
			var font = Minecraft.getInstance().font;
			int textY = getY() + 8;
			// The name wraps at 370 pixels with 10 pixels per line, above the faction and cost
			// line fixed at 42 pixels down.
			for (var line : font.split(net.lorvifen.minigames.client.MobBattleRenderer.name(card), 370)) {
				g.text(font, line, getX() + 48, textY, 0xFFE5EAF1, false);
				textY += 10;
			}
			g.text(font, net.lorvifen.minigames.client.MobBattleRenderer.faction(card.faction()).copy()
				.append("  ").append(net.lorvifen.minigames.client.MobBattleRenderer.text("battle_cost",
					card.provision())), getX() + 48, getY() + 42, 0xFF8796A5, false);
		}
	}
}
