/*
 * Runs the client screen where a player browses, builds, imports, exports and deletes mob-battle
 * decks. All state lives in one Workspace that is filled from server JSON replies. Stage -1 lists
 * the saved decks, stages 0 and 1 pick a faction and leader for a draft, and stage 2 composes
 * cards within owned counts, copy limits, a 40-card ceiling and a provision cap. Each stage change
 * opens a new screen instance over the same Workspace. mutate and importJson send token/revision
 * requests and set a waiting flag; receive reads the reply, clears the flag and rebuilds the
 * widgets.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckTransfer;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobLeaders;
import net.lorvifen.minigames.model.MobPlayerDeck;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Each instance shows one fixed stage; build() only falls back to the library if the draft
 * disappears, so stages move forward by opening new instances through step().
 */
final class MobPlayerDeckScreen extends ScaledGameScreen {
	/**
	 * Caps the composer's search box and therefore the query kept in the Workspace.
	 */
	private static final int QUERY_MAX = 160;
	final Screen parent;
	/**
	 * Shared by reference with every instance made by the private constructor, so the draft,
	 * query, filters and waiting flag carry across stages.
	 */
	private final Workspace data;
	// -1 = deck library, 0 = faction choice, 1 = leader choice, 2 = card composer
	private int stage = -1;
	/**
	 * Three scroll areas: the deck list, the card grid and the picked-card list; layout() sets
	 * their boxes and content heights before each draw, click or scroll.
	 */
	private final MobScrollArea library = new MobScrollArea();
	private final MobScrollArea catalog = new MobScrollArea();
	private final MobScrollArea chosen = new MobScrollArea();
	private final MobCardPreviewPanel preview = new MobCardPreviewPanel();
	private EditBox search;
	private EditBox name;
	/**
	 * Card ids ticked in the picked list for bulk deletion; filter() trims it to ids still in the
	 * active deck.
	 */
	private final Set<String> checked = new LinkedHashSet<>();
	private Button deleteChecked;
	/**
	 * Catalog entries after filtering and sorting; drawing and click hit-testing both index into
	 * this list.
	 */
	private List<MinigameItems.Entry> visible = List.of();
	private MinigameItems.Entry selected;
	/**
	 * Defaults apply until a font exists; filter() then recomputes both from the tallest wrapped
	 * card name.
	 */
	private int nameHeight = 22;
	private int cellHeight = 136;
	/**
	 * One render document reused for every catalog cell; drawCatalog swaps in each card's
	 * definitions before drawing it.
	 */
	private final GameDocument art = GameDocument.preset("mob_battle");

	/**
	 * Starts in the library stage with data from the server's opening payload.
	 */
	MobPlayerDeckScreen(Screen parent, JsonObject bootstrap) {
		super(MobBattleRenderer.text("deck_library"));
		this.parent = parent;
		data = new Workspace();
		data.read(bootstrap);
	}

	/**
	 * Used by step(); keeps the shared Workspace but starts with empty ticks, selection and
	 * widgets.
	 */
	private MobPlayerDeckScreen(MobPlayerDeckScreen source, int targetStage) {
		super(MobBattleRenderer.text("deck_library"));
		parent = source.parent;
		data = source.data;
		stage = targetStage;
	}

	/**
	 * A reply that ended the draft (Workspace.read clears it only after a save) sends the screen
	 * back to the library.
	 */
	void receive(JsonObject response) {
		data.read(response);
		if (data.draft == null)
			stage = -1;
		rebuild(false);
	}

	/**
	 * In stages 0 to 2 with a draft, returns the draft; otherwise returns the listed deck whose id
	 * equals selectedId, or null if none matches.
	 */
	private MobPlayerDeck active() {
		return data.draft != null && stage >= 0 ? data.draft
				: data.decks.stream().filter(deck -> deck.id.equals(data.selectedId)).findFirst().orElse(null);
	}

	/**
	 * Namespaced id form used both in deck card lists and in the owned-count map.
	 */
	private String key(MinigameItems.Entry entry) {
		return "lorvifen_minigames:" + entry.key();
	}

	private int owned(MinigameItems.Entry entry) {
		return data.counts.getOrDefault(key(entry), 0);
	}

	/**
	 * Linear scan of all cards; returns null for ids with no matching entry.
	 */
	private MobCards.Card card(String id) {
		return MinigameItems.CARDS.stream().filter(entry -> key(entry).equals(id)).map(MinigameItems.Entry::card).findFirst().orElse(null);
	}

	private int copies(String id) {
		MobPlayerDeck deck = active();
		return deck == null ? 0 : Collections.frequency(deck.cards, id);
	}

	/**
	 * Sums provision over the active deck's cards, skipping ids that resolve to no card.
	 */
	private int cost() {
		MobPlayerDeck deck = active();
		return deck == null ? 0 : deck.cards.stream().map(this::card).filter(Objects::nonNull).mapToInt(MobCards.Card::provision).sum();
	}

