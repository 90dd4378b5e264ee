/*
 * Provides a client screen for editing one card pack: its name, its skin, how it opens, and the
 * mob cards it contains with a count for each. Edits go straight into the `pack` field. Text from
 * the quantity boxes is also kept in `quantities` until `syncDraft` checks it and copies it in.
 * Saving, loading and giving go through JSON packets sent with `MinigamesClient`. Replies come
 * back through `receive`. While a load or save-as overlay is open, `modal()` sends all input to
 * the overlay's widgets and its file list, and the widgets behind it are greyed out.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.item.CardPackNames;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.runtime.CardPackStore;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.sdl.SDLScancode;

final class CardPackEditorScreen extends ScaledGameScreen {
	/**
	 * The pack being edited; the reset, new and load actions replace it with a new instance.
	 */
	private CardPack pack;
	/**
	 * Checked once, on the first build: "create_new" starts an empty pack and "load_existing"
	 * opens the load overlay; any other value keeps the default pack.
	 */
	private final String source;
	private boolean opened;
	private String query = "", status = "", overlay = "";
	/**
	 * Ids of cards whose checkbox is ticked; the delete action removes them.
	 */
	private final Set<String> selected = new HashSet<>();
	/**
	 * Raw quantity text per card id, which may be empty or out of range; `syncDraft` validates it
	 * before it is trusted.
	 */
	private final Map<String, String> quantities = new HashMap<>();
	private final MobScrollArea scroll = new MobScrollArea();
	private final List<AbstractWidget> rows = new ArrayList<>();
	/**
	 * The unscrolled y of each quantity box, keyed by widget identity, so `positionRows` can
	 * subtract the current scroll offset.
	 */
	private final Map<AbstractWidget, Integer> rowY = new IdentityHashMap<>();
	private EditBox name, search;

	CardPackEditorScreen(String source) {
		super(Component.translatable("editor.lorvifen_minigames.card_packs"));
		pack = defaultPack(1);
		this.source = source;
	}

	private static CardPack defaultPack(int skin) {
		try { return CardPackStore.defaults(skin); } catch (IOException ex) { throw new IllegalStateException(ex); }
	}
	/**
	 * Hover regions are cleared as well, so each rebuild does not add a second copy of every
	 * tooltip region.
	 */
	private void rebuild() { clearWidgets(); hover.clearRegions(); rows.clear(); rowY.clear(); build(); }
	/**
	 * Copies typed name text into the pack before the widgets are recreated, so a re-init keeps
	 * the edit.
	 */
	@Override protected void beforeReinit() { if (name != null) syncName(); }

	@Override protected void build() {
		rows.clear(); rowY.clear();
		// The navigation callback picks the BACK icon only for the button at x 16 and FORWARD for
		// the others; `syncDraft` is passed as the check run before leaving.
		DrmEditorUi.addNavigation(this, (x, y, w, label, action) -> toolbar(x, Component.literal(label), action,
				x == 16 ? GameUiSkin.ToolbarIcon.BACK : GameUiSkin.ToolbarIcon.FORWARD), this::syncDraft);
		// This is usable only when the lorvifen_rpg_maker mod is loaded.
		toolbar(68, text("editors"), b -> { if (syncDraft()) EditorIntegration.editors(); }, GameUiSkin.ToolbarIcon.EDITORS).active =
				Minigames.loaded.test("lorvifen_rpg_maker");
		// A new pack id is "pack_" plus the first 8 characters of a random UUID; selection,
		// quantities, preview and scroll are cleared so nothing refers to the old pack.
		toolbar(94, text("new"), b -> { syncName(); pack = CardPack.empty("pack_" + UUID.randomUUID().toString().substring(0, 8)); selected.clear(); quantities.clear(); preview = ""; scroll.reset(); rebuild(); }, GameUiSkin.ToolbarIcon.CREATE_NEW);
		toolbar(120, text("load"), b -> { if (syncDraft()) load(); }, GameUiSkin.ToolbarIcon.LOAD);
		toolbar(146, text("save"), b -> { if (sync()) send("packs_save"); }, GameUiSkin.ToolbarIcon.SAVE);
		toolbar(172, text("save_as"), b -> { if (sync()) saveAs(); }, GameUiSkin.ToolbarIcon.SAVE_AS);
		// Reset loads the defaults for the current skin but keeps the current id, so a later save
		// still targets the same pack.
		toolbar(198, text("reset"), b -> { String id = pack.id; pack = defaultPack(pack.skin); pack.id = id; quantities.clear(); selected.clear(); scroll.reset(); rebuild(); }, GameUiSkin.ToolbarIcon.RESET);
		action(228, 16, text("pack_give"), () -> { if (sync()) { JsonObject j = new JsonObject(); j.addProperty("op", "packs_give"); j.addProperty("id", pack.id); MinigamesClient.send(j); } });

		name = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, 100, 64, 260, 18, text("pack_name")));
		// The responder is attached after `setValue`, so filling the box with the pack's name does
		// not trigger a sync.
		name.setMaxLength(160); name.setValue(CardPackNames.text(pack.name).getString()); name.setResponder(value -> syncName());
		for (int i = 1; i <= 8; i++) {
			// Copies the loop index into a local variable so each button's lambda keeps its own
			// skin number; button i is placed at 390 + (i-1)*34, so skin 3 sits at x 458.
			int skin = i;
			addRenderableWidget(new Button(390 + (i - 1) * 34, 59, 30, 30, Component.translatable("ui.lorvifen_minigames.pack_skin", i), button -> { syncName(); pack.skin = skin; }, Button.DEFAULT_NARRATION) {
				@Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partialTick) {
					GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, pack.skin == skin, isHoveredOrFocused());
					GameRenderer.item(g, "lorvifen_minigames:pack_" + skin, getX() + 5, getY() + 5, 20);
				}
			});
		}

		search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, 24, 102, 260, 18, text("pack_search")));
		// Typing in the search box resets the scroll and rebuilds only the rows, so the toolbar
		// and the other fields keep their widgets and focus.
		search.setMaxLength(96); search.setHint(text("pack_search")); search.setValue(query); search.setResponder(value -> { query = value; scroll.reset(); buildRows(); });
		int x = 294;
		x += action(x, 101, text("add"), this::addCard).getWidth() + 8;
		// Deleting also drops any pending quantity text for those cards, so `syncDraft` cannot
		// write it back.
		action(x, 101, text("delete"), () -> { selected.forEach(id -> { pack.cards.remove(id); quantities.remove(id); }); selected.clear(); buildRows(); });
		x = 24;
		x += choice(x, Component.translatable("ui.lorvifen_minigames.pack_mode_caption", text("pack_mode_" + pack.opening)), pack.opening, List.of("choice", "fixed"), value -> pack.opening = value, value -> text("pack_mode_" + value)).getWidth() + 10;
		// The number of automatic cards can be chosen from 1 to 10; each value is stored as text
		// in the menu and parsed back when chosen.
		x += choice(x, Component.translatable("ui.lorvifen_minigames.pack_auto_caption", pack.automatic), "" + pack.automatic, IntStream.rangeClosed(1, 10).mapToObj(String::valueOf).toList(), value -> pack.automatic = Integer.parseInt(value), value -> Component.literal(value)).getWidth() + 10;
		choice(x, Component.translatable("ui.lorvifen_minigames.pack_options_caption", pack.choices), "" + pack.choices, List.of("2", "3"), value -> pack.choices = Integer.parseInt(value), value -> Component.literal(value));
		buildRows();
		// `opened` makes the source action run only once; it also stops the `rebuild` inside this
		// block from calling `build` recursively forever.
		if (!opened) {
			opened = true;
			if (source.equals("create_new")) { pack = CardPack.empty("pack_" + UUID.randomUUID().toString().substring(0, 8)); rebuild(); }
			else if (source.equals("load_existing")) load();
		}
		// Rebuilding (for example after a resize) reconstructs the overlay's widgets and greys out
		// the freshly created background widgets again.
		if (!overlay.isBlank()) buildModal();
	}
	/**
	 * Adds a caption button at y 132 that opens a choice menu only after the draft passes
	 * `syncDraft`; picking a value calls the setter and then rebuilds, so the caption shows the
	 * new value.
	 */
	private Button choice(int x, Component label, String current, List<String> values, Consumer<String> setter, Function<String, Component> text) {
		DrmEditorUi.ChoiceButton button = addRenderableWidget(new DrmEditorUi.ChoiceButton(x, 132, font.width(label) + 28, label,
				source -> { if (syncDraft()) { EditorChoiceMenu.remember(this, source); EditorChoiceMenu.open(this, font, values.stream().map(value -> new EditorChoiceMenu.Option(value, text.apply(value).getString())).toList(), current, logicalWidth, logicalHeight, scale, value -> { setter.accept(value); rebuild(); }); } }));
		hover.addRegion(x, 132, button.getWidth(), 20, label::getString, () -> text("pack_opening_help").getString());
		return button;
	}
	private Button toolbar(int x, Component label, Button.OnPress press, GameUiSkin.ToolbarIcon icon) {
		Button button = addRenderableWidget(new DrmEditorUi.SkinButton(x, 16, 20, label, press, icon));
		hover.addRegion(x, 16, 20, 20, label::getString, () -> "");
		return button;
	}
	private Button action(int x, int y, Component label, Runnable action) {
		return addRenderableWidget(new PackButton(x, y, Math.max(58, font.width(label) + 16), label,
				ignored -> action.run()));
	}
	/**
	 * Writes the box text only when it differs from the pack's displayed name, so an untouched box
	 * leaves `pack.name` exactly as stored.
	 */
	private void syncName() { if (name != null && !name.getValue().equals(CardPackNames.text(pack.name).getString())) pack.name = name.getValue(); }
	/**
	 * Copies every pending quantity for cards still in the pack and rejects text that is empty,
	 * not a number, or outside 1..64. Full validation runs only when the pack has cards, so an
	 * empty draft still passes here; every failure sets the invalid status and returns false.
	 */
	private boolean syncDraft() {
		syncName();
		try {
			for (var entry : quantities.entrySet()) if (pack.cards.containsKey(entry.getKey())) {
				int value = Integer.parseInt(entry.getValue());
				if (value < 1 || value > 64) throw new IllegalArgumentException();
				pack.cards.put(entry.getKey(), value);
			}
			if (!pack.cards.isEmpty()) pack.validate();
			return true;
		} catch (RuntimeException ex) { status = text("pack_invalid").getString(); return false; }
	}
	/**
	 * Stricter than `syncDraft`: it always calls `validate`, even on an empty pack, and save,
	 * save-as and give all go through it.
	 */
	private boolean sync() {
		if (!syncDraft()) return false;
		try { pack.validate(); return true; }
		catch (RuntimeException ex) { status = text("pack_invalid").getString(); return false; }
	}
	private void send(String op) { JsonObject j = new JsonObject(); j.addProperty("op", op); j.add("pack", CardPack.JSON.toJsonTree(pack)); MinigamesClient.send(j); }
	/**
	 * An empty query matches every card; the query is lower-cased, but the id is compared as it
	 * stands, while the display name is lower-cased too.
	 */
	private List<String> entries() { String q = query.toLowerCase(java.util.Locale.ROOT); return pack.cards.keySet().stream().filter(id -> id.contains(q) || itemName(id).getString().toLowerCase(java.util.Locale.ROOT).contains(q)).toList(); }
	/**
	 * An id that cannot be parsed is shown as plain text instead of an item name.
	 */
	private Component itemName(String id) { Identifier key = Identifier.tryParse(id); return key == null ? Component.literal(id) : new ItemStack(BuiltInRegistries.ITEM.getValue(key)).getHoverName(); }
	/**
	 * The scroll content height is 36 pixels per filtered card, inside a list box that starts at y
	 * 184 and is 228 pixels shorter than the screen.
	 */
	private void geometry() { scroll.layout(new MobBattleControls.Box(24, 184, 528, logicalHeight - 228), entries().size() * 36); }
	/**
	 * Quantity boxes are added with `addWidget` rather than as renderables, so `drawBody` draws
	 * them itself inside the list scissor. The filter accepts at most two digits. A value from 1
	 * to 64 updates the pack at once; anything else, such as "0" or "", waits in `quantities`
	 * until `syncDraft` rejects it.
	 */
	private void buildRows() { for (AbstractWidget widget : rows) removeWidget(widget); rows.clear(); rowY.clear(); geometry(); var list = entries(); for (int i = 0; i < list.size(); i++) { String id = list.get(i); int y = 184 + i * 36; EditBox box = addWidget(new DrmEditorUi.SkinEditBox(font, 438, y + 8, 48, 18, text("pack_quantity"))); box.setMaxLength(2); box.setFilter(value -> value.matches("[0-9]{0,2}")); box.setValue(quantities.getOrDefault(id, "" + pack.cards.get(id))); box.setResponder(value -> { quantities.put(id, value); try { int q = Integer.parseInt(value); if (q >= 1 && q <= 64) pack.cards.put(id, q); } catch (NumberFormatException ignored) {} }); rows.add(box); rowY.put(box, y + 8); }
		// keep the preview on a card that is still in the pack
		if (!pack.cards.containsKey(preview)) preview = pack.cards.keySet().stream().findFirst().orElse(""); positionRows(); }
	/**
	 * A box stays visible while any part of it overlaps the list area, from 184 down to 184 plus
	 * the box height.
	 */
	private void positionRows() { for (AbstractWidget widget : rows) { widget.setY(rowY.get(widget) - scroll.offset()); widget.visible = widget.getY() + widget.getHeight() > 184 && widget.getY() < 184 + scroll.box().h(); } }
	/**
	 * Only items that are `MobCardItem` are accepted. `putIfAbsent` keeps the existing count when
	 * a card is picked twice, and the query is cleared so the new card's row is in the list.
	 */
	private void addCard() { syncName(); GameItemPicker.open(this, "lorvifen_minigames:card_0", selected -> { Identifier id = Identifier.tryParse(selected); if (id != null && BuiltInRegistries.ITEM.getValue(id) instanceof MobCardItem) { pack.cards.putIfAbsent(selected, 1); preview = selected; query = ""; rebuild(); } else status = text("pack_cards_only").getString(); }); }

	@Override protected boolean modal() { return !overlay.isBlank(); }
	/**
	 * Resets the file list state before asking for the pack list; `receive` fills `files` when the
	 * reply arrives.
	 */
	private void load() { overlay = "load"; fileQuery = ""; fileSelected = ""; fileScroll.reset(); buildModal(); MinigamesClient.request("packs_list"); }
	private void saveAs() { overlay = "save_as"; buildModal(); }
	/**
	 * The rebuild recreates the background widgets, which makes them active again after
	 * `buildModal` greyed them out.
	 */
	private void cancel() { overlay = ""; modalWidgets.clear(); rebuild(); }
	/**
	 * Every current child is deactivated before the overlay's own widgets are built, so the greyed
	 * `PackButton`s behind it cannot be pressed.
	 */
	private void buildModal() { modalWidgets.clear(); for (var child : children()) if (child instanceof AbstractWidget widget) widget.active = false;
		if (overlay.equals("load")) { var l = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
			fileSearch = new DrmEditorUi.SkinEditBox(font, l.searchX(), l.searchY(), l.searchWidth(), l.searchHeight(), text("pack_file_search")); fileSearch.setMaxLength(96); fileSearch.setHint(text("pack_file_search")); fileSearch.setValue(fileQuery); fileSearch.setResponder(value -> { fileQuery = value; fileScroll.reset(); }); modalWidgets.add(fileSearch);
			// Records the requested id in `pending` so that `receive` accepts only the matching
			// document.
			modalWidgets.add(new PackButton(l.primaryX(), l.footerY(), l.primaryWidth(), text("load"), b -> { if (!fileSelected.isBlank()) { pending = fileSelected; JsonObject j = new JsonObject(); j.addProperty("op", "packs_load"); j.addProperty("id", pending); MinigamesClient.send(j); } })); modalWidgets.add(new PackButton(l.cancelX(), l.footerY(), l.cancelWidth(), text("cancel"), b -> cancel())); }
		else { var l = GameFlyoutUi.jsonSaveAsLayout(logicalWidth, logicalHeight);
			fileName = new DrmEditorUi.SkinEditBox(font, l.nameX(), l.nameY(), l.nameWidth(), 18, text("pack_file_name")); fileName.setMaxLength(64); fileName.setValue(pack.id); modalWidgets.add(fileName);
			// The file name must pass `CardPack.requireId` before it becomes the pack id and a
			// save is sent; if it fails, the overlay stays open with a status message.
			modalWidgets.add(new PackButton(l.primaryX(), l.footerY(), l.primaryWidth(), text("save"), b -> { try { CardPack.requireId(fileName.getValue()); pack.id = fileName.getValue(); send("packs_save"); cancel(); } catch (RuntimeException ex) { status = text("pack_filename").getString(); } })); modalWidgets.add(new PackButton(l.cancelX(), l.footerY(), l.cancelWidth(), text("cancel"), b -> cancel())); } }
	private List<String> fileEntries() { String q = fileQuery.toLowerCase(java.util.Locale.ROOT); return files.keySet().stream().filter(id -> id.contains(q) || CardPackNames.text(files.get(id)).getString().toLowerCase(java.util.Locale.ROOT).contains(q)).toList(); }
	private void fileGeometry() { var l = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight); fileScroll.layout(new MobBattleControls.Box(l.listX(), l.listY(), l.listWidth(), l.listHeight()), fileEntries().size() * 26); }
	/**
	 * A document whose id is not `pending` is ignored. Setting `name` to null keeps any `syncName`
	 * call before the rebuild from copying the old pack's box text into the loaded pack; `cancel`
	 * then rebuilds the screen around the new pack.
	 */
	void receive(JsonObject packet) { switch (packet.get("op").getAsString()) { case "packs_list" -> { files.clear(); packet.getAsJsonObject("names").entrySet().forEach(e -> files.put(e.getKey(), e.getValue().getAsString())); } case "packs_document" -> { CardPack loaded = CardPack.read(packet.get("pack").toString()); if (!loaded.id.equals(pending)) return; pack = loaded; name = null; quantities.clear(); selected.clear(); preview = ""; scroll.reset(); cancel(); } case "packs_notice" -> status = Component.translatable("ui.lorvifen_minigames." + packet.get("key").getAsString(), packet.get("detail").getAsString()).getString(); default -> {} } }

	/**
	 * In "choice" mode the columns read as pool and weight, otherwise as contents and quantity.
	 * The visible rows run from offset/36 up to a rounded-up end: with offset 50 and height 200,
	 * rows 1 to 6 are drawn. The scissor leaves out the 32 pixel scrollbar strip, and a blank
	 * preview selects air, which leaves the card panel empty.
	 */
	@Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float partialTick) { GameUiSkin.drawClientInnerPanel(g, 12, 50, logicalWidth - 24, logicalHeight - 62, 0xff151c23, 0xff3f4b57); SkinLabelUi.draw(g, font, text("pack_name"), 24, 69, 70, 0xffd6dfe7, false); SkinLabelUi.draw(g, font, text(pack.opening.equals("choice") ? "pack_pool" : "pack_contents"), 24, 166, 390, 0xffd6dfe7, false); SkinLabelUi.draw(g, font, text(pack.opening.equals("choice") ? "pack_weight" : "pack_quantity"), 428, 166, 72, 0xffd6dfe7, false); geometry(); positionRows(); MobBattleControls.Box box = scroll.box(); var list = entries(); GameRenderer.scissor(g, box.x(), box.y(), box.x() + box.w() - 32, box.y() + box.h()); int first = scroll.offset() / 36, last = Math.min(list.size(), (scroll.offset() + box.h() + 35) / 36); for (int i = first; i < last; i++) { String id = list.get(i); int y = 184 + i * 36 - scroll.offset(); if (id.equals(preview) || mx >= 24 && mx < 516 && my >= y && my < y + 34) g.fill(24, y, 516, y + 34, id.equals(preview) ? 0x554f6c79 : 0x223f5260); g.fill(24, y + 35, 516, y + 36, 0xff53616b); checkbox(g, 30, y + 10, selected.contains(id)); GameRenderer.item(g, id, 54, y + 4, 26); SkinLabelUi.drawControl(g, font, itemName(id), 86, y, 330, 34, 2, false, 0xffe1e7ed, false); } for (AbstractWidget widget : rows) if (widget.visible) widget.extractRenderState(g, mx, my, partialTick); GameRenderer.endScissor(g); scroll.draw(g); g.fill(24, 180, 516, 181, 0xff53616b); g.fill(568, 100, 569, logicalHeight - 44, 0xff53616b); Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(preview.isBlank() ? "minecraft:air" : preview)); cardPreview.select(item instanceof MobCardItem card ? card : null); cardPreview.draw(g, 584, 108, logicalWidth - 608, logicalHeight - 152); SkinLabelUi.draw(g, font, Component.literal(status), 24, logicalHeight - 30, logicalWidth - 48, 0xfff0d49a, false); }
	/**
	 * `files` is a `TreeMap`, so the load list is sorted by pack id; `pending` holds the id of the
	 * last load request.
	 */
	private final MobScrollArea fileScroll = new MobScrollArea(); private final List<AbstractWidget> modalWidgets = new ArrayList<>(); private final Map<String,String> files = new TreeMap<>(); private String fileQuery = "", fileSelected = "", pending = ""; private EditBox fileSearch, fileName; private final MobCardPreviewPanel cardPreview = new MobCardPreviewPanel();
	/**
	 * The file rows use the same rounded-up visible range as the card list, with 26 pixel rows;
	 * the overlay widgets are drawn last, on top of the panel.
	 */
	@Override protected void drawOverlay(GuiGraphicsExtractor g, int mx, int my, float partialTick) { if (!modal()) return; GameFlyoutUi.begin(g, logicalWidth, logicalHeight); try { if (overlay.equals("load")) { var l = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight); GameFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height()); SkinLabelUi.draw(g, font, text("pack_load"), l.titleX(), l.titleY(), l.width() - 32, 0xffe4eaf4, false); SkinLabelUi.draw(g, font, Component.literal("config/lorvifen_minigames/card_packs"), l.extensionX(), l.extensionY() + 5, l.extensionWidth(), 0xff8d9eac, false); fileGeometry(); var list = fileEntries(); GameRenderer.scissor(g, l.listX(), l.listY(), l.listX() + l.listWidth() - 32, l.listY() + l.listHeight()); for (int i = fileScroll.offset() / 26; i < Math.min(list.size(), (fileScroll.offset() + l.listHeight() + 25) / 26); i++) { String id = list.get(i); int row = l.listY() + i * 26 - fileScroll.offset(); GameUiSkin.drawClientListCard(g, l.listX(), row, l.listWidth() - 32, 24, id.equals(fileSelected), mx >= l.listX() && mx < l.listX() + l.listWidth() - 32 && my >= row && my < row + 24); SkinLabelUi.drawControl(g, font, CardPackNames.text(files.get(id)), l.listX() + 6, row, l.listWidth() - 46, 24, 2, false, 0xffe4eaf4, false); } GameRenderer.endScissor(g); fileScroll.draw(g); } else { var l = GameFlyoutUi.jsonSaveAsLayout(logicalWidth, logicalHeight); GameFlyoutUi.drawPanel(g, l.x(), l.y(), l.width(), l.height()); SkinLabelUi.draw(g, font, text("save_as"), l.titleX(), l.titleY(), l.width() - 36, 0xffe4eaf4, false); SkinLabelUi.draw(g, font, text("pack_file_name"), l.nameLabelX(), l.nameLabelY(), 88, 0xffd6dfe7, false); SkinLabelUi.draw(g, font, text("pack_filename"), l.x() + 18, l.y() + 102, l.width() - 36, 0xff9eadba, false); } for (AbstractWidget widget : modalWidgets) widget.extractRenderState(g, mx, my, partialTick); } finally { GameFlyoutUi.end(g); } }
	/**
	 * While modal, every click is consumed: the overlay's edit boxes take focus only when clicked,
	 * and a click on the file list selects the row at (y - listY + offset)/26. Otherwise the card
	 * preview and the scrollbar get the left button first; with y 260 and offset 40, the row index
	 * is (260-184+40)/36 = 3.
	 */
	@Override protected boolean clickLogical(double x, double y, int b) { if (modal()) { for (AbstractWidget widget : modalWidgets) { if (widget instanceof EditBox box) box.setFocused(box.isMouseOver(x, y)); if (PortInputs.click(widget, x, y, b)) return true; } if (overlay.equals("load")) { fileGeometry(); if (b == 0 && fileScroll.click(x, y)) return true; if (fileScroll.contains(x, y) && x < fileScroll.box().x() + fileScroll.box().w() - 32) { int i = ((int)y - fileScroll.box().y() + fileScroll.offset()) / 26; var list = fileEntries(); if (i >= 0 && i < list.size()) fileSelected = list.get(i); } } return true; } geometry(); if (b == 0 && (cardPreview.click(x, y) || scroll.click(x, y))) return true; if (scroll.contains(x, y) && x < scroll.box().x() + scroll.box().w() - 32) { for (AbstractWidget widget : rows) if (widget.visible && PortInputs.click(widget, x, y, b)) { for (AbstractWidget other : rows) if (other != widget) other.setFocused(false); name.setFocused(false); search.setFocused(false); setFocused(widget); return true; } int i = ((int) y - 184 + scroll.offset()) / 36; var list = entries(); if (i >= 0 && i < list.size()) { String id = list.get(i);
		// the checkbox column toggles selection, the rest of the row picks the preview
		if (x < 48) { if (!selected.add(id)) selected.remove(id); } else preview = id; } return true; } for (var child : children()) if (child instanceof AbstractWidget widget && !rows.contains(widget) && PortInputs.click(widget, x, y, b)) { setFocused(widget); if (b == 0) setDragging(true); return true; } return false; }
	private String preview = "";
	/**
	 * The card preview panel gets the wheel before the card list; while modal, wheel events go
	 * only to the file list.
	 */
	@Override protected boolean scrollLogical(double x, double y, double h, double v) { if (modal()) { if (overlay.equals("load")) { fileGeometry(); fileScroll.wheel(x, y, v); } return true; } if (cardPreview.wheel(x, y, v)) return true; geometry(); if (scroll.wheel(x, y, v)) { positionRows(); return true; } return super.scrollLogical(x, y, h, v); }
	@Override protected boolean dragLogical(double x, double y, int b, double dx, double dy) { if (modal()) { fileScroll.drag(y); return true; } if (cardPreview.drag(y)) return true; if (scroll.drag(y)) { positionRows(); return true; } return super.dragLogical(x, y, b, dx, dy); }
	/**
	 * Both release calls always run before the `||`, so neither the preview nor the scroll area is
	 * left in a dragging state.
	 */
	@Override protected boolean releaseLogical(double x, double y, int b) { if (modal()) { fileScroll.release(); return true; } boolean modelReleased = cardPreview.release(); return scroll.release() || modelReleased || super.releaseLogical(x, y, b); }
	/**
	 * While modal, no key reaches the base screen, even if no overlay widget handles it.
	 */
	@Override public boolean keyPressed(int key, int scan, int modifiers) { if (modal()) { if (key == SDLScancode.SDL_SCANCODE_ESCAPE) { cancel(); return true; } for (AbstractWidget widget : modalWidgets) if (widget.keyPressed(new KeyEvent(key, scan, modifiers))) return true; return true; } return super.keyPressed(key, scan, modifiers); }
	@Override public boolean charTyped(char value, int modifiers) { if (modal()) { for (AbstractWidget widget : modalWidgets) if (widget.charTyped(new CharacterEvent(value))) return true; return true; } return super.charTyped(value, modifiers); }

	/**
	 * Closing keeps the typed name in the pack but sends nothing to the server.
	 */
	@Override public void onClose() { syncName(); minecraft.gui.setScreen(null); }

	private static void checkbox(GuiGraphicsExtractor g, int x, int y, boolean selected) {
		// The plain outline and tick are drawn only when the skin helper returns false.
		if (GameUiSkin.drawClientCheckbox(g, x, y, 16, 16, selected)) return;
		g.outline(x, y, 16, 16, 0xff8d9eac);if(selected){g.fill(x+3,y+7,x+6,y+10,0xffe4eaf4);g.fill(x+6,y+5,x+12,y+8,0xffe4eaf4);}
	}

	/**
	 * A 20 pixel tall button drawn with the skin's control style; its label turns grey while it is
	 * inactive, for example behind an open overlay.
	 */
	private static final class PackButton extends PortButton {
		PackButton(int x, int y, int width, Component label, Button.OnPress press) {
			super(x, y, width, 20, label, press, DEFAULT_NARRATION);
		}

		@Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			GameUiSkin.drawClientControl(g, getX(), getY(), width, height, active, isHoveredOrFocused());
			SkinLabelUi.drawControl(g, Minecraft.getInstance().font, getMessage(), getX(), getY(), width, height, 6, true, active ? 0xffe4eaf4 : 0xff7d8492, false);
		}
	}
}
