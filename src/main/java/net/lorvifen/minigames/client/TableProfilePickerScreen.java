/*
 * Shows a picker screen listing table profiles that arrive as JSON batches, with search and an
 * optional game-type filter. The constructor and append collect profiles into one array, and
 * filter rebuilds the visible list, its row layout and the button states from that array. Clicks
 * set the selected id. Edit, apply, cancel and refresh are sent to the server through request,
 * tagged with this screen's token. Replies come back through append, edit and applied, which check
 * or act on that token.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class TableProfilePickerScreen extends ScaledGameScreen {
    private final String token;
    private final String type;
    private final boolean creative;
    /**
     * Every profile received for this token, kept in arrival order; filter only reads it and never
     * removes entries.
     */
    private final JsonArray profiles = new JsonArray();
    private final List<JsonObject> filtered = new ArrayList<>();
    private final MobScrollArea scroll = new MobScrollArea();
    /**
     * The profile id that request sends, or an empty string when nothing is picked; the edit and
     * apply buttons ignore a blank value.
     */
    private String selected;
    private String query = "";
    /**
     * The selected game types for the filter, where an empty set means all types. Outside creative
     * it holds only the table's own type and is used just for the label.
     */
    private final Set<String> gameTypes = new LinkedHashSet<>();
    private DrmEditorUi.ChoiceButton gameTypeChoice;
    private FullLabelRows rows;
    private GameFlyoutUi.LoadLayout layout;
    private DrmEditorUi.SkinButton applyAction;
    private DrmEditorUi.SkinButton editAction;
    private DrmEditorUi.SkinButton cardAction;
    /**
     * Per-id hover start values handed to ControlText; they are cleared whenever the search or
     * type filter changes the list.
     */
    private final Map<String, Long> rowHover = new HashMap<>();

    /**
     * The payload must carry token, type, creative and selected; Gson returns null for an absent
     * key, so a missing field fails here.
     */
    TableProfilePickerScreen(JsonObject o) {
        super(Component.translatable("ui.lorvifen_minigames.table_profile_title"));
        token = o.get("token").getAsString();
        type = o.get("type").getAsString();
        creative = o.get("creative").getAsBoolean();
        selected = o.get("selected").getAsString();
        if (!creative) gameTypes.add(type);
        // The first batch of profiles travels in the same payload, so it is appended through the
        // same token check.
        append(o);
    }
    String token() { return token; }
    void append(JsonObject o) {
        // Batches for another token belong to a different picker session and are dropped.
        if (!token.equals(o.get("token").getAsString())) return;
        for (var e : o.getAsJsonArray("profiles")) profiles.add(e);
        // Before build has run there is no layout, so filtering waits until build calls filter
        // itself.
        if (layout != null) filter();
    }
    /**
     * Shows this screen again, for example as the editor's return callback, and asks the server
     * for the profile list again.
     */
    void refresh() { minecraft.gui.setScreen(this); request("minitable_refresh"); }
    /**
     * Closes the picker only when the apply result names this screen's token.
     */
    void applied(String id) { if (token.equals(id)) minecraft.gui.setScreen(null); }
    /**
     * Opens the editor with the table's type when GameDocument knows it, and otherwise with the
     * document's own type.
     */
    void edit(GameDocument d) { MinigameEditorScreen e = new MinigameEditorScreen(d, this::refresh); e.tableContext(GameDocument.TYPES.contains(type) ? type : d.type, creative); minecraft.gui.setScreen(e); }
    private void request(String op) { JsonObject j = new JsonObject(); j.addProperty("op", op); j.addProperty("token", token); j.addProperty("id", selected); MinigamesClient.send(j); }

    @Override protected void build() {
        layout = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
        gameTypeChoice = addRenderableWidget(new DrmEditorUi.ChoiceButton(layout.extensionX(), layout.extensionY() - 4, gameTypeWidth(), gameTypeLabel(), b -> openGameTypes()));
        // The type filter can only be changed in creative; outside creative the button just shows
        // the fixed type.
        gameTypeChoice.active = creative;
        var search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, layout.listX(), layout.searchY(), resultWidth(), layout.searchHeight(), text("search_json")));
        // Typing replaces the query and re-filters as a change of scope, so a selection hidden by
        // the new text is cleared.
        search.setMaxLength(128); search.setHint(text("search_json")); search.setValue(query); search.setResponder(s -> { query = s; rowHover.clear(); filter(true); });
        int newWidth = font.width(text("new")) + 20;
        int editWidth = font.width(text("table_profile_edit")) + 20;
        // New profiles start from the table type's preset, or from the "monty" preset when the
        // type is not in GameDocument.TYPES.
        button(layout.listX(), layout.footerY(), newWidth, "new", () -> { GameDocument d = GameDocument.preset(GameDocument.TYPES.contains(type) ? type : "monty"); d.id = "new_game"; edit(d); });
        editAction = button(layout.listX() + newWidth + 8, layout.footerY(), editWidth, "table_profile_edit", () -> { if (!selected.isBlank()) request("minitable_open"); });
        cardAction = null;
        // The card authoring button exists only on mob_battle tables or in creative, and sits to
        // the right of the new and edit buttons.
        if (type.equals("mob_battle") || creative) {
            int cardX = layout.listX() + newWidth + editWidth + 16;
            cardAction = button(cardX, layout.footerY(), font.width(text("card_authoring_title")) + 20, "card_authoring_title", MwentCardClient::open);
            cardAction.active = MwentCardClient.canOpen();
        }
        applyAction = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "apply", () -> { if (!selected.isBlank()) request("minitable_apply"); });
        button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        filter();
    }

    private int resultWidth() { return layout.listWidth() - 28; }
    private void filter() { filter(false); }
    private void filter(boolean scopeChanged) {
        // ids removes duplicates among the rows that pass. Because of short-circuit evaluation,
        // only profiles that meet the type tests reach ids.add, so the first matching copy of an
        // id is kept.
        filtered.clear(); String q = query.toLowerCase(Locale.ROOT); HashSet<String> ids = new HashSet<>();
        for (var e : profiles) {
            JsonObject o = e.getAsJsonObject(); String profileType = o.get("type").getAsString(); String id = o.get("id").getAsString();
            // Known type, allowed by table/type filter, first occurrence of the id, and matching the search text
            if (GameDocument.TYPES.contains(profileType) && (creative || type.equals(profileType)) && (!creative || gameTypes.isEmpty() || gameTypes.contains(profileType)) && ids.add(id) && (o.get("title").getAsString() + " " + id + ".json " + profileType + " " + text(profileType).getString()).toLowerCase(Locale.ROOT).contains(q)) filtered.add(o);
        }
        // Each row gets an empty label, 24 units high and 16 narrower than the result column; only
        // tops, heights and total are used from it.
        rows = new FullLabelRows(font, Collections.nCopies(filtered.size(), ""), resultWidth() - 16, 24);
        scroll.layout(new MobBattleControls.Box(layout.listX(), layout.listY(), layout.listWidth(), layout.listHeight()), rows.total);
        // A selection is cleared only when a search or type change hides it. Calls from append
        // keep it even if it is not listed yet.
        if (scopeChanged && !selected.isBlank() && filtered.stream().noneMatch(o -> o.get("id").getAsString().equals(selected))) selected = "";
        updateActions();
    }
    private Component gameTypeLabel() {
        // Selected types are listed in GameDocument.TYPES order, not in the order they were
        // ticked.
        String value = gameTypes.isEmpty() ? text("game_type_filter_all").getString() : String.join(", ", GameDocument.TYPES.stream().filter(gameTypes::contains).map(type -> text(type).getString()).toList());
        return text("game_type_filter").copy().append(": ").append(value);
    }
    /**
     * The label width plus 28 is clamped to between 110 and 300, so a 50-wide label gives 110 and
     * a 290-wide label gives 300.
     */
    private int gameTypeWidth() { return Math.max(110, Math.min(300, font.width(gameTypeLabel()) + 28)); }
    private void openGameTypes() {
        if (!creative) return; ArrayList<EditorChoiceMenu.Option> options = new ArrayList<>();
        options.add(new EditorChoiceMenu.Option("", text("game_type_filter_all").getString())); GameDocument.TYPES.forEach(type -> options.add(new EditorChoiceMenu.Option(type, text(type).getString())));
        // The "All" option, with an empty key, shows as checked exactly when no single type is
        // chosen.
        EditorChoiceMenu.openChecks(this, font, options, logicalWidth, logicalHeight, scale, type -> type.isBlank() ? gameTypes.isEmpty() : gameTypes.contains(type), type -> {
            // Picking "All" empties the set. Picking a type removes it if it is present and adds
            // it otherwise. The button label and width are then rebuilt to match.
            if (type.isBlank()) gameTypes.clear(); else if (!gameTypes.remove(type)) gameTypes.add(type); rowHover.clear(); filter(true); gameTypeChoice.setMessage(gameTypeLabel()); gameTypeChoice.setWidth(gameTypeWidth());
        });
    }
    /**
     * Apply and edit become active only when the selected id is among the visible rows.
     */
    private void updateActions() { boolean valid = filtered.stream().anyMatch(o -> o.get("id").getAsString().equals(selected)); if (applyAction != null) applyAction.active = valid; if (editAction != null) editAction.active = valid; }

    @Override protected void drawFrame(GuiGraphicsExtractor g) { g.fill(0, 0, logicalWidth, logicalHeight, 0xB5090C12); GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height()); }
    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Card availability is checked again every frame, since it can change while the screen is
        // open.
        if (cardAction != null) cardAction.active = MwentCardClient.canOpen();
        g.text(font, getTitle(), layout.titleX(), layout.titleY(), 0xFFE5D3AA, false);
        MobBattleControls.Box b = scroll.box(); int w = resultWidth(); GameRenderer.scissor(g, b.x(), b.y(), b.x() + w, b.y() + b.h());
        // Rows outside the scroll box are skipped. In creative, a right-hand column of at least
        // 100 wide shows the localized type. Hover timing only counts when the pointer is left of
        // that column.
        for (int i = 0; i < filtered.size(); i++) { int y = b.y() + rows.tops.get(i) - scroll.offset(); int h = rows.heights.get(i); if (y + h < b.y() || y > b.y() + b.h()) continue; JsonObject o = filtered.get(i); String id = o.get("id").getAsString(); boolean hovered = scroll.contains(mx, my) && MobBattleRenderer.hit(mx, my, b.x(), y, w, h); String profileType = o.get("type").getAsString(); int typeWidth = creative ? Math.max(100, font.width(text(profileType)) + 16) : 0; GameUiSkin.drawClientListCard(g, b.x(), y, w, h, selected.equals(id), hovered); long start = ControlText.hoverStart(rowHover.getOrDefault(id, 0L), hovered && mx < b.x() + w - typeWidth); rowHover.put(id, start); ControlText.draw(g, font, Component.literal(id + ".json"), b.x() + 8, y, w - 16 - typeWidth, h, selected.equals(id) ? 0xFFFFDC87 : 0xFFDFE9F2, false, start); if (creative) ControlText.draw(g, font, text(profileType), b.x() + w - typeWidth, y, typeWidth - 8, h, 0xFF98A7B0, false, 0L); }
        GameRenderer.endScissor(g); scroll.draw(g);
    }
    /**
     * Left clicks go to the scrollbar first. Only the result column, which is 28 narrower than the
     * list, selects a row; a negative row index from rows.at means empty space.
     */
    @Override protected boolean clickLogical(double x, double y, int button) { if (button == 0) { if (scroll.click(x, y)) return true; if (scroll.contains(x, y) && x < scroll.box().x() + resultWidth()) { int row = rows.at(y - scroll.box().y() + scroll.offset()); if (row >= 0) { selected = filtered.get(row).get("id").getAsString(); updateActions(); return true; } } } return super.clickLogical(x, y, button); }
    @Override protected boolean scrollLogical(double x, double y, double dx, double dy) { return scroll.wheel(x, y, dy) || super.scrollLogical(x, y, dx, dy); }
    @Override protected boolean dragLogical(double x, double y, int button, double dx, double dy) { return scroll.drag(y) || super.dragLogical(x, y, button, dx, dy); }
    @Override protected boolean releaseLogical(double x, double y, int button) { return scroll.release() || super.releaseLogical(x, y, button); }
    /**
     * Tells the server this picker session is cancelled before closing. A close through applied
     * sends no cancel.
     */
    @Override public void onClose() { request("minitable_cancel"); minecraft.gui.setScreen(null); }
}