	/**
	 * Adds an ownership check to the deck's own rule: three copies of an id owned only twice make
	 * the deck unplayable.
	 */
	private boolean playable(MobPlayerDeck deck) {
		return deck != null && deck.playable(this::card)
				&& deck.cards.stream().allMatch(id -> Collections.frequency(deck.cards, id) <= data.counts.getOrDefault(id, 0));
	}

	/**
	 * Recomputes everything that depends on the active deck and filters: visible entries,
	 * selection, preview, ticks, the delete button and cell heights.
	 */
	private void filter() {
		MobPlayerDeck deck = active();
		String lookup = data.query.toLowerCase(Locale.ROOT);
		visible = deck == null ? List.of() : MinigameItems.CARDS.stream()
				.filter(entry -> stage < 0 ? deck.cards.contains(key(entry))
						: owned(entry) > 0 && (entry.card().faction() == deck.faction || entry.card().faction() == 4)
								&& data.mods.contains(entry.mod().isEmpty() ? "vanilla" : entry.mod())
								&& data.rarities.contains(entry.card().rarity()))
				.filter(entry -> stage < 0 || key(entry).contains(lookup)
						|| MobCardText.printName(entry.card(), false).getString().toLowerCase(Locale.ROOT).contains(lookup))
				.sorted(Comparator.comparingInt((MinigameItems.Entry entry) -> entry.card().provision()).reversed().thenComparing(MinigameItems.Entry::key))
				.toList();
		// Keeps the current selection while it is still listed, otherwise falls back to the first
		// entry or null.
		if (selected == null || !visible.contains(selected))
			selected = visible.isEmpty() ? null : visible.get(0);
		preview.select(selected == null ? null : (MobCardItem) MinigameItems.item(selected.key()));
		checked.retainAll(picked());
		if (deleteChecked != null)
			deleteChecked.active = !data.waiting && !checked.isEmpty();
		// Before init the font is null and the defaults stay; for example, a longest name that
		// wraps to two lines at 80 px gives nameHeight 22 and cellHeight 150.
		if (font != null) {
			nameHeight = visible.stream()
					.mapToInt(entry -> font.split(MobCardText.printName(entry.card(), false), 80).size() * 11).max().orElse(11);
			cellHeight = 110 + nameHeight + 18;
		}
	}

	/**
	 * Left edge of the right-hand filter and preview column, which is 276 px wide.
	 */
	private int right() {
		return logicalWidth - 276;
	}

	/**
	 * Middle grid width after the 258 px left column and the right column; with a logical width of
	 * 960 this is 412.
	 */
	private int gridWidth() {
		return logicalWidth - 548;
	}

	/**
	 * Cells are at least 88 px; with gridWidth 412 this gives (412-32)/88 = 4 columns, and never
	 * fewer than one.
	 */
	private int columns() {
		return Math.max(1, (gridWidth() - 32) / 88);
	}

	/**
	 * Spreads the spare width over the columns: 380/4 = 95 px per cell in the example above.
	 */
	private int cellWidth() {
		return (gridWidth() - 32) / columns();
	}

	private MobBattleControls.Box grid() {
		return new MobBattleControls.Box(258, 114, gridWidth(), logicalHeight - 154);
	}

	/**
	 * Distinct card ids of the active deck in first-seen order, dropping unknown ids, then sorted
	 * by provision descending; the stable sort keeps first-seen order among ties.
	 */
	private List<String> picked() {
		MobPlayerDeck deck = active();
		return deck == null ? List.of() : new ArrayList<>(new LinkedHashSet<>(deck.cards)).stream().filter(id -> card(id) != null)
				.sorted(Comparator.comparingInt((String id) -> card(id).provision()).reversed()).toList();
	}

	/**
	 * Row height is the name wrapped at 92 px times 11 plus 10, with a minimum of 32; a three-line
	 * name gives 43.
	 */
	private int pickedHeight(String id) {
		return Math.max(32, font.split(MobCardText.printName(card(id), false), 92).size() * 11 + 10);
	}

	/**
	 * Rounds the row count up, so 9 entries in 4 columns make 3 rows; content heights must follow
	 * list changes, hence the calls before every draw and input.
	 */
	private void layout() {
		int rows = (visible.size() + columns() - 1) / columns();
		catalog.layout(grid(), rows * cellHeight);
		library.layout(new MobBattleControls.Box(24, 110, 216, logicalHeight - 150), data.decks.size() * 46);
		int height = picked().stream().mapToInt(this::pickedHeight).sum();
		chosen.layout(new MobBattleControls.Box(24, 278, 216, Math.max(32, logicalHeight - 318)), height);
	}

	/**
	 * Rebuilding wipes all widgets and hover regions, so the search cursor is saved first and
	 * restored when focus is kept.
	 */
	private void rebuild(boolean keepSearchFocus) {
		if (font == null)
			return;
		int cursor = search == null ? data.query.length() : search.getCursorPosition();
		clearWidgets();
		hover.clearRegions();
		build();
		if (keepSearchFocus && search != null) {
			setFocused(search);
			search.setCursorPosition(cursor);
		}
	}

