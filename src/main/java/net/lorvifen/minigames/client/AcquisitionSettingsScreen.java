/*
 * Edits the acquisition settings draft held in AcquisitionConfigClient.draft by writing every
 * widget change straight into its JsonObject and JsonArray nodes, and rebuilds the whole widget
 * tree whenever the data or the view state changes. rebuild saves the focused field, clears
 * widgets and hover regions, and calls build, which lays out the three panels, the toolbar, the
 * category buttons, the record list, the middle form and the right-hand detail lists, and then
 * restores focus. Form rows and detail lists are placed in EditorFormViewport regions; nested list
 * sections record their parent region so positionForm can shift and clip them together before each
 * render, click, wheel or drag. Shared state such as the checked marks, the per-list scroll areas
 * and the focus bindings uses string keys that stay stable across rebuilds, and tick rebuilds
 * whenever AcquisitionConfigClient.generation moves past the value captured by the last build.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.lorvifen.minigames.acquisition.AcquisitionConfig;
import net.lorvifen.minigames.item.CardPackNames;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.MobFactions;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Holds only view state; all rule data lives in the shared draft, so closing the screen loses
 * nothing that apply or save has already written.
 */
public final class AcquisitionSettingsScreen extends ScaledGameScreen {
    private final Screen parent;
    /**
     * One of general, trades, loot or pools; records, buildDetails and the add and delete paths
     * all branch on it.
     */
    private String category = "general";
    /**
     * Key of the shown record within the current category, or empty; buildRecords moves it to the
     * first record whenever the key is no longer present.
     */
    private String selected = "";
    /**
     * Kept outside the widget because the search box is recreated on each rebuild and is seeded
     * from this value.
     */
    private String query = "";
    private final MobScrollArea formScroll = new MobScrollArea();
    private final MobScrollArea listScroll = new MobScrollArea();
    private final MobScrollArea detailScroll = new MobScrollArea();
    private final AcquisitionPanels panels = new AcquisitionPanels();
    /**
     * Maps each nested list region to the region that was current when beginList created it, so
     * endList can return to that region and positionForm can use the parent's scroll offset and
     * clip.
     */
    private final Map<EditorFormViewport, EditorFormViewport> regionParents =
            new IdentityHashMap<>();
    /**
     * Gives each rebuilt edit box a stable id such as field:trades:<rule>:level, weight:cards:<id>
     * or entry:<mark>, which is what lets focus, cursor and selection anchor carry over to the new
     * widget with the same id.
     */
    private final Map<EditBox, String> bindings = new IdentityHashMap<>();
    private EditorFormViewport detailRegion;
    private String detailTab = "";
    /**
     * Top of the detail viewport, pushed down by each wrapped row of tab buttons; detailClip reads
     * it, so buildDetails must set it before creating the detail region.
     */
    private int detailTop = 96;
    /**
     * Left edge of the title text, recomputed in build so the title starts 16 pixels past the
     * cancel button.
     */
    private int titleX = 420;
    private Focus retainedFocus;
    /**
     * Keyed by category, record and list key, so each detail list of each record keeps its own
     * scroll offset across rebuilds.
     */
    private final Map<String, MobScrollArea> sectionScrolls = new HashMap<>();
    private final List<EditorFormViewport> sections = new ArrayList<>();
    /**
     * Records which viewport each scrolled widget belongs to; clickLogical uses it to ignore
     * clicks on widgets that lie outside their viewport's visible clip.
     */
    private final Map<AbstractWidget, EditorFormViewport> formWidgets = new IdentityHashMap<>();
    private EditorFormViewport formRegion;
    /**
     * Target of row, form and the draw callbacks; buildDetails, beginList and endList switch it,
     * so helpers must run in the order build calls them.
     */
    private EditorFormViewport currentRegion;
    /**
     * Selection marks: record:<id> for the left-hand rule list and <tab>:<entry id> for detail
     * lists, so marks from different lists can share one set and be filtered by prefix.
     */
    private final Set<String> checked = new HashSet<>();
    /**
     * Keyed by array identity so the same draft array keeps its synthetic per-entry ids across
     * rebuilds, letting marks follow entries by position.
     */
    private final IdentityHashMap<JsonArray, List<String>> identities = new IdentityHashMap<>();
    /**
     * Layout cursor advanced by every row helper; it is reset to 64 for the form and to detailTop
     * for the details.
     */
    private int y;
    /**
     * Generation seen by the last build; starting at -1 means the first tick compares against a
     * value no build has recorded yet.
     */
    private int seen = -1;
    /**
     * True only while build runs, which turns rebuild into a no-op so callbacks fired during
     * construction cannot start a nested build.
     */
    private boolean building;

    public AcquisitionSettingsScreen(Screen parent) {
        super(Component.translatable("ui.lorvifen_minigames.acq_title"));
        this.parent = parent;
    }

    /**
     * Opens directly on a category and rule; an unknown section keeps the default general
     * category, and a null rule becomes the empty selection, which buildRecords then replaces with
     * the first record.
     */
    AcquisitionSettingsScreen(Screen parent, String section, String rule) {
        this(parent);
        if (java.util.List.of("general", "trades", "loot", "pools").contains(section)) {
            category = section;
        }
        selected = rule == null ? "" : rule;
    }

    /**
     * The form column starts 8 pixels into the middle panel; fw is 48 narrower than the panel and
     * formClip adds 32 back, so the form viewport ends 8 pixels short of the panel's right edge.
     */
    private int fx() {
        return panels.middle().x() + 8;
    }

    private int fw() {
        return panels.middle().w() - 48;
    }

    /**
     * The right-hand detail column uses the same 8 pixel inset and 48 pixel width reduction as the
     * form column.
     */
    private int rx() {
        return panels.right().x() + 8;
    }

    private int rw() {
        return panels.right().w() - 48;
    }

    /**
     * The left column's controls span the left panel minus 8 pixels, starting at x 16.
     */
    private int sideWidth() {
        return panels.left().w() - 8;
    }

    /**
     * Reserves 32 pixels at the bottom for the status line, which drawBody paints at logicalHeight
     * minus 22.
     */
    private int bottom() {
        return logicalHeight - 32;
    }

    /**
     * Only skin edit boxes registered in bindings can be remembered; any other focused widget
     * loses focus across a rebuild.
     */
    private void rememberFocus() {
        if (getFocused() instanceof DrmEditorUi.SkinEditBox field && bindings.containsKey(field)) {
            retainedFocus = new Focus(
                    bindings.get(field), field.getCursorPosition(), field.selectionAnchor()
            );
        }
    }

    /**
     * Finds the new widget carrying the saved id; if that field no longer exists, for example
     * because its entry was deleted, nothing gets focus, and the saved focus is cleared either
     * way.
     */
    private void restoreFocus() {
        if (retainedFocus == null) {
            return;
        }
        for (var entry : bindings.entrySet()) {
            if (!entry.getValue().equals(retainedFocus.id())) {
                continue;
            }
            EditBox field = entry.getKey();
            setFocused(field);
            field.setFocused(true);
            field.setCursorPosition(retainedFocus.cursor());
            field.setHighlightPos(retainedFocus.anchor());
            break;
        }
        retainedFocus = null;
    }

    /**
     * Saves focus before the base class reinitialises, so its later build call ends in
     * restoreFocus just as rebuild does.
     */
    @Override
    protected void beforeReinit() {
        rememberFocus();
    }

    /**
     * Saves focus before clearWidgets, since after that the old focused widget is no longer among
     * the children.
     */
    private void rebuild() {
        if (building) {
            return;
        }
        rememberFocus();
        clearWidgets();
        hover.clearRegions();
        build();
    }

