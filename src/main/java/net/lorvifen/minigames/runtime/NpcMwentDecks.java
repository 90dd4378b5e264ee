/*
 * Builds the menu of decks a player may pick for an NPC card battle, plus a client-facing JSON
 * form of that menu. The player overload creates a throwaway engine with seed 0, attaches the
 * player's saved decks to it, then hands off to the engine overload. That overload reads the
 * profile's mob config and the engine's battle view. The "fixed" policy yields a single row. Any
 * other policy lists saved decks first, and under "presets_allowed" it then adds recipe presets
 * and optional decks.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.lorvifen.minigames.engine.GameEngine;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattleConfig;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobFixedPlayerDeck;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.minecraft.server.level.ServerPlayer;

public final class NpcMwentDecks {
	/** One MWent battle deck a player may choose. */
	public record Choice(String key, String name, int faction, int leader,
			List<Integer> cards, boolean available, boolean owned, int recipe) {}

	/**
	 * Lists every deck that {@code player} may choose against an NPC. The configured
	 * profile's indexed recipes sit after personal decks; blocked or policy-disabled
	 * contents are retained in unavailable rows rather than hidden.
	 */
	public static List<Choice> choices(ServerPlayer player, GameDocument document) {
		// This engine is only used to load the player's decks into its battle view; no battle is
		// played with it.
		GameEngine owning = new GameEngine(document, 0L, MobDeckSupport.environment());
		MwentPlayerDecks.attach(player, owning, false);
		return choices(document, owning);
	}

	/** Reads the already loaded effective deck list without rebuilding a battle. */
	public static List<Choice> choices(GameDocument document, GameEngine engine) {
		MobBattleConfig mob = document.mobBattle;
		MobBattleView view = engine.view().battle;
		MobDeckEnvironment environment = MobDeckSupport.environment();
		var result = new ArrayList<Choice>();
		// Returning here means saved decks, presets and optional decks never appear under a fixed
		// policy.
		if (mob.playerDeckPolicy.equals("fixed")) {
			MobFixedPlayerDeck fixed = mob.fixedPlayerDeck;
			// A row is available only if the catalog accepts the faction, leader and cards
			// together and the environment reports no missing cards.
			boolean available = view.catalog().validDeck(fixed.faction, fixed.leader, fixed.cards)
					&& environment.missing(view.catalog(), fixed.cards).isEmpty();
			result.add(new Choice("fixed", fixed.name, fixed.faction, fixed.leader,
					List.copyOf(fixed.cards), available, false, -1));
			return List.copyOf(result);
		}
		// Saved decks keep the availability already resolved for them and are the only rows marked
		// owned.
		for (MobPlayerDeck.Resolved saved : view.playerDecks) {
			result.add(new Choice("saved:" + saved.id(), saved.name(), saved.faction(),
					saved.leader(), saved.cards(), saved.available(), true, -1));
		}
		// Under any policy other than "fixed" or "presets_allowed", the menu holds saved decks
		// only.
		if (mob.playerDeckPolicy.equals("presets_allowed")) {
			for (int index : MobDeckRecipes.indices()) {
				// Each index packs four recipes per faction; for example, index 9 gives faction 2,
				// recipe 1. Recipe 0 takes the profile's own deck for that faction, and the others
				// come from MobDeckRecipes.
				int faction = index / 4, recipe = index % 4;
				var cards = recipe == 0 ? mob.deck(faction)
						: MobDeckRecipes.deck(faction, recipe);
				int leader = MobDeckRecipes.leader(faction, recipe);
				result.add(new Choice("preset:" + index, "", faction, leader, cards,
						view.catalog().validDeck(faction, leader, cards)
								&& environment.missing(view.catalog(), cards).isEmpty(),
						false, recipe));
			}
			// Optional decks are keyed by list position, use leader 0, and are available only when
			// both their own flag and catalog validation agree.
			for (int index = 0; index < view.optionalDecks.size(); index++) {
				MobOptionalDecks.Choice optional = view.optionalDecks.get(index);
				result.add(new Choice("optional:" + index, optional.modName(),
						optional.faction(), 0, optional.deck(), optional.available()
								&& view.catalog().validDeck(optional.faction(), 0, optional.deck()),
						false, -1));
			}
		}
		return List.copyOf(result);
	}

	/** Builds the public rows of an already validated menu; cards remain server-side. */
	public static JsonArray publicChoices(List<Choice> choices) {
		var rows = new JsonArray();
		// Rows keep the menu order, and the card lists are left out, so the key is the only
		// per-row identifier.
		for (Choice choice : choices) {
			var row = new JsonObject();
			row.addProperty("key", choice.key);
			row.addProperty("name", choice.name);
			row.addProperty("faction", choice.faction);
			row.addProperty("leader", choice.leader);
			row.addProperty("recipe", choice.recipe);
			row.addProperty("available", choice.available);
			row.addProperty("owned", choice.owned);
			rows.add(row);
		}
		return rows;
	}

	private NpcMwentDecks() {}
}