	/**
	 * Replaces this screen with a new instance at the target stage over the same data.
	 */
	private void step(int target) {
		minecraft.gui.setScreen(new MobPlayerDeckScreen(this, target));
	}

	/**
	 * Starts a blank draft named with the default label and moves to faction choice.
	 */
	private void newDeck() {
		checked.clear();
		data.draft = new MobPlayerDeck();
		data.draft.name = text("deck_default_name").getString();
		data.query = "";
		data.status = "";
		step(0);
	}

	/**
	 * Deep-copies the selected deck through a JSON round trip, so edits leave the listed deck
	 * untouched until the server confirms a save.
	 */
	private void edit() {
		MobPlayerDeck deck = active();
		if (deck == null)
			return;
		checked.clear();
		data.draft = GameDocument.JSON.fromJson(GameDocument.JSON.toJson(deck), MobPlayerDeck.class);
		data.query = "";
		data.status = "";
		step(2);
	}

	/**
	 * Builds the widgets for the current stage after refreshing the filter and layout, so widgets
	 * read the current counts and sizes.
	 */
	@Override
	protected void build() {
		if (stage >= 0 && data.draft == null)
			stage = -1;
		filter();
		layout();
		// The save button only acts in the composer, and only while no request is pending and the
		// name is not blank; the name responder keeps this up to date as the player types.
		final Button save = CardBrowserUi.add(this, "decks",
				stage == 2 ? () -> mutate("decks_save") : null,
				stage == 2 && !data.waiting && !data.draft.name.isBlank());
		if (stage < 0) {
			final int newWidth = font.width(text("deck_new")) + 24;
			// Sits lower when no decks exist so it appears under the empty-library text; both
			// creation and import stop at 16 decks.
			Button newDeck = button(24, data.decks.isEmpty() ? 148 : 50, newWidth, "deck_new", this::newDeck);
			newDeck.active = !data.waiting && data.decks.size() < 16;
			final int importWidth = font.width(text("deck_import_json")) + 24;
			final int exportWidth = font.width(text("deck_export_json")) + 24;
			int toolbarRight = logicalWidth - 24;
			// Toolbar is laid out right to left: export at the right margin, import 8 px to its
			// left.
			Button exportJson = button(toolbarRight - exportWidth, 16, exportWidth, "deck_export_json", this::exportJson);
			toolbarRight -= exportWidth + 8;
			Button importJson = button(toolbarRight - importWidth, 16, importWidth, "deck_import_json", this::importJson);
			exportJson.active = !data.waiting && active() != null;
			importJson.active = !data.waiting && data.decks.size() < 16;
			// With no decks there is nothing to edit or delete, so that row is skipped.
			if (data.decks.isEmpty())
				return;
			int x = 24;
			for (String label : List.of("deck_edit", "delete")) {
				final int width = font.width(text(label)) + 24;
				// Delete acts on selectedId through a server request rather than changing the
				// local list.
				final Button row = button(x, 76, width, label, () -> {
					if (label.equals("deck_edit"))
						edit();
					else
						mutate("decks_delete");
				});
				row.active = !data.waiting && active() != null;
				x += width + 8;
			}
		} else if (stage < 2) {
			int nextWidth = font.width(text("deck_next")) + 24;
			Button next = button(logicalWidth - nextWidth - 24, 16, nextWidth, "deck_next", () -> step(stage + 1));
			// Next stays disabled until stage 0 has a faction or stage 1 has a leader.
			next.active = stage == 0 ? data.draft.faction >= 0 : data.draft.leader >= 0;
			addChoices();
		} else {
			name = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, 24, 64, 208, 18, text("deck_name")));
			name.setMaxLength(48);
			name.setValue(data.draft.name);
			// Writes straight into the draft, so the name survives stage changes and is included
			// in the save request.
			name.setResponder(value -> {
				data.draft.name = value;
				save.active = !data.waiting && !value.isBlank();
			});
			search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, 258, 64, gridWidth() - 32, 18, text("vault_search")));
			search.setMaxLength(QUERY_MAX);
			search.setHint(text("vault_search"));
			search.setValue(data.query);
			// Refilters without rebuilding so the box keeps focus while typing, and scrolls the
			// grid back to the top.
			search.setResponder(value -> {
				data.query = value;
				catalog.reset();
				filter();
			});
			MobLeaders.Ability leader = MobLeaders.choices(data.draft.faction).get(data.draft.leader);
			// Clicking the leader button returns to faction choice, which also leads to leader
			// choice again.
			addRenderableWidget(new DrmEditorUi.SkinButton(24, 112, 208, text("leader_" + leader.id()), button -> step(0)));
			hover.addRegion(24, 112, 208, 20, () -> text("deck_change_identity").getString(), () -> "");
			final int deleteWidth = Math.max(44, font.width(text("delete")) + 16);
			// Right-aligned to x 208 on the picked-list header row.
			deleteChecked = button(208 - deleteWidth, 246, deleteWidth, "delete", this::deleteChecked);
			deleteChecked.active = !data.waiting && !checked.isEmpty();
			// Both filter controls edit the Workspace's rarity and mod sets in place; the callback
			// then resets the scroll and refilters.
			CardFilterControl.add(this, right(), 80, 224, "collection_all_rarities",
					CardFilterControl.rarities(), data.rarities, () -> {
						catalog.reset();
						filter();
					});
			CardFilterControl.add(this, right(), 126, 224, "battle_filter_mod",
					CardFilterControl.mods(), data.mods, () -> {
						catalog.reset();
						filter();
					});
		}
	}

	private void addChoices() {
		// Up to three columns of at most 300 px, centered; at width 960 each is 296 px and the
		// left edge is (960-912)/2 = 24.
		int width = Math.min(300, (logicalWidth - 72) / 3), left = (logicalWidth - (width * 3 + 24)) / 2;
		if (stage == 0)
			for (int index = 0; index < MobFactions.ORDER.size(); index++) {
				// Factions wrap three per row, with rows 130 px apart.
				int faction = MobFactions.ORDER.get(index), x = left + index % 3 * (width + 12), y = 104 + index / 3 * 130;
				MobDeckChoiceUi.add(this, x, y, width, 116, MobFactionStyle.emblem(faction), MobBattleRenderer.faction(faction), text("faction_" + MobCards.factionKey(faction) + "_help"), Component.empty(), MobBattleRenderer.color(faction),
						() -> data.draft.faction == faction, () -> {
							// Picking a new faction clears the leader and drops cards of other
							// factions except faction 4; reselecting the same faction changes
							// nothing.
							if (data.draft.faction != faction) {
								data.draft.faction = faction;
								data.draft.leader = -1;
								data.draft.cards.removeIf(id -> {
									MobCards.Card value = card(id);
									return value != null && value.faction() != faction && value.faction() != 4;
								});
							}
							rebuild(false);
						});
			}
		else
			for (int index = 0; index < MobLeaders.choices(data.draft.faction).size(); index++) {
				final int leaderIndex = index;
				MobLeaders.Ability ability = MobLeaders.choices(data.draft.faction).get(index);
				// Leaders sit in a single row, each card showing its provision and the cap for
				// that faction and leader pair.
				MobDeckChoiceUi.add(this, left + index * (width + 12), 104, width, Math.min(210, logicalHeight - 144), ability.icon(), text("leader_" + ability.id()), text("leader_" + ability.id() + "_help"), MobBattleRenderer.text("deck_provisions",
						MobLeaders.provisions(data.draft.faction, leaderIndex), MobCards.provisionCap(data.draft.faction, leaderIndex)), -1715286,
						() -> data.draft.leader == leaderIndex, () -> {
							data.draft.leader = leaderIndex;
							rebuild(false);
						});
			}
	}

	/**
	 * A copy can be added in the composer only while idle, under 40 cards, below min(owned, max
	 * copies), and within the cap: cost 140 plus provision 12 is refused under a cap of 150.
	 */
	private boolean canAdd(MinigameItems.Entry entry) {
		final MobPlayerDeck d = data.draft;
		return stage == 2 && !data.waiting && d.cards.size() < 40 && copies(key(entry)) < Math.min(owned(entry), entry.card().maxCopies())
				&& cost() + entry.card().provision() <= MobCards.provisionCap(d.faction, d.leader);
	}

	/**
	 * Positive direction adds one copy if allowed; negative removes the first matching copy;
	 * filter() then refreshes copy counts and ticks.
	 */
	private void change(MinigameItems.Entry entry, int direction) {
		if (direction > 0 && canAdd(entry))
			data.draft.cards.add(key(entry));
		else if (direction < 0 && !data.waiting)
			data.draft.cards.remove(key(entry));
		filter();
	}

	/**
	 * Removes every copy of each ticked id, then rebuilds so widget states match the shorter list.
	 */
	private void deleteChecked() {
		if (data.waiting || checked.isEmpty())
			return;
		data.draft.cards.removeIf(checked::contains);
		checked.clear();
		filter();
		layout();
		rebuild(false);
	}

	/**
	 * Unticks everything when all picked ids are already ticked, otherwise ticks them all.
	 */
	private void toggleAllPicked() {
		List<String> cards = picked();
		if (!cards.isEmpty() && checked.containsAll(cards))
			checked.clear();
		else
			checked.addAll(cards);
		if (deleteChecked != null)
			deleteChecked.active = !data.waiting && !checked.isEmpty();
	}

	/**
	 * Allows only one request in flight; waiting stays true until Workspace.read handles the
	 * reply. A save sends the whole draft, and any other operation sends the selected deck id.
	 */
	private void mutate(String operation) {
		if (data.waiting)
			return;
		data.waiting = true;
		JsonObject request = new JsonObject();
		request.addProperty("op", operation);
		request.addProperty("token", data.token);
		request.addProperty("revision", data.revision);
		if (operation.equals("decks_save"))
			request.add("deck", GameDocument.JSON.toJsonTree(data.draft));
		else
			request.addProperty("id", data.selectedId);
		MinigamesClient.send(request);
		rebuild(false);
	}

	/**
	 * Copies the active deck as JSON to the clipboard; a RuntimeException from serialising shows
	 * the invalid-deck status instead.
	 */
	private void exportJson() {
		final MobPlayerDeck deck = active();
		if (deck == null)
			return;
		try {
			minecraft.keyboardHandler.setClipboard(MobDeckTransfer.write(deck));
			data.status = text("deck_exported").getString();
		} catch (RuntimeException invalid) {
			data.status = text("deck_import_invalid").getString();
		}
		rebuild(false);
	}

	/**
	 * Parses the clipboard and serialises it again before sending, so unreadable text fails
	 * locally with a status message and never sets waiting.
	 */
	private void importJson() {
		if (data.waiting)
			return;
		try {
			final String json = MobDeckTransfer.write(MobDeckTransfer.read(minecraft.keyboardHandler.getClipboard()));
			data.waiting = true;
			final JsonObject request = new JsonObject();
			request.addProperty("op", "decks_import");
			request.addProperty("token", data.token);
			request.addProperty("revision", data.revision);
			request.addProperty("json", json);
			MinigamesClient.send(request);
		} catch (RuntimeException invalid) {
			data.status = text("deck_import_invalid").getString();
		}
		rebuild(false);
	}

	private void text(GuiGraphicsExtractor graphics, Component value, int x, int y,
			int width, int color) {
		FullLabelRows.text(graphics, font, value, x, y, width, color, false);
	}

	/**
	 * Stages 0 and 1 only draw a heading, since their choice cards are widgets; other stages draw
	 * dividers, the left panel, the grid, the preview and a bottom line where a status message
	 * replaces the help text.
	 */
	@Override
	protected void drawBody(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
		CardBrowserUi.frame(graphics, logicalWidth);
		if (stage == 0 || stage == 1) {
			graphics.text(font, text("deck_step_" + stage), 24, 64, -1715286, false);
			if (stage == 1)
				graphics.text(font, MobBattleRenderer.faction(data.draft.faction), 24, 82, MobBattleRenderer.color(data.draft.faction), false);
			return;
		}
		if (stage < 0 && data.decks.isEmpty()) {
			graphics.text(font, text("deck_empty_title"), 24, 76, -1715286, false);
			text(graphics, text("deck_library_empty"), 24, 104, Math.min(520, logicalWidth - 48), -4536368);
			return;
		}
		// Refreshes scroll extents before drawing in case the lists changed since the last layout.
		layout();
		final int outer = logicalHeight - 38;
		graphics.fill(246, 58, 247, outer, -12233892);
		graphics.fill(right() - 14, 58, right() - 13, outer, -12233892);
		if (stage < 0)
			drawLibrary(graphics);
		else
			drawSummary(graphics, mouseX, mouseY);
		final MobPlayerDeck deck = active();
		if (deck == null)
			return;
		if (stage < 0) {
			graphics.text(font, Component.literal(deck.name), 258, 64, -1715286, false);
			text(graphics, MobBattleRenderer.text("battle_deck_totals", deck.cards.size(),
					deck.cards.stream().map(this::card).filter(Objects::nonNull).filter(MobCards.Card::unit).count(),
					cost(), MobCards.provisionCap(deck.faction, deck.leader)), 258, 86, gridWidth() - 32, -4536368);
		} else {
			graphics.text(font, text("deck_available_cards"), 258, 96, -4536368, false);
			graphics.text(font, text("battle_filter_rarity"), right(), 64, -4536368, false);
			graphics.text(font, text("collection_mod"), right(), 110, -4536368, false);
			graphics.text(font, text("browser_card_details"), right(), 164, -1715286, false);
		}
		drawCatalog(graphics, mouseX, mouseY);
		if (selected != null)
			preview.draw(graphics, right(), stage == 2 ? 190 : 72, 248, logicalHeight - (stage == 2 ? 230 : 112), selected, true);
		text(graphics, data.status.isEmpty() ? text(stage == 2 ? "deck_composer_help" : "deck_library_help") : Component.literal(data.status), 24, logicalHeight - 26, logicalWidth - 48,
				data.status.isEmpty() ? -6903629 : -17511);
	}

	/**
	 * Deck rows are 42 px tall on a 46 px pitch and shifted by the scroll offset; the clip leaves
	 * out the area's right 32 px.
	 */
	private void drawLibrary(GuiGraphicsExtractor graphics) {
		final MobBattleControls.Box area = library.box();
		GameRenderer.scissor(graphics, area.x(), area.y(), area.x() + area.w() - 32, area.y() + area.h());
		for (int index = 0; index < data.decks.size(); index++) {
			final MobPlayerDeck deck = data.decks.get(index);
			final int y = area.y() + index * 46 - library.offset();
			GameUiSkin.drawClientListCard(graphics, area.x(), y, area.w() - 32, 42, deck.id.equals(data.selectedId), false);
			text(graphics, Component.literal(deck.name), area.x() + 8, y + 6, area.w() - 48, -1972501);
			graphics.text(font, text(playable(deck) ? "deck_ready" : "deck_draft"), area.x() + 8, y + 29,
					playable(deck) ? -6436157 : -17511, false);
		}
		GameRenderer.endScissor(graphics);
		library.draw(graphics);
	}

	/**
	 * Card and unit counts turn green at 25 and 13. The budget bar scales cost to 208 px and is
	 * clamped, so cost 75 under cap 150 fills 104 px; the max(1, ...) guard avoids division by
	 * zero.
	 */
	private void drawSummary(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		final MobPlayerDeck deck = data.draft;
		graphics.text(font, MobBattleRenderer.faction(deck.faction), 24, 94, MobBattleRenderer.color(deck.faction), false);
		final long units = deck.cards.stream().map(this::card).filter(Objects::nonNull).filter(MobCards.Card::unit).count();
		final int limit = MobCards.provisionCap(deck.faction, deck.leader);
		graphics.text(font, MobBattleRenderer.text("deck_count_cards", deck.cards.size()), 24, 150,
				deck.cards.size() >= 25 ? -6436157 : -4536368, false);
		graphics.text(font, MobBattleRenderer.text("deck_count_units", units), 24, 170,
				units >= 13 ? -6436157 : -4536368, false);
		graphics.text(font, MobBattleRenderer.text("battle_deck_budget", cost(), limit), 24, 190,
				cost() <= limit ? -1715286 : -17511, false);
		graphics.fill(24, 207, 232, 211, -14076611);
		graphics.fill(24, 207, 24 + Math.min(208, 208 * cost() / Math.max(1, limit)), 211,
				cost() <= limit ? -6386857 : -3773353);
		text(graphics, text(playable(deck) ? "deck_ready" : "deck_requirements"), 24, 222, 208,
				playable(deck) ? -6436157 : -17511);
		// The header box appears ticked only when the list is non-empty and every picked id is
		// ticked.
		GameUiSkin.drawClientCheckbox(graphics, 28, 249, 14, 14, !picked().isEmpty() && checked.containsAll(picked()));
		graphics.text(font, text("deck_selected_cards"), 48, 252, -1715286, false);
		drawPicked(graphics, mouseX, mouseY);
	}

	/**
	 * Stacks rows using pickedHeight, the same sums the click handler walks, and limits hover to
	 * the visible part of each row.
	 */
	private void drawPicked(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		final MobBattleControls.Box area = chosen.box();
		GameRenderer.scissor(graphics, area.x(), area.y(), area.x() + area.w() - 32, area.y() + area.h());
		int y = area.y() - chosen.offset();
		for (final String id : picked()) {
			final int height = pickedHeight(id), width = area.w() - 32;
			final MobCards.Card value = card(id);
			final boolean hovered = mouseX >= area.x() && mouseX < area.x() + width && mouseY >= Math.max(y, area.y())
					&& mouseY < Math.min(y + height, area.y() + area.h());
			GameUiSkin.drawClientListCard(graphics, area.x(), y, width, height - 1, checked.contains(id), hovered);
			GameUiSkin.drawClientCheckbox(graphics, area.x() + 6, y + (height - 14) / 2, 14, 14, checked.contains(id));
			graphics.fill(area.x() + 26, y + 4, area.x() + 27, y + height - 5, -12760236);
			graphics.fill(area.x() + 52, y + 4, area.x() + 53, y + height - 5, -12760236);
			graphics.fill(area.x() + 154, y + 4, area.x() + 155, y + height - 5, -12760236);
			// Row columns after the checkbox: provision centered near x+39, the name wrapped at 92
			// px, and the copy count right-aligned.
			final String cost = "" + value.provision();
			graphics.text(font, cost, area.x() + 39 - font.width(cost) / 2, y + (height - 8) / 2, -1715286, false);
			text(graphics, MobCardText.printName(value, false), area.x() + 59, y + 5, 92, -3221281);
			final String copyCount = "×" + copies(id);
			graphics.text(font, copyCount, area.x() + width - 7 - font.width(copyCount),
					y + (height - 8) / 2, -1715286, false);
			y += height;
		}
		GameRenderer.endScissor(graphics);
		chosen.draw(graphics);
	}

	/**
	 * Draws only rows that overlap the viewport: offset 300, cellHeight 150, height 400 and 4
	 * columns give indices 8 up to 20, capped at the list size.
	 */
	private void drawCatalog(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		final MobBattleControls.Box area = grid();
		GameRenderer.scissor(graphics, area.x(), area.y(), area.x() + area.w() - 32, area.y() + area.h());
		final int top = catalog.offset() / cellHeight * columns(), bottom = Math.min(visible.size(),
				(catalog.offset() + area.h() + cellHeight - 1) / cellHeight * columns());
		for (int index = top; index < bottom; index++) {
			final MinigameItems.Entry entry = visible.get(index);
			final int x = area.x() + index % columns() * cellWidth(),
					y = area.y() + index / columns() * cellHeight - catalog.offset();
			final boolean hovered = mouseX >= x && mouseX < x + cellWidth() && mouseY >= y && mouseY < y + cellHeight;
			if (entry == selected || hovered)
				graphics.fill(x, y, x + cellWidth() - 4, y + cellHeight - 4, entry == selected ? 1145395297
						: 574376788);
			var imageX = x + cellWidth() / 2 - 32;
			// The shared document's card definitions are replaced for each cell so the renderer
			// draws this card's art.
			art.mobBattle.cards = MobCollectionArt.definitions(entry.card());
			MobBattleRenderer.card(graphics, art, entry.card().id(), entry.card().power(), false,
					imageX, y + 6, 64, 94);
			// The copy badge is pushed forward in depth so it draws over the card art, and the
			// matrix is popped so later cells are unaffected.
			if (copies(key(entry)) > 0) {
				graphics.pose().pushMatrix();
				PortGui.translate(graphics, 0.0, 0.0, 350.0);
				graphics.fill(imageX + 42, y + 84, imageX + 64, y + 100, -267380962);
				graphics.text(font, "×" + copies(key(entry)), imageX + 45, y + 88, -1715286, false);
				graphics.nextStratum();
				graphics.pose().popMatrix();
			}
			int textY = y + 106;
			for (final FormattedCharSequence line : font.split(MobCardText.printName(entry.card(), false), 80)) {
				graphics.text(font, line, x + (cellWidth() - font.width(line)) / 2, textY, -1972501, false);
				textY += 11;
			}
			// Placed below the tallest name so counts line up across a row.
			GameText.centered(graphics, font, MobBattleRenderer.text("deck_copy_counts", copies(key(entry)), owned(entry)), x + cellWidth() / 2,
					y + 106 + nameHeight + 2, -6378056);
		}
		GameRenderer.endScissor(graphics);
		catalog.draw(graphics);
		if (visible.isEmpty())
			text(graphics, text("vault_no_results"), area.x() + 8, area.y() + 12, area.w() - 48, -4536368);
	}

	/**
	 * Stages 0 and 1 are handled entirely by widgets. Otherwise scroll areas and the preview take
	 * the click first, then deck rows, catalog cells, the header checkbox and picked rows.
	 */
	@Override
	protected boolean clickLogical(double x, double y, int button) {
		if (stage >= 0 && stage < 2)
			return super.clickLogical(x, y, button);
		layout();
		if (button == 0 && (catalog.click(x, y) || stage < 0 && library.click(x, y)
				|| stage == 2 && chosen.click(x, y) || preview.click(x, y)))
			return true;
		if (stage < 0 && library.contains(x, y) && x < library.box().x() + library.box().w() - 32) {
			// Row from the y position: y 202 with the box at 110 and no scroll gives 92/46 = row
			// 2.
			final int index = ((int) y - library.box().y() + library.offset()) / 46;
			if (index >= 0 && index < data.decks.size()) {
				data.selectedId = data.decks.get(index).id;
				// A different deck has a different catalog, so the grid scroll starts again at the
				// top.
				catalog.reset();
				rebuild(false);
				return true;
			}
		}
		if (stage >= 0 && stage < 2)
			return super.clickLogical(x, y, button);
		final MobBattleControls.Box area = grid();
		// Clicks right of the last full column are ignored; the index is row times columns plus
		// column, matching drawCatalog.
		if (catalog.contains(x, y) && x < area.x() + columns() * cellWidth()) {
			final int index = ((int) y - area.y() + catalog.offset()) / cellHeight * columns()
					+ ((int) x - area.x()) / cellWidth();
			if (index >= 0 && index < visible.size()) {
				selected = visible.get(index);
				preview.select((MobCardItem) MinigameItems.item(selected.key()));
				// In the composer a right click removes a copy and any other button adds one; in
				// the library a click only selects.
				if (stage == 2)
					change(selected, button == 1 ? -1 : 1);
				return true;
			}
		}
		// Hit box of the header checkbox drawn at (28, 249).
		if (stage == 2 && button == 0 && x >= 24 && x < 46 && y >= 246 && y < 267) {
			toggleAllPicked();
			return true;
		}
		// Walks the rows by adding up heights as drawPicked does; a left click toggles the tick
		// and a right click previews that card.
		if (stage == 2 && chosen.contains(x, y) && x < chosen.box().x() + chosen.box().w() - 32) {
			int row = chosen.box().y() - chosen.offset();
			for (String id : picked()) {
				final int height = pickedHeight(id);
				if (y >= row && y < row + height) {
					if (button == 0 && !data.waiting) {
						if (!checked.add(id))
							checked.remove(id);
						if (deleteChecked != null)
							deleteChecked.active = !checked.isEmpty();
					} else if (button == 1) {
						selected = MinigameItems.CARDS.stream().filter(entry -> key(entry).equals(id)).findFirst()
								.orElse(selected);
						preview.select(selected == null ? null : (MobCardItem) MinigameItems.item(selected.key()));
					}
					return true;
				}
				row += height;
			}
		}
		return super.clickLogical(x, y, button);
	}

	/**
	 * Each area checks its own bounds; the first one that uses the wheel stops the chain.
	 */
	@Override
	protected boolean scrollLogical(double mouseX, double mouseY, double xScroll, double yScroll) {
		layout();
		return catalog.wheel(mouseX, mouseY, yScroll) || stage < 0 && library.wheel(mouseX, mouseY, yScroll)
				|| stage == 2 && chosen.wheel(mouseX, mouseY, yScroll) || preview.wheel(mouseX, mouseY, yScroll)
				|| super.scrollLogical(mouseX, mouseY, xScroll, yScroll);
	}

	@Override
	protected boolean dragLogical(double mouseX, double mouseY, int button, double dragX, double dragY) {
		return catalog.drag(mouseY) || library.drag(mouseY) || chosen.drag(mouseY) || preview.drag(mouseY)
				|| super.dragLogical(mouseX, mouseY, button, dragX, dragY);
	}

	/**
	 * Every area is released before combining the results, so none is left dragging when an
	 * earlier one reports true.
	 */
	@Override
	protected boolean releaseLogical(double mouseX, double mouseY, int button) {
		final boolean catalogRelease = catalog.release();
		final boolean libraryRelease = library.release();
		final boolean selectedRelease = chosen.release();
		final boolean previewRelease = preview.release();
		return catalogRelease || libraryRelease || selectedRelease || previewRelease || super.releaseLogical(mouseX, mouseY, button);
	}

	/**
	 * Tells the server the deck session is over, using only the token.
	 */
	void release() {
		JsonObject request = new JsonObject();
		request.addProperty("op", "decks_close");
		request.addProperty("token", data.token);
		MinigamesClient.send(request);
	}

	/**
	 * Goes back one step in editor navigation when possible, otherwise closes the card browser.
	 */
	@Override
	public void onClose() {
		if (GameEditorNavigation.can(this, -1))
			GameEditorNavigation.move(this, -1);
		else
			CardBrowserUi.close();
	}

	/**
	 * Holds the server session token and revision, owned counts, decks, draft, filters and pending
	 * state shared by all stage instances.
	 */
	private static final class Workspace {
		String token = "";
		long revision;
		final Map<String, Integer> counts = new HashMap<>();
		List<MobPlayerDeck> decks = List.of();
		MobPlayerDeck draft;
		String selectedId = "";
		String query = "";
		final Set<String> mods = CardFilterControl.all(CardFilterControl.mods());
		final Set<String> rarities = CardFilterControl.all(CardFilterControl.rarities());
		boolean waiting;
		String status = "";

		/**
		 * Each reply must carry token, revision, counts, decks, selected and message; Gson returns
		 * null for a missing member, so a missing field throws here.
		 */
		void read(JsonObject bootstrap) {
			token = bootstrap.get("token").getAsString();
			revision = bootstrap.get("revision").getAsLong();
			counts.clear();
			bootstrap.getAsJsonObject("counts").entrySet().forEach(entry -> counts.put(entry.getKey(), entry.getValue().getAsInt()));
			final ArrayList<MobPlayerDeck> values = new ArrayList<>();
			for (final var element : bootstrap.getAsJsonArray("decks"))
				values.add(GameDocument.JSON.fromJson(element, MobPlayerDeck.class));
			decks = List.copyOf(values);
			final String requested = bootstrap.get("selected").getAsString();
			// An empty requested id keeps the current selection; an id not among the decks falls
			// back to the first deck, or an empty string.
			if (!requested.isEmpty())
				selectedId = requested;
			if (decks.stream().noneMatch(deck -> deck.id.equals(selectedId)))
				selectedId = decks.isEmpty() ? "" : decks.get(0).id;
			final String result = bootstrap.get("message").getAsString();
			// Translates the message key into the status line; an empty key clears it.
			status = result.isEmpty() ? "" : MobBattleRenderer.text(result).getString();
			waiting = false;
			// Only a confirmed save drops the draft, so a failed save leaves the composer open
			// with its edits.
			if (result.equals("deck_saved"))
				draft = null;
		}
	}
}