    /**
     * Places a 20 by 20 icon button at y 16 with a hover tooltip showing its label; every toolbar
     * action is disabled while AcquisitionConfigClient.busy is set.
     */
    private void toolbar(int x, String key, GameUiSkin.ToolbarIcon icon, Runnable action) {
        DrmEditorUi.SkinButton button = addRenderableWidget(new DrmEditorUi.SkinButton(
                x, 16, 20, text(key), b -> action.run(), icon
        ));
        button.active = !AcquisitionConfigClient.busy;
        hover.addRegion(x, 16, 20, 20, () -> text(key).getString(), () -> "");
    }

    /**
     * Opens the profile dialog with this screen as its parent; save selects between saving and
     * loading.
     */
    private void profile(boolean save) {
        minecraft.gui.setScreen(new AcquisitionProfileScreen(this, save));
    }

    /**
     * Clears every selection, mark, search text and scroll offset, since record keys from one
     * category mean nothing in another.
     */
    private void switchCategory(String value) {
        category = value;
        selected = "";
        detailTab = "";
        checked.clear();
        formScroll.reset();
        listScroll.reset();
        detailScroll.reset();
        query = "";
        rebuild();
    }

    @Override
    protected void build() {
        // Sets the guard before any widget is created, and panels.layout runs first because every
        // geometry helper reads the panel bounds it computes.
        building = true;
        panels.layout(logicalWidth, logicalHeight);
        formWidgets.clear();
        bindings.clear();
        sections.clear();
        regionParents.clear();
        formRegion = null;
        detailRegion = null;
        // Captured at the start so a generation change that happens during this build still
        // triggers another rebuild on the next tick.
        seen = AcquisitionConfigClient.generation;
        // The navigation factory picks the back icon for the button at x 16 and the forward icon
        // for any other position.
        DrmEditorUi.addNavigation(this, (x, y, w, label, press) -> {
            DrmEditorUi.SkinButton control = addRenderableWidget(new DrmEditorUi.SkinButton(
                    x, y, w, Component.literal(label), press,
                    x == 16
                            ? GameUiSkin.ToolbarIcon.BACK
                            : GameUiSkin.ToolbarIcon.FORWARD
            ));
            hover.addRegion(x, y, w, 20, () -> label, () -> "");
            return control;
        }, () -> !AcquisitionConfigClient.busy);
        toolbar(120, "acq_profile_load", GameUiSkin.ToolbarIcon.LOAD, () -> profile(false));
        // With no profile name yet, save behaves like save as and opens the dialog; otherwise it
        // writes under the current name.
        toolbar(146, "save", GameUiSkin.ToolbarIcon.SAVE, () -> {
            if (AcquisitionConfigClient.profileName.isBlank()) {
                profile(true);
            } else {
                AcquisitionConfigClient.saveProfile(AcquisitionConfigClient.profileName);
            }
        });
        toolbar(172, "save_as", GameUiSkin.ToolbarIcon.SAVE_AS, () -> profile(true));
        toolbar(198, "acq_reload", GameUiSkin.ToolbarIcon.RESET, AcquisitionConfigClient::load);
        // Both action buttons are at least 64 pixels wide and otherwise fit their label plus 20
        // pixels of padding.
        int applyWidth = Math.max(64, font.width(text("apply")) + 20);
        int cancelWidth = Math.max(64, font.width(text("cancel")) + 20);
        button(228, 16, applyWidth, "apply", AcquisitionConfigClient::apply).active =
                AcquisitionConfigClient.draft != null && !AcquisitionConfigClient.busy;
        button(236 + applyWidth, 16, cancelWidth, "cancel", () -> {
            AcquisitionConfigClient.discard();
            onClose();
        }).active = !AcquisitionConfigClient.busy;
        // With both widths at 64, apply spans 228 to 292, cancel spans 300 to 364 and the title
        // starts at 380.
        titleX = 252 + applyWidth + cancelWidth;
        // Four category buttons, 26 pixels apart from y 62, end at 166, leaving room above the
        // search box at y 200.
        int row = 62;
        for (String c : java.util.List.of("general", "trades", "loot", "pools")) {
            String id = c;
            addRenderableWidget(new DrmEditorUi.PageButton(
                    16, row, sideWidth(), text("acq_" + c),
                    category.equals(c), b -> switchCategory(id)
            ));
            row += 26;
        }
        // Without a draft only the toolbar and category buttons exist; drawBody shows the status
        // text in the form area instead.
        if (AcquisitionConfigClient.draft != null) {
            // buildRecords runs before record() so that a stale selected key has already been
            // moved to a valid record.
            if (!category.equals("general")) {
                buildRecords();
            }
            // The form region must exist before any field helper runs, because form and row write
            // into currentRegion.
            formRegion = new EditorFormViewport(formScroll, formClip());
            currentRegion = formRegion;
            y = 64;
            if (category.equals("general")) {
                general();
            } else {
                JsonObject record = record();
                if (record != null) {
                    field(record, "name", 160, 160);
                    if (category.equals("trades")) {
                        trade(record);
                    } else if (category.equals("loot")) {
                        loot(record);
                    } else {
                        pool(record);
                    }
                }
            }
            // Content height is measured from the form's top at 64 to wherever the helpers left
            // the cursor.
            formRegion.finish(y - 64);
            // buildDetails switches currentRegion to the detail region and hands it back to
            // formRegion when it finishes.
            buildDetails();
            positionForm();
        }
        building = false;
        restoreFocus();
    }

    /**
     * Returns the current category's records in draft order; pools are an object keyed by id,
     * while trades and loot are arrays whose objects carry an id member, so a duplicate id keeps
     * only the later object here. The general category yields an empty map.
     */
    private Map<String, JsonObject> records() {
        LinkedHashMap<String, JsonObject> out = new LinkedHashMap<>();
        JsonObject d = AcquisitionConfigClient.draft;
        if (d == null) {
            return out;
        }
        if (category.equals("pools")) {
            d.getAsJsonObject("pools")
                    .entrySet()
                    .forEach(e -> out.put(
                            e.getKey(),
                            e.getValue().getAsJsonObject()
                    ));
        } else if (!category.equals("general")) {
            for (JsonElement e : d.getAsJsonArray(category)) {
                JsonObject o = e.getAsJsonObject();
                out.put(o.get("id").getAsString(), o);
            }
        }
        return out;
    }

    /**
     * Null when nothing is selected or the selection is not in the current category.
     */
    private JsonObject record() {
        return records().get(selected);
    }

    /**
     * Display name falls back in three steps: a non-blank name member, then the translation of
     * acq_entry_<id>, then the raw id when that translation resolves only to its own key.
     */
    private String name(String id, JsonObject o) {
        if (o.has("name") && !o.get("name").getAsString().isBlank()) {
            return o.get("name").getAsString();
        }
        String key = "acq_entry_" + id;
        String label = text(key).getString();
        return label.equals("ui.lorvifen_minigames." + key) ? id : label;
    }

    /**
     * Builds the left-hand column: search box, select-all check, add and delete buttons, and one
     * row with a checkbox for each matching record visible in the scroll area.
     */
    private void buildRecords() {
        Map<String, JsonObject> records = records();
        if (!records.containsKey(selected)) {
            selected = records.isEmpty() ? "" : records.keySet().iterator().next();
        }
        DrmEditorUi.SkinEditBox search = addRenderableWidget(new DrmEditorUi.SkinEditBox(
                font, 16, 200, sideWidth(), 20, text("acq_search_rules")
        ));
        search.setMaxLength(128);
        search.setValue(query);
        search.setHint(text("acq_search_rules"));
        // Every keystroke rebuilds the list; the search box is not in bindings, so this loop
        // refocuses the new search box, found by its fixed y of 200.
        search.setResponder(v -> {
            query = v;
            listScroll.reset();
            rebuild();
            for (GuiEventListener child : children()) {
                if (child instanceof DrmEditorUi.SkinEditBox field && field.getY() == 200) {
                    setFocused(field);
                    field.setFocused(true);
                }
            }
        });
        // Case-insensitive substring match on the display name, so an empty query keeps every
        // record.
        List<Map.Entry<String, JsonObject>> filtered = records.entrySet().stream()
                .filter(e -> name(e.getKey(), e.getValue())
                        .toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT)))
                .toList();
        // Only filtered records take part in select-all, so hidden records keep their marks
        // unchanged.
        List<String> recordKeys = filtered.stream()
                .map(e -> "record:" + e.getKey())
                .toList();
        addRenderableWidget(new Check(
                16, 226, text("acq_select_all"),
                () -> !recordKeys.isEmpty() && checked.containsAll(recordKeys),
                () -> {
                    if (checked.containsAll(recordKeys)) {
                        checked.removeAll(recordKeys);
                    } else {
                        checked.addAll(recordKeys);
                    }
                    rebuild();
                }
        ));
        button(42, 226, 48, "add", () -> {
            addRecord();
            rebuild();
        }).active = !AcquisitionConfigClient.busy;
        // Enabled only while at least one rule mark exists; detail marks alone do not enable it.
        button(96, 226, 56, "delete", this::deleteRecords).active =
                !AcquisitionConfigClient.busy
                        && checked.stream().anyMatch(k -> k.startsWith("record:"));
        // Content height is 28 pixels per row; for example 10 matching records give 280 pixels of
        // scrollable content.
        listScroll.layout(
                new MobBattleControls.Box(
                        16, 254, sideWidth(),
                        bottom() - 254
                ),
                filtered.size() * 28
        );
        // Rows are real widgets positioned by the current offset, so only rows lying wholly inside
        // the viewport are added; with an offset of 10 the first row would sit at 244, above 254,
        // and is skipped.
        for (int i = 0; i < filtered.size(); i++) {
            var e = filtered.get(i);
            int yy = 254 + i * 28 - listScroll.offset();
            if (yy < 254 || yy + 24 > bottom()) {
                continue;
            }
            // The row is 32 pixels narrower than the column, and its Check sits over its first 22
            // pixels.
            addRenderableWidget(new RecordRow(
                    16, yy, sideWidth() - 32,
                    Component.literal(name(e.getKey(), e.getValue())),
                    selected.equals(e.getKey()),
                    () -> {
                        selected = e.getKey();
                        formScroll.reset();
                        detailScroll.reset();
                        // Switching records drops detail-list marks, which refer to the old
                        // record's entries, but keeps the rule marks.
                        checked.removeIf(k -> !k.startsWith("record:"));
                        rebuild();
                    }
            ));
            addRenderableWidget(new Check(
                    16, yy + 2,
                    Component.literal(name(e.getKey(), e.getValue())),
                    () -> checked.contains("record:" + e.getKey()),
                    () -> {
                        String k = "record:" + e.getKey();
                        if (!checked.remove(k)) {
                            checked.add(k);
                        }
                        rebuild();
                    }
            ));
        }
    }

    /**
     * New ids are custom_ followed by the first 8 characters of a random UUID. Pools stop at 64,
     * and trades and loot stop at 128 and also need at least one pool, since a new rule is pointed
     * at the first pool key. Hitting a limit returns without changing the selection.
     */
    private void addRecord() {
        JsonObject d = AcquisitionConfigClient.draft;
        Map<String, JsonObject> records = records();
        String id = "custom_" + java.util.UUID.randomUUID().toString().substring(0, 8);
        JsonObject next;
        if (category.equals("pools")) {
            if (records.size() >= 64) {
                return;
            }
            // The default object comes from serialising a fresh AcquisitionConfig value, so new
            // records carry every member the form reads.
            next = AcquisitionConfig.JSON.toJsonTree(new AcquisitionConfig.Pool()).getAsJsonObject();
            d.getAsJsonObject("pools").add(id, next);
        } else {
            if (records.size() >= 128 || d.getAsJsonObject("pools").size() == 0) {
                return;
            }
            next = AcquisitionConfig.JSON.toJsonTree(
                    category.equals("trades")
                            ? new AcquisitionConfig.Trade()
                            : new AcquisitionConfig.Loot()
            ).getAsJsonObject();
            next.addProperty("id", id);
            next.addProperty("pool", d.getAsJsonObject("pools").keySet().iterator().next());
            d.getAsJsonArray(category).add(next);
        }
        // The name is set after the id and pool members, so it is the localized label for the
        // category that fills the new record's name field.
        next.addProperty("name", text("acq_new_" + category).getString());
        selected = id;
        formScroll.reset();
    }

    /**
     * Deletes every marked record in the current category, then clears all marks.
     */
    private void deleteRecords() {
        JsonObject d = AcquisitionConfigClient.draft;
        if (category.equals("pools")) {
            // Collects every pool id referenced by any trade or loot rule; a marked pool in this
            // set is kept and the status line reports it.
            var used = new java.util.HashSet<String>();
            for (String group : java.util.List.of("trades", "loot")) {
                for (JsonElement e : d.getAsJsonArray(group)) {
                    used.add(e.getAsJsonObject().get("pool").getAsString());
                }
            }
            // Iterates a copy of the keys because removing from the pools object during iteration
            // would disturb its key set.
            for (String id : new ArrayList<>(d.getAsJsonObject("pools").keySet())) {
                if (checked.contains("record:" + id)) {
                    if (used.contains(id)) {
                        AcquisitionConfigClient.status = "acq_pool_used";
                    } else {
                        d.getAsJsonObject("pools").remove(id);
                    }
                }
            }
        } else {
            JsonArray array = d.getAsJsonArray(category);
            // Walks backwards so removing an element never shifts an index that has not been
            // visited yet.
            for (int i = array.size() - 1; i >= 0; i--) {
                if (checked.contains("record:" + array.get(i).getAsJsonObject().get("id").getAsString())) {
                    array.remove(i);
                }
            }
        }
        checked.clear();
        rebuild();
    }

    /**
     * The general category edits four switches on the draft root plus max_loot_stacks, limited to
     * 3 characters.
     */
    private void general() {
        JsonObject d = AcquisitionConfigClient.draft;
        for (String key : java.util.List.of(
                "enabled",
                "villager_trades",
                "wandering_trader",
                "chest_loot"
        )) {
            toggle(d, key);
        }
        field(d, "max_loot_stacks", 3, 70);
    }

    /**
     * Builds the trade form; the profession list is every registered villager profession sorted by
     * id text, with the wandering trader appended last as an extra choice.
     */
    private void trade(JsonObject o) {
        toggle(o, "enabled");
        var professions = new ArrayList<EditorChoiceMenu.Option>();
        BuiltInRegistries.VILLAGER_PROFESSION.keySet().stream()
                .sorted(java.util.Comparator.comparing(Object::toString))
                .forEach(id -> professions.add(new EditorChoiceMenu.Option(
                        id.toString(), professionLabel(id)
                )));
        professions.add(new EditorChoiceMenu.Option(
                "minecraft:wandering_trader",
                Component.translatable("entity.minecraft.wandering_trader").getString()
        ));
        choice(o, "profession", professions);
        field(o, "level", 1, 70);
        poolChoice(o);
        itemField(o, "currency", false);
        for (String key : java.util.List.of(
                "price_min",
                "price_max",
                "count",
                "max_uses",
                "xp",
                "price_multiplier"
        )) {
            // Only price_multiplier gets the wider 90 pixel box; every listed numeric field is
            // capped at 12 characters.
            field(o, key, 12, key.equals("price_multiplier") ? 90 : 70);
        }
    }

    /**
     * Loot rules edit their enabled switch, target pool, chance, and the roll and count numbers.
     */
    private void loot(JsonObject o) {
        toggle(o, "enabled");
        poolChoice(o);
        field(o, "chance", 12, 90);
        for (String key : java.util.List.of("rolls", "count_min", "count_max")) {
            field(o, key, 3, 70);
        }
    }

    /**
     * Pool records edit two switches, an edition choice, and the faction and rarity filters.
     */
    private void pool(JsonObject o) {
        toggle(o, "auto_cards");
        toggle(o, "include_optional");
        choice(o, "edition", java.util.List.of(
                new EditorChoiceMenu.Option("normal", text("acq_normal").getString()),
                new EditorChoiceMenu.Option("animated", text("acq_animated").getString()),
                new EditorChoiceMenu.Option("both", text("acq_both").getString())
        ));
        filters(o);
    }

    /**
     * Builds the right-hand column. For trades the lists shown are those of the pool the trade
     * points at, so editing them changes every rule sharing that pool; if that pool id is missing,
     * contents is null and no tabs or lists appear.
     */
    private void buildDetails() {
        JsonObject source = record();
        JsonObject contents = source;
        if (category.equals("trades") && source != null) {
            contents = AcquisitionConfigClient.draft.getAsJsonObject("pools")
                    .getAsJsonObject(source.get("pool").getAsString());
        }
        List<String> tabs = category.equals("loot")
                ? List.of("tables", "exclude_tables")
                : List.of("cards", "packs", "exclude");
        int top = 64;
        if (!category.equals("general") && contents != null) {
            // A tab left over from another category is replaced by that category's first tab.
            if (!tabs.contains(detailTab)) {
                detailTab = tabs.get(0);
            }
            int x = rx();
            // Tab buttons are at least 52 pixels wide and wrap to a new row 26 pixels lower once
            // the next button would pass the right edge of the detail viewport.
            for (String key : tabs) {
                int width = Math.max(52, font.width(text("acq_list_" + key)) + 16);
                if (x + width > rx() + rw() + 32) {
                    x = rx();
                    top += 26;
                }
                addRenderableWidget(new DrmEditorUi.PageButton(
                        x, top, width, text("acq_list_" + key), detailTab.equals(key),
                        b -> {
                            detailTab = key;
                            detailScroll.reset();
                            rebuild();
                        }
                ));
                x += width + 6;
            }
            // The lists start 30 pixels below the last tab row, and that value becomes detailTop.
            top += 30;
        }
        detailTop = top;
        detailRegion = new EditorFormViewport(detailScroll, detailClip());
        currentRegion = detailRegion;
        y = top;
        // The general category shows counts of trades, loot rules and pools, then the file name
        // the profile is saved under.
        if (category.equals("general")) {
            detailHeading("acq_profile_summary");
            for (String key : List.of("trades", "loot", "pools")) {
                int yy = y;
                y += 32;
                int count = key.equals("pools")
                        ? AcquisitionConfigClient.draft.getAsJsonObject(key).size()
                        : AcquisitionConfigClient.draft.getAsJsonArray(key).size();
                currentRegion.draw(g -> {
                    FullLabelRows.text(g, font, text("acq_" + key), rx(), yy + 6, Math.max(
                            80,
                            rw() - 48
                    ), -1774860, false);
                    g.text(
                            font,
                            Component.literal(Integer.toString(count)),
                            rx() + rw() - 32,
                            yy + 6,
                            -9081,
                            false
                    );
                });
            }
            // The file name sits 12 pixels below the last count row; a blank profile name shows
            // acquisition.json.
            int yy = y + 12;
            currentRegion.draw(g -> FullLabelRows.text(
                    g,
                    font,
                    Component.literal(
                            AcquisitionConfigClient.profileName.isBlank()
                                    ? "acquisition.json"
                                    : AcquisitionConfigClient.profileName + ".json"
                    ),
                    rx(),
                    yy,
                    rw(),
                    -4273706,
                    false
            ));
        } else if (contents != null) {
            // cards and packs hold weight maps, while every other tab is a string array; only
            // exclude holds card ids, so it alone uses card labels and the card picker.
            if (detailTab.equals("cards") || detailTab.equals("packs")) {
                weights(contents, detailTab);
            } else {
                strings(contents, detailTab, detailTab.equals("exclude"));
            }
        }
        // Returns currentRegion to the form so any later helper call lands in the middle column.
        detailRegion.finish(y - top);
        currentRegion = formRegion;
    }

    /**
     * Offers every pool by its display name, using the pool id as the stored value.
     */
    private void poolChoice(JsonObject o) {
        ArrayList<EditorChoiceMenu.Option> options = new ArrayList<>();
        AcquisitionConfigClient.draft.getAsJsonObject("pools")
                .entrySet()
                .forEach(e -> options.add(new EditorChoiceMenu.Option(
                        e.getKey(),
                        name(
                                e.getKey(),
                                e.getValue().getAsJsonObject()
                        )
                )));
        choice(o, "pool", options);
    }

    /**
     * Reserves one labelled form row, at least 28 pixels tall and taller when the label wraps,
     * draws the label, and returns the row's top for the control.
     */
    private int row(String key) {
        Component label = text("acq_" + key);
        int labelWidth = labelWidth();
        int h = Math.max(28, FullLabelRows.textHeight(font, label, labelWidth) + 12);
        int yy = y;
        y += h;
        currentRegion.draw(g -> FullLabelRows.text(g, font, label, fx(), yy + 6, labelWidth, -1774860, false));
        return yy;
    }

    /**
     * Half the form width, held between 100 and 160; a 260 pixel form gives 130, a 400 pixel form
     * gives 160.
     */
    private int labelWidth() {
        return Math.min(160, Math.max(100, fw() / 2));
    }

    /**
     * Controls start 12 pixels past the label column and take the rest of the form width.
     */
    private int controlX() {
        return fx() + labelWidth() + 12;
    }

    private int controlWidth() {
        return fw() - labelWidth() - 12;
    }

    /**
     * A 26 pixel heading row with a one-pixel rule 21 pixels below its top.
     */
    private void detailHeading(String key) {
        int yy = y;
        y += 26;
        currentRegion.draw(g -> {
            g.text(font, text(key), rx(), yy + 6, -9081, false);
            g.fill(rx(), yy + 21, rx() + rw(), yy + 22, -12959926);
        });
    }

    /**
     * Every scrolled widget goes through here so its viewport can move and clip it and
     * clickLogical can find its region.
     */
    private <T extends AbstractWidget> T form(T widget) {
        currentRegion.add(widget);
        formWidgets.put(widget, currentRegion);
        return addRenderableWidget(widget);
    }

    /**
     * Top-level viewports are positioned with no parent offset, while each nested list section is
     * shifted by its parent's scroll offset and clipped by its parent's clip.
     */
    private void positionForm() {
        if (formRegion == null) {
            return;
        }
        formRegion.position(0, AcquisitionConfigClient.busy, formClip());
        if (detailRegion != null) {
            detailRegion.position(0, AcquisitionConfigClient.busy, detailClip());
        }
        for (EditorFormViewport section : sections) {
            EditorFormViewport parent = regionParents.get(section);
            section.position(
                    parent.scroll.offset(), AcquisitionConfigClient.busy, clipFor(parent)
            );
        }
    }

    private MobBattleControls.Box formClip() {
        return new MobBattleControls.Box(
                fx(), 64, fw() + 32, bottom() - 64
        );
    }

    private MobBattleControls.Box detailClip() {
        return new MobBattleControls.Box(rx(), detailTop, rw() + 32, bottom() - detailTop);
    }

    /**
     * Nested sections are matched one level deep: a section whose parent is the detail region uses
     * the detail clip, and everything else uses the form clip.
     */
    private MobBattleControls.Box clipFor(EditorFormViewport region) {
        return region == detailRegion || regionParents.get(region) == detailRegion
                ? detailClip()
                : formClip();
    }

    /**
     * Lists fill the space left down to 10 pixels above the bottom strip, but never drop below 80
     * pixels.
     */
    private int listHeight() {
        return Math.max(80, bottom() - y - 10);
    }

    /**
     * Opens a nested scrolling list inside the current region; its scroll area is looked up by
     * category, record and key so each record's list keeps its offset.
     */
    private EditorFormViewport beginList(String key, int x, int top, int width, int height) {
        MobScrollArea scroll = sectionScrolls.computeIfAbsent(
                category + ":" + selected + ":" + key,
                unused -> new MobScrollArea()
        );
        EditorFormViewport region = new EditorFormViewport(
                scroll, new MobBattleControls.Box(x, top, width, height)
        );
        regionParents.put(region, currentRegion);
        sections.add(region);
        currentRegion = region;
        return region;
    }

    /**
     * Content height is measured before the cursor jumps to the end of the fixed list box, because
     * the list scrolls inside that box rather than growing the page.
     */
    private void endList(EditorFormViewport region, int top, int height) {
        region.finish(y - top);
        currentRegion = regionParents.get(region);
        y = top + height + 10;
    }

    /**
     * Lays out faction and rarity check lists as two side-by-side columns; each column restarts at
     * the same top, and the cursor continues 10 pixels below the taller one.
     */
    private void filters(JsonObject o) {
        int top = y;
        // Each column is half the form width after a 12 pixel gap, so a 300 pixel form gives two
        // 144 pixel columns.
        int column = (fw() - 12) / 2;
        int end = y;
        for (String key : java.util.List.of("factions", "rarities")) {
            int x = fx() + (key.equals("rarities") ? column + 12 : 0);
            y = top;
            int headingY = y;
            y += 26;
            currentRegion.draw(g -> {
                g.text(font, text("acq_" + key), x, headingY + 6, -9081, false);
                g.fill(x, headingY + 21, x + column, headingY + 22, -12959926);
            });
            if (key.equals("factions")) {
                // Faction filters store numeric ids in the order given by
                // MobFactions.COLLECTION_ORDER.
                for (int id : MobFactions.COLLECTION_ORDER) {
                    arrayCheck(
                            o.getAsJsonArray(key),
                            new JsonPrimitive(id),
                            MobBattleRenderer.faction(id),
                            x,
                            column
                    );
                }
            } else {
                for (String rarity : java.util.List.of("common", "rare", "epic", "legendary")) {
                    arrayCheck(
                            o.getAsJsonArray(key),
                            new JsonPrimitive(rarity),
                            MobBattleRenderer.text("rarity_" + rarity),
                            x,
                            column
                    );
                }
            }
            end = Math.max(end, y);
        }
        y = end + 10;
    }

    /**
     * Text field bound to one member; a missing member shows as empty, and name is capped at 160
     * characters whatever limit is passed.
     */
    private void field(JsonObject o, String key, int limit, int width) {
        int yy = row(key);
        DrmEditorUi.SkinEditBox edit = form(new DrmEditorUi.SkinEditBox(
                font, controlX(), yy, Math.min(width, controlWidth()), 20,
                text("acq_" + key)
        ));
        bindings.put(edit, "field:" + category + ":" + selected + ":" + key);
        edit.setMaxLength(key.equals("name") ? 160 : limit);
        edit.setValue(o.has(key) ? o.get(key).getAsString() : "");
        // name and currency are always stored as strings; every other field is stored as a number
        // when it parses, so 1.5 becomes the number 1.5, while 1.5x or an empty box is kept as
        // text.
        edit.setResponder(v -> {
            if (java.util.Set.of("name", "currency").contains(key)) {
                o.addProperty(key, v);
            } else {
                try {
                    o.addProperty(key, new java.math.BigDecimal(v));
                } catch (NumberFormatException ex) {
                    o.addProperty(key, v);
                }
            }
        });
    }

    /**
     * The switch flips the draft value read at click time and rebuilds so the drawn state matches
     * the draft.
     */
    private void toggle(JsonObject o, String key) {
        int yy = row(key);
        form(new DrmEditorUi.Switch(controlX(), yy, text("acq_" + key), o.get(key).getAsBoolean(), () -> {
            o.addProperty(key, !o.get(key).getAsBoolean());
            rebuild();
        }));
    }

    /**
     * Shows a button labelled with the current choice, falling back to the raw stored value when
     * no option matches, and opens EditorChoiceMenu to pick another.
     */
    private void choice(
            JsonObject o, String key, java.util.List<EditorChoiceMenu.Option> choices
    ) {
        int yy = row(key);
        String value = o.get(key).getAsString();
        String label = choices.stream()
                .filter(c -> c.id().equals(value))
                .map(EditorChoiceMenu.Option::label)
                .findFirst()
                .orElse(value);
        // Labels containing whitespace are left out of this minimum, so only the widest
        // single-word label plus 28 pixels forces the button wider.
        int single = choices.stream()
                .filter(c -> !c.label().trim().matches(".*\\s+.*"))
                .mapToInt(c -> font.width(c.label()) + 28)
                .max()
                .orElse(0);
        // The width is at least 100 and at least that single-word minimum, and the current label
        // adds up to 200.
        int width = Math.max(
                100, Math.max(single, Math.min(200, font.width(label) + 28))
        );
        int x = controlX();
        // A button too wide for the control column drops onto its own 28 pixel line at the form's
        // left edge below the label; with a 150 pixel column, a 180 pixel minimum moves it there.
        if (width > controlWidth()) {
            x = fx();
            yy = y;
            y += 28;
            width = Math.min(fw(), width);
        } else {
            width = Math.min(width, controlWidth());
        }
        form(new DrmEditorUi.ChoiceButton(
                x, yy, width, Component.literal(label), b -> EditorChoiceMenu.open(
                this, font, choices, value, logicalWidth, logicalHeight, scale, id -> {
                    o.addProperty(key, id);
                    rebuild();
                }
        )));
    }

    /**
     * Item id field with a browse button 6 pixels to its right; the field is held between 40 and
     * 200 pixels so the button still fits.
     */
    private void itemField(JsonObject o, String key, boolean cards) {
        int yy = row(key);
        Component findLabel = GameUiSkin.findLabel(text("browse"));
        int findWidth = GameControlStyle.actionWidth(findLabel.getString(), 20);
        int width = Math.min(200, Math.max(
                40, controlWidth() - 6 - findWidth
        ));
        DrmEditorUi.SkinEditBox edit = form(new DrmEditorUi.SkinEditBox(
                font, controlX(), yy, width, 20, text("acq_" + key)
        ));
        bindings.put(edit, "field:" + category + ":" + selected + ":" + key);
        edit.setMaxLength(192);
        edit.setValue(o.get(key).getAsString());
        edit.setResponder(v -> o.addProperty(key, v));
        form(new DrmEditorUi.SkinButton(
                edit.getX() + edit.getWidth() + 6, yy, findWidth,
                findLabel, b -> GameItemPicker.open(
                this, edit.getValue(), id -> {
                    o.addProperty(key, id);
                    rebuild();
                }
        )
        )).active = GameItemPicker.available();
    }

    /**
     * One checkbox row that toggles membership of a single primitive in the array, matched by
     * JsonPrimitive equality, with a wrapping label drawn beside it; rows are at least 24 pixels
     * tall.
     */
    private void arrayCheck(
            JsonArray a, JsonPrimitive value, Component label, int x, int width
    ) {
        int yy = y;
        y += Math.max(24, FullLabelRows.textHeight(font, label, width - 28) + 10);
        form(new Check(
                x, yy, label, () -> a.contains(value),
                () -> {
                    if (a.contains(value)) {
                        a.remove(value);
                    } else {
                        a.add(value);
                    }
                }
        ));
        currentRegion.draw(g -> FullLabelRows.text(
                g, font, label, x + 24, yy + 5, width - 28, -1774860, false
        ));
    }

    /**
     * Edits a string array as a scrolling list of rows. Each position gets a synthetic UUID in
     * identities, padded or trimmed to the array size, so selection marks and focus bindings
     * follow entries by position even when two entries hold the same text.
     */
    private void strings(JsonObject o, String key, boolean cards) {
        JsonArray a = o.getAsJsonArray(key);
        List<String> ids = identities.computeIfAbsent(a, unused -> new ArrayList<>());
        while (ids.size() < a.size()) {
            ids.add(UUID.randomUUID().toString());
        }
        while (ids.size() > a.size()) {
            ids.remove(ids.size() - 1);
        }
        detailHeading("acq_" + key);
        int index = 0;
        int allY = y;
        y += 30;
        // Marks are built from the synthetic ids, so select-all covers every entry in this array
        // and nothing from other lists.
        List<String> marks = ids.stream().map(id -> key + ":" + id).toList();
        form(new Check(
                rx(), allY, text("acq_select_all"),
                () -> !marks.isEmpty() && checked.containsAll(marks),
                () -> {
                    if (checked.containsAll(marks)) {
                        checked.removeAll(marks);
                    } else {
                        checked.addAll(marks);
                    }
                    rebuild();
                }
        ));
        int listTop = y;
        int heightLimit = listHeight();
        int listWidth = rw() + 32;
        int rowWidth = listWidth - 32;
        var region = beginList(key, rx(), listTop, listWidth, heightLimit);
        for (JsonElement entry : a) {
            int i = index++;
            String mark = key + ":" + ids.get(i);
            String id = entry.getAsString();
            Component label = cards ? itemLabel(id) : Component.literal(id);
            int slotTop = y;
            // Card rows grow to fit a wrapped label, with at least 28 pixels; text rows are fixed
            // at 26. yy centres the 20 pixel control in the slot minus its 2 pixel gap, so a 28
            // pixel slot puts it 3 pixels below the top.
            final int slot = cards
                    ? Math.max(28, FullLabelRows.textHeight(font, label, rowWidth - 104) + 12)
                    : 26;
            int yy = slotTop + (slot - 2 - 20) / 2;
            y += slot;
            currentRegion.draw(g -> {
                GameUiSkin.drawClientListCard(
                        g, rx(), slotTop, rowWidth, slot - 2, checked.contains(mark),
                        region.hovered(rx(), slotTop, rowWidth, slot - 2)
                );
                g.fill(rx() + 22, slotTop, rx() + 23, slotTop + slot - 2, -12959926);
            });
            form(new Check(
                    rx(), yy,
                    text("acq_select").copy().append(": ").append(label),
                    () -> checked.contains(mark),
                    () -> {
                        if (!checked.remove(mark)) {
                            checked.add(mark);
                        }
                        rebuild();
                    }
            ));
            // The remove button sits 20 pixels in from the row's right edge, and the card browse
            // button sits 26 pixels left of that.
            int endX = rx() + rowWidth - 20;
            if (cards) {
                currentRegion.draw(g -> {
                    if (minecraft.level != null) {
                        GameRenderer.item(g, id, rx() + 24, yy + 2, 16);
                    }
                    FullLabelRows.cell(g, font, label, rx() + 46, slotTop, rowWidth - 104, slot - 2,
                            -1774860, true);
                });
                // Replacing a card goes through the filtered picker; a pick that is not a mob card
                // leaves the entry as it was and only sets the status message.
                form(new DrmEditorUi.SkinButton(
                        endX - 26, yy, 20,
                        GameUiSkin.findLabel(text("browse")), b -> cardPicker(id, next -> {
                    if (isCard(next)) {
                        a.set(i, new JsonPrimitive(next));
                        rebuild();
                    } else {
                        invalidCard();
                    }
                }))).active = GameItemPicker.available();
            } else {
                DrmEditorUi.SkinEditBox edit = form(new DrmEditorUi.SkinEditBox(
                        font, rx() + 24, yy, rowWidth - 50, 20,
                        text("acq_" + key)
                ));
                // The binding uses the entry's mark, so focus stays on the same position after a
                // rebuild.
                bindings.put(edit, "entry:" + mark);
                edit.setMaxLength(192);
                edit.setValue(id);
                edit.setResponder(v -> a.set(i, new JsonPrimitive(v)));
            }
            // Removes the same index from the array and from the synthetic ids so the two lists
            // stay parallel.
            form(new DrmEditorUi.RowCloseButton(endX, yy, label, b -> {
                a.remove(i);
                ids.remove(i);
                checked.remove(mark);
                rebuild();
            }));
        }
        endList(region, listTop, heightLimit);
        int yy = allY;
        // The add, delete and browse buttons share the select-all row. Card lists add through the
        // picker and stop at 2048 entries; text lists append a fixed starting entry and stop at
        // 256.
        form(new DrmEditorUi.SkinButton(
                rx() + 24, yy, 48, text("add"), b -> {
                    if (cards) {
                        cardPicker("", id -> {
                            if (isCard(id) && a.size() < 2048) {
                                a.add(id);
                                rebuild();
                            } else {
                                invalidCard();
                            }
                        });
                        return;
                    }
                    if (a.size() < 256) {
                        a.add("minecraft:chests/"); rebuild();
                    }
                }
        )).active = !cards || GameItemPicker.available();
        // Walks backwards removing marked positions from both lists, then clears every mark of
        // this list.
        form(new DrmEditorUi.SkinButton(
                rx() + 78, yy, 56, text("delete"), b -> {
                    for (int i = a.size() - 1; i >= 0; i--) {
                        if (checked.contains(key + ":" + ids.get(i))) {
                            a.remove(i);
                            ids.remove(i);
                        }
                    }
                    checked.removeIf(k -> k.startsWith(key + ":"));
                    rebuild();
                }
        )).active = checked.stream().anyMatch(k -> k.startsWith(key + ":"));
        // For text lists, browse opens a catalog of AcquisitionConfigClient.tables; at 256 entries
        // a pick is dropped but the screen still rebuilds.
        form(new DrmEditorUi.SkinButton(
                rx() + 140, yy, 20,
                GameUiSkin.findLabel(text("browse")), b -> {
                    if (cards) {
                        cardPicker("", id -> {
                            if (isCard(id) && a.size() < 2048) {
                                a.add(id);
                                rebuild();
                            } else {
                                invalidCard();
                            }
                        });
                    } else {
                        java.util.List<EditorChoiceMenu.Option> choices = AcquisitionConfigClient
                                .tables
                                .stream()
                                .map(id -> new EditorChoiceMenu.Option(id, id))
                                .toList();
                        minecraft.gui.setScreen(new AcquisitionCatalogScreen(
                                this, text("acq_" + key), choices, id -> {
                                    if (a.size() < 256) {
                                        a.add(id);
                                    }
                                    rebuild();
                                }
                        ));
                    }
                }
        )).active = !cards || GameItemPicker.available();
    }

    /**
     * Edits a weight map from id to weight, with one row per id holding a label, a weight box and
     * a remove button; marks use the id itself, since map keys are unique.
     */
    private void weights(JsonObject o, String key) {
        detailHeading("acq_" + key);
        JsonObject map = o.getAsJsonObject(key);
        int allY = y;
        y += 30;
        List<String> marks = map.keySet().stream().map(id -> key + ":" + id).toList();
        form(new Check(
                rx(), allY, text("acq_select_all"),
                () -> !marks.isEmpty() && checked.containsAll(marks),
                () -> {
                    if (checked.containsAll(marks)) {
                        checked.removeAll(marks);
                    } else {
                        checked.addAll(marks);
                    }
                    rebuild();
                }
        ));
        // The weight column header sits 130 pixels left of the list's right edge, matching each
        // row's weightX.
        currentRegion.draw(g -> FullLabelRows.cell(
                g,
                font, text("acq_weight"), rx() + rw() + 32 - 130,
                allY, 64, 20, -4273706, true
        ));
        int listTop = y;
        int heightLimit = listHeight();
        int listWidth = rw() + 32;
        int rowWidth = listWidth - 32;
        var region = beginList(key, rx(), listTop, listWidth, heightLimit);
        // Iterates a copy of the keys because the responders and buttons created here remove or
        // rewrite members of the same map.
        for (String id : new ArrayList<>(map.keySet())) {
            // Pack labels come from AcquisitionConfigClient.packs when the id is listed there, and
            // otherwise from the raw id.
            Component label = key.equals("cards")
                    ? itemLabel(id)
                    : CardPackNames.text(AcquisitionConfigClient.packs.has(id)
                    ? AcquisitionConfigClient.packs.get(id).getAsString()
                    : id);
            int weightX = rx() + rw() + 32 - 130;
            int labelX = rx() + (key.equals("cards") ? 46 : 24);
            int labelWidth = weightX - labelX - 8;
            int slotTop = y;
            final int slot = Math.max(
                    28, FullLabelRows.textHeight(font, label, labelWidth) + 12
            );
            int yy = slotTop + (slot - 2 - 20) / 2;
            y += slot;
            String mark = key + ":" + id;
            currentRegion.draw(g -> {
                GameUiSkin.drawClientListCard(
                        g, rx(), slotTop, rowWidth, slot - 2, checked.contains(mark),
                        region.hovered(rx(), slotTop, rowWidth, slot - 2)
                );
                g.fill(rx() + 22, slotTop, rx() + 23, slotTop + slot - 2, -12959926);
                g.fill(weightX - 4, slotTop, weightX - 3, slotTop + slot - 2, -12959926);
                if (key.equals("cards") && minecraft.level != null) {
                    GameRenderer.item(g, id, rx() + 24, yy + 2, 16);
                }
                FullLabelRows.cell(g, font, label, labelX, slotTop, labelWidth, slot - 2, -1774860, true);
            });
            form(new Check(
                    rx(), yy,
                    text("acq_select").copy().append(": ").append(label),
                    () -> checked.contains(mark), () -> {
                        if (!checked.remove(mark)) {
                            checked.add(mark);
                        }
                        rebuild();
                    }
            ));
            DrmEditorUi.SkinEditBox weight = form(new DrmEditorUi.SkinEditBox(
                    font, weightX, yy, 64, 20,
                    text("acq_weight")
            ));
            bindings.put(weight, "weight:" + key + ":" + id);
            // Weights are capped at 5 characters and, as with form fields, stored as numbers when
            // they parse and as text otherwise.
            weight.setMaxLength(5);
            weight.setValue(map.get(id).getAsString());
            weight.setResponder(v -> {
                try {
                    map.addProperty(id, new java.math.BigDecimal(v));
                } catch (NumberFormatException ex) {
                    map.addProperty(id, v);
                }
            });
            form(new DrmEditorUi.RowCloseButton(weightX + 70, yy, label, b -> {
                map.remove(id);
                checked.remove(mark);
                rebuild();
            }));
        }
        endList(region, listTop, heightLimit);
        int yy = allY;
        // New cards and packs start at weight 1; adding an id already in the map overwrites its
        // weight with 1 rather than adding a row.
        form(new DrmEditorUi.SkinButton(
                rx() + 24, yy, 48, text("add"), b -> {
                    if (key.equals("cards")) {
                        cardPicker("", id -> {
                            if (isCard(id) && map.size() < 2048) {
                                map.addProperty(id, 1);
                                rebuild();
                            } else {
                                invalidCard();
                            }
                        });
                        return;
                    }
                    java.util.List<EditorChoiceMenu.Option> choices = AcquisitionConfigClient
                            .packs
                            .entrySet()
                            .stream()
                            .map(e -> new EditorChoiceMenu.Option(
                                    e.getKey(),
                                    CardPackNames.text(
                                            e.getValue().getAsString()
                                    ).getString()
                            ))
                            .toList();
                    minecraft.gui.setScreen(new AcquisitionCatalogScreen(
                            this, text("acq_packs"), choices, id -> {
                                if (map.size() < 2048) {
                                    map.addProperty(id, 1);
                                }
                                rebuild();
                            }
                    ));
                }
        )).active = !key.equals("cards") || GameItemPicker.available();
        // Removes every marked id from the map, then clears this list's marks.
        form(new DrmEditorUi.SkinButton(
                rx() + 78, yy, 56, text("delete"), b -> {
                    for (String id : new ArrayList<>(map.keySet())) {
                        if (checked.contains(key + ":" + id)) {
                            map.remove(id);
                        }
                    }
                    checked.removeIf(k -> k.startsWith(key + ":"));
                    rebuild();
                }
        )).active = checked.stream().anyMatch(k -> k.startsWith(key + ":"));
    }

    /**
     * Builds the key entity.<namespace>.villager.<path>, so minecraft:farmer looks up
     * entity.minecraft.villager.farmer, and shows the raw id when the language has no entry.
     */
    private String professionLabel(Identifier id) {
        String key = "entity." + id.getNamespace() + ".villager." + id.getPath();
        return Language.getInstance().has(key)
                ? Component.translatable(key).getString()
                : id.toString();
    }

    /**
     * Ids that do not parse, or that name no registered item, are shown as typed.
     */
    private Component itemLabel(String id) {
        Identifier key = Identifier.tryParse(id);
        return key == null || !BuiltInRegistries.ITEM.containsKey(key)
                ? Component.literal(id)
                : new ItemStack(BuiltInRegistries.ITEM.getValue(key)).getHoverName();
    }

    /**
     * The picker offers only stacks whose item is a MobCardItem.
     */
    private void cardPicker(String initial, java.util.function.Consumer<String> done) {
        GameItemPicker.openFiltered(
                this, initial, text("acq_select_card"), text("acq_all_cards"),
                stack -> stack.getItem() instanceof MobCardItem, done
        );
    }

    /**
     * True only for a parsable id whose registry lookup gives a MobCardItem.
     */
    private boolean isCard(String id) {
        Identifier key = Identifier.tryParse(id);
        return key != null && BuiltInRegistries.ITEM.getValue(key) instanceof MobCardItem;
    }

    private void invalidCard() {
        AcquisitionConfigClient.status = "acq_card_only";
    }

    /**
     * Rebuilds once the client config's generation changes, so the widgets follow a draft replaced
     * outside this screen.
     */
    @Override
    public void tick() {
        if (seen != AcquisitionConfigClient.generation) {
            rebuild();
        }
    }

    /**
     * Paints the title with the profile file name, the panels, and the status message; without a
     * draft the status also fills the form area.
     */
    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        GameEditorTopbar.drawDivider(g, logicalWidth);
        g.text(font, title.copy()
                    .append(" \u00b7 ")
                    .append(AcquisitionConfigClient.profileName.isBlank()
                            ? "acquisition.json"
                            : AcquisitionConfigClient.profileName + ".json"),
                titleX,
                22,
                -1715286,
                false
        );
        panels.draw(g, mx, my);
        if (AcquisitionConfigClient.draft == null) {
            FullLabelRows.text(g, font, text(AcquisitionConfigClient.status), fx(),
                    70, fw(), -1774860, false);
        }
        FullLabelRows.text(g, font, text(AcquisitionConfigClient.status),
                16, logicalHeight - 22,
                logicalWidth - 32, -14710, false);
    }

    /**
     * Positions every viewport first so widgets follow the current scroll offsets. Viewport
     * controls are hidden before the base pass, then each viewport draws its own content and
     * scrollbar within its clip. detailRegion is not null-checked because build creates it
     * together with formRegion.
     */
    @Override
    protected void renderWidgets(GuiGraphicsExtractor g, int mx, int my, float delta) {
        positionForm();
        if (formRegion != null) {
            formRegion.hideControls();
        }
        if (detailRegion != null) {
            detailRegion.hideControls();
        }
        for (EditorFormViewport section : sections) {
            section.hideControls();
        }
        super.renderWidgets(g, mx, my, delta);
        if (AcquisitionConfigClient.draft != null && formRegion != null) {
            formRegion.extractRenderState(g, mx, my, delta, formClip());
            detailRegion.extractRenderState(g, mx, my, delta, detailClip());
            for (EditorFormViewport section : sections) {
                MobBattleControls.Box clip = clipFor(section);
                section.extractRenderState(g, mx, my, delta, clip);
                section.drawScrollbar(g, clip);
            }
            formRegion.drawScrollbar(g, formClip());
            detailRegion.drawScrollbar(g, detailClip());
            if (!category.equals("general")) {
                listScroll.draw(g);
            }
        }
    }

    /**
     * Left clicks go first to the panel dividers, then the scrollbars; the record list scrollbar
     * needs a rebuild because its rows are widgets placed by offset. A widget inside a viewport is
     * accepted only where it is visible in that viewport's clip.
     */
    @Override
    protected boolean clickLogical(double x, double y, int button) {
        positionForm();
        if (button == 0) {
            if (panels.click(x, y)) {
                return true;
            }
            for (EditorFormViewport section : sections) {
                if (section.clickTrack(x, y, clipFor(section))) {
                    positionForm();
                    return true;
                }
            }
            if (formScroll.click(x, y) || detailScroll.click(x, y)) {
                positionForm();
                return true;
            }
            if (!category.equals("general") && listScroll.click(x, y)) {
                rebuild();
                return true;
            }
        }
        for (GuiEventListener child : children()) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            EditorFormViewport region = formWidgets.get(widget);
            if (region != null && !region.contains(x, y, clipFor(region))) {
                continue;
            }
            if (PortInputs.click(widget, x, y, button)) {
                // A click may have rebuilt the screen and replaced the widget, so focus and
                // dragging are only set on a widget that is still a child.
                if (children().contains(widget)) {
                    setFocused(widget);
                    widget.setFocused(true);
                    if (button == 0) {
                        setDragging(true);
                    }
                }
                return true;
            }
        }
        setFocused(null);
        return false;
    }

    /**
     * Nested lists get the wheel before the outer viewports so an inner list scrolls first; the
     * record list rebuilds because its rows are recreated at the new offset.
     */
    @Override
    protected boolean scrollLogical(double x, double y, double h, double v) {
        for (EditorFormViewport section : sections) {
            if (section.wheel(x, y, v, clipFor(section))) {
                positionForm();
                return true;
            }
        }
        if (formScroll.wheel(x, y, v) || detailScroll.wheel(x, y, v)) {
            positionForm();
            return true;
        }
        if (!category.equals("general") && listScroll.wheel(x, y, v)) {
            rebuild();
            return true;
        }
        return super.scrollLogical(x, y, h, v);
    }

    @Override
    protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        // Dragging a panel divider changes the column widths, so every widget needs a full rebuild
        // rather than a reposition.
        if (panels.drag(x)) {
            rebuild();
            return true;
        }
        for (EditorFormViewport section : sections) {
            if (section.scroll.drag(y)) {
                positionForm();
                return true;
            }
        }
        if (formScroll.drag(y) || detailScroll.drag(y)) {
            positionForm();
            return true;
        }
        if (!category.equals("general") && listScroll.drag(y)) {
            rebuild();
            return true;
        }
        return super.dragLogical(x, y, button, dx, dy);
    }

    @Override
    protected boolean releaseLogical(double x, double y, int button) {
        // Uses the non-short-circuit operator so every scroll area ends its drag, not just the
        // first one that was dragging.
        boolean handled = panels.release()
                | formScroll.release()
                | detailScroll.release()
                | listScroll.release();
        for (EditorFormViewport section : sections) {
            handled |= section.scroll.release();
        }
        boolean nativeRelease = super.releaseLogical(x, y, button);
        return handled || nativeRelease;
    }

    /**
     * Stays open while a write is in progress; otherwise the unapplied draft is discarded and the
     * parent screen returns.
     */
    @Override
    public void onClose() {
        if (AcquisitionConfigClient.writing()) {
            return;
        }
        AcquisitionConfigClient.discard();
        minecraft.gui.setScreen(parent);
    }

    /**
     * Id of the focused binding together with its cursor position and selection anchor.
     */
    private record Focus(String id, int cursor, int anchor) {
    }

    /**
     * Selectable rule row in the left-hand list, drawn as a list card that is highlighted when it
     * is the current record.
     */
    private final class RecordRow extends PortButton {
        private final boolean selected;
        private long hoverStart;

        RecordRow(int x, int y, int w, Component label, boolean selected, Runnable action) {
            super(x, y, w, 24, label, b -> action.run(), DEFAULT_NARRATION);
            this.selected = selected;
        }

        // The leading 22 pixels belong to the row's checkbox.
        @Override
        public boolean isMouseOver(double x, double y) {
            return x >= getX() + 22 && super.isMouseOver(x, y);
        }

        /**
         * Clicks in that strip fall through to the Check placed at the same x.
         */
        @Override
        public boolean mouseClicked(double x, double y, int button) {
            return x >= getX() + 22
                    && super.mouseClicked(x, y, button);
        }

        /**
         * Hover for the card is computed from the mouse position over the whole row, including the
         * strip the row itself does not react to.
         */
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientListCard(
                    g, getX(), getY(), width, height, selected,
                    mx >= getX() && mx < getX() + width
                            && my >= getY() && my < getY() + height
            );
            hoverStart = ControlText.hoverStart(hoverStart, isHoveredOrFocused());
            ControlText.draw(
                    g, AcquisitionSettingsScreen.this.font, getMessage(), getX()
                            + 26, getY(), width
                            - 32, height, -1774860, false, hoverStart
            );
        }
    }

    /**
     * A small check button whose state is read from a supplier on each draw, so it always shows
     * the live draft or selection set without storing a copy.
     */
    private static final class Check extends PortButton {
        private final java.util.function.BooleanSupplier checked;
        private final Runnable toggle;

        Check(
                int x, int y, Component label,
                java.util.function.BooleanSupplier checked, Runnable toggle
        ) {
            // The press handler passed to the base class does nothing; onPress runs the toggle
            // instead.
            super(x, y, 18, 20, label, b -> {
            }, DEFAULT_NARRATION);
            this.checked = checked;
            this.toggle = toggle;
        }

        @Override
        public void onPress() {
            toggle.run();
        }

        /**
         * Narration appends the translated yes or no for the current state to the label.
         */
        @Override
        protected MutableComponent createNarrationMessage() {
            return Component.translatable(
                    "gui.narrate.button",
                    getMessage().copy()
                            .append(": ")
                            .append(Component.translatable(
                                    "ui.lorvifen_minigames."
                                            + (checked.getAsBoolean() ? "yes" : "no")
                            ))
            );
        }

        /**
         * Draws a 14 pixel checkbox inset 2 and 3 pixels, with an underline along the bottom edge
         * while the check has focus.
         */
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientCheckbox(
                    g, getX() + 2, getY() + 3, 14, 14, checked.getAsBoolean()
            );
            if (isFocused()) {
                g.fill(
                        getX(), getY() + 19,
                        getX() + 18, getY() + 20, -6437377
                );
            }
        }
    }
}
