/*
 * Client screen that browses every mob card print, filtering by search text, faction, ownership,
 * edition, mod and rarity, and showing owned counts taken from a server packet. The constructor
 * and receive load the counts, then filter rebuilds the sorted visible list and keeps the
 * selection valid. Every filter control goes through changed, so the scroll resets before
 * refiltering. Before drawing, clicking or wheel handling, layout remeasures the cell height when
 * the visible list has been replaced and sizes the scroll area; drawBody then draws only the grid
 * rows in view, followed by the details label and preview for the selected print.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MobCollectionScreen extends ScaledGameScreen {
    private final Screen parent;
    /**
     * Keyed by "lorvifen_minigames:" plus the entry key. An absent key means none owned.
     */
    private final Map<String, Integer> counts = new HashMap<>();
    private final MobScrollArea scroll = new MobScrollArea();
    private final MobCardPreviewPanel preview = new MobCardPreviewPanel();
    private String query = "";
    /**
     * Null only while the visible list is empty; filter falls back to the first visible print when
     * this one is filtered out.
     */
    private MinigameItems.Entry selected;
    /**
     * Each filter set holds the option ids currently switched on; all start full except editions,
     * which starts with standard only.
     */
    private final Set<String> factions =
            CardFilterControl.all(CardFilterControl.factions());
    private final Set<String> mods = CardFilterControl.all(CardFilterControl.mods());
    private final Set<String> rarities =
            CardFilterControl.all(CardFilterControl.rarities());
    private final Set<String> ownerships = new LinkedHashSet<>(List.of("owned", "missing"));
    private final Set<String> editions = new LinkedHashSet<>(List.of("standard"));
    private List<MinigameItems.Entry> visible = List.of();
    /**
     * The list layout last measured, compared by reference, so each new list built by filter
     * triggers a remeasure.
     */
    private List<MinigameItems.Entry> measured = List.of();
    private EditBox search;
    /**
     * Defaults equal the measured values for a two-line name: 2 × 11 = 22 and 105 + 22 + 22 = 149.
     */
    private int nameHeight = 22;
    private int cellHeight = 149;
    /**
     * One shared document whose card definitions are overwritten per cell before battle-style
     * rendering.
     */
    private final GameDocument art = GameDocument.preset("mob_battle");

    MobCollectionScreen(Screen parent, JsonObject packet) {
        super(MobBattleRenderer.text("collection_title"));
        this.parent = parent;
        // A selected print key ending in _animated switches the edition filter to animated only,
        // so that print survives filtering and can be found below.
        if (packet.has("selected") && packet.get("selected").getAsString().endsWith("_animated")) {
            editions.clear();
            editions.add("animated");
        }
        packet.getAsJsonObject("counts").entrySet()
                .forEach(e -> counts.put(e.getKey(), e.getValue().getAsInt()));
        // Must run before the lookup, since the selection is searched for in visible.
        filter();
        if (packet.has("selected")) {
            String key = packet.get("selected").getAsString();
            // Packet keys carry the namespace prefix; a key matching no visible print leaves the
            // default selection chosen by filter.
            visible.stream().filter(e -> ("lorvifen_minigames:" + e.key()).equals(key))
                    .findFirst().ifPresent(e -> {
                selected = e;
                preview.select((MobCardItem) MinigameItems.item(e.key()));
            });
        }
    }

    /**
     * Replaces all counts from a later packet but, unlike the constructor, keeps the current
     * edition filter, so a selected print hidden by the filters is not selected.
     */
    void receive(JsonObject packet) {
        // Clearing first makes prints absent from the new packet count as missing.
        counts.clear();
        packet.getAsJsonObject("counts").entrySet()
                .forEach(e -> counts.put(e.getKey(), e.getValue().getAsInt()));
        filter();
        if (packet.has("selected")) {
            String key = packet.get("selected").getAsString();
            visible.stream().filter(e -> ("lorvifen_minigames:" + e.key()).equals(key))
                    .findFirst().ifPresent(e -> {
                selected = e;
                preview.select((MobCardItem) MinigameItems.item(e.key()));
            });
        }
    }

    private int owned(MinigameItems.Entry e) {
        return counts.getOrDefault("lorvifen_minigames:" + e.key(), 0);
    }

    private boolean edition(MinigameItems.Entry e) {
        // A print passes when its edition, animated or standard, is switched on.
        return editions.contains(e.animated() ? "animated" : "standard");
    }

    private void filter() {
        // Lowercased with Locale.ROOT so matching ignores the default locale; an empty query
        // matches every print, since every string contains it.
        String match = query.toLowerCase(Locale.ROOT);
        // Faction ids are compared as strings and a print with no mod counts as vanilla; results
        // sort by faction display rank, then by key.
        visible = MinigameItems.PRINTS.stream()
                .filter(e -> factions.contains("" + e.card().faction()))
                .filter(e -> ownerships.contains(owned(e) > 0 ? "owned" : "missing")
                        && edition(e))
                .filter(e -> mods.contains(e.mod().isEmpty() ? "vanilla" : e.mod()))
                .filter(e -> rarities.contains(e.card().rarity()))
                .filter(e -> e.key().contains(match)
                        || MobCardText.printName(e.card(), e.animated()).getString()
                        .toLowerCase(Locale.ROOT).contains(match))
                .sorted(Comparator.comparingInt((MinigameItems.Entry e) ->
                                MobFactions.displayRank(e.card().faction()))
                        .thenComparing(MinigameItems.Entry::key))
                .toList();
        // With visible [A, B] and selected C, C is gone, so A becomes selected; an empty result
        // leaves nothing selected.
        if (!visible.contains(selected)) selected = visible.isEmpty() ? null : visible.get(0);
        preview.select(selected == null ? null : (MobCardItem) MinigameItems.item(selected.key()));
    }

    private void changed() {
        // Resetting first makes the grid start at the top of each new result.
        scroll.reset();
        filter();
    }

    @Override
    protected void build() {
        CardBrowserUi.add(this, "collection");
        search = addRenderableWidget(new DrmEditorUi.SkinEditBox(
                font, 24, 64, logicalWidth - 360, 18,
                text("vault_search")));
        search.setMaxLength(160);
        search.setHint(text("vault_search"));
        search.setValue(query);
        // Every keystroke refilters immediately.
        search.setResponder(s -> { query = s; changed(); });
        CardFilterControl.add(this, 24, 108, 194, "battle_faction_all",
                CardFilterControl.factions(), factions, this::changed);
        CardFilterControl.add(this, 234, 108, 154, "collection_all", List.of(
                CardFilterControl.option("owned", "collection_owned"),
                CardFilterControl.option("missing", "collection_missing")),
                ownerships, this::changed);
        CardFilterControl.add(this, 404, 108, 220, "collection_both", List.of(
                CardFilterControl.option("standard", "collection_standard"),
                CardFilterControl.option("animated", "collection_animated")),
                editions, this::changed);
        CardFilterControl.add(this, 24, 152, 260, "battle_filter_mod",
                CardFilterControl.mods(), mods, this::changed);
        CardFilterControl.add(this, 300, 152, 194, "collection_all_rarities",
                CardFilterControl.rarities(), rarities, this::changed);
        // Reset adds every option back instead of clearing the sets, then rebuilds all widgets so
        // the search box and filter controls show the restored values; hover regions are cleared
        // first so the old widgets leave no regions behind.
        button(510, 152, Math.max(106, font.width(text("reset_filters")) + 18),
                "reset_filters", () -> {
            query = "";
            factions.addAll(CardFilterControl.all(CardFilterControl.factions()));
            mods.addAll(CardFilterControl.all(CardFilterControl.mods()));
            rarities.addAll(CardFilterControl.all(CardFilterControl.rarities()));
            ownerships.addAll(List.of("owned", "missing"));
            editions.clear();
            editions.add("standard");
            changed();
            clearWidgets();
            hover.clearRegions();
            build();
        });
    }

    private int cols() {
        // Each cell is 92 wide and 360 logical pixels are reserved; a width of 900 gives 540 / 92
        // = 5 columns, and never fewer than 1.
        return Math.max(1, (logicalWidth - 360) / 92);
    }

    private void layout() {
        if (measured != visible) {
            // Name height is the most wrapped rows of any visible name at 80 pixels wide, times
            // 11; an empty list gives 11.
            nameHeight = visible.stream()
                    .mapToInt(e -> font.split(MobCardText.printName(
                            e.card(), e.animated()), 80).size() * 11)
                    .max().orElse(11);
            // 105 pixels cover the art and padding above the name, and 22 more hold the count row
            // below it.
            cellHeight = 105 + nameHeight + 22;
            measured = visible;
        }
        // Content height is the row count rounded up times cell height: 11 prints in 5 columns
        // give 3 rows, so 3 × 149 = 447.
        scroll.layout(new MobBattleControls.Box(24, 196, logicalWidth - 336, logicalHeight - 220),
                (visible.size() + cols() - 1) / cols() * cellHeight);
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        CardBrowserUi.frame(g, logicalWidth);
        g.text(font, text("collection_browser_help"), 24, 50, 0xFFBBC8D0, false);
        g.text(font, text("battle_filter_faction"), 24, 94, 0xFFBBC8D0, false);
        g.text(font, text("collection_ownership"), 234, 94, 0xFFBBC8D0, false);
        g.text(font, text("collection_edition"), 404, 94, 0xFFBBC8D0, false);
        g.text(font, text("collection_mod"), 24, 138, 0xFFBBC8D0, false);
        g.text(font, text("battle_filter_rarity"), 300, 138, 0xFFBBC8D0, false);
        // Progress counts owned prints against all prints of the enabled editions, ignoring every
        // other filter.
        g.text(font, MobBattleRenderer.text("collection_progress",
                MinigameItems.PRINTS.stream().filter(e ->
                        edition(e) && owned(e) > 0).count(),
                MinigameItems.PRINTS.stream().filter(this::edition).count()),
                24, 178, 0xFFB8C5CE, false);
        // Must run before reading the box, which layout sizes.
        layout();
        var b = scroll.box();
        MobUiSurfaces.region(g, b.x(), b.y(), b.w(), b.h());
        int right = logicalWidth - 276;
        g.text(font, text("browser_card_details"), right, 64, 0xFFE6D5AC, false);
        g.fill(right, 82, right + 240, 83, 0xFF4C5964);
        // Clips cells to the box, leaving its rightmost 32 pixels outside the clip.
        GameRenderer.scissor(g, b.x(), b.y(), b.x() + b.w() - 32, b.y() + b.h());
        // Only rows in view are drawn: offset 200 with cell height 149 and 5 columns starts at row
        // 1, index 5.
        int first = Math.max(0, scroll.offset() / cellHeight * cols());
        int last = Math.min(visible.size(),
                (scroll.offset() + b.h() + cellHeight - 1) / cellHeight * cols());
        for (int i = first; i < last; i++) {
            MinigameItems.Entry e = visible.get(i);
            int x = b.x() + (i % cols()) * 92;
            int y = b.y() + (i / cols()) * cellHeight - scroll.offset();
            boolean own = owned(e) > 0;
            MobCardCells.draw(g, x, y, 92, cellHeight, e == selected);
            // Owned animated and spell cards are drawn with the battle card renderer.
            if (own && (e.animated() || !e.card().spell().isEmpty()) && MobCollectionArt.available(e)) {
                // Overwrites the shared document's card definitions with just this card before
                // rendering it.
                art.mobBattle.cards = MobCollectionArt.definitions(e.card());
                MobBattleRenderer.card(g, art,
                        e.card().id(), e.card().power(), false, x + 12, y + 5, 64, 94, true);
            } else MobCollectionArt.draw(g, e, x + 12, y + 5, 64, 94, own);
            if (e == selected) {
                g.outline(x + 12, y + 5, 64, 94,
                        own ? 0xFFF0D49A : 0xFFB4B4B4);
            }
            int ty = y + 105;
            for (FormattedCharSequence row : font.split(MobCardText.printName(e.card(), e.animated()), 80)) {
                g.text(font, row, x + (92 - font.width(row)) / 2,
                        ty, own ? 0xFFE1E6EB : 0xFF87929A, false);
                ty += 11;
            }
            // Owned prints show their count, such as ×3; missing ones show a dash.
            String count = own ? "×" + owned(e) : "—";
            g.text(font, count, x + (92 - font.width(count)) / 2,
                    y + 105 + nameHeight + 4, own ? 0xFFF0D49A : 0xFF87929A, false);
        }
        GameRenderer.endScissor(g);
        scroll.draw(g);
        if (visible.isEmpty()) g.text(font, text("vault_no_results"),
                b.x() + 12, b.y() + 12, 0xFFB8C5CE, false);
        if (selected != null) {
            // When the print's art is unavailable, the label asks to install its mod instead of
            // stating ownership.
            Component label = MobCollectionArt.available(selected)
                    ? MobBattleRenderer.text(owned(selected) > 0
                    ? "vault_owned" : "collection_not_owned", owned(selected))
                    : MobBattleRenderer.text("collection_install",
                    MobOptionalDecks.modName(selected.mod()));
            FullLabelRows.text(g, font, label, right, 96, 232, 0xFFB8C5CE, false);
            preview.draw(g, right, 132, 248, logicalHeight - 160, selected, owned(selected) > 0);
        }
    }

    private void selectAt(double x, double y) {
        var b = scroll.box();
        if (!scroll.contains(x, y) || x >= b.x() + cols() * 92) return;
        int col = (int) (x - b.x()) / 92;
        int index = (((int) y - b.y()) + scroll.offset()) / cellHeight * cols() + col;
        if (col < 0 || col >= cols() || index < 0 || index >= visible.size()) return;
        if (selected != visible.get(index)) {
            selected = visible.get(index);
            preview.select((MobCardItem) MinigameItems.item(selected.key()));
        }
    }

    @Override
    protected boolean clickLogical(double x, double y, int button) {
        // Refreshes cell height and the scroll box so the hit test below uses current values.
        layout();
        // Left clicks go first to the scroll area and then to the preview, either of which can
        // consume them.
        if (button == 0 && (scroll.click(x, y)
                || preview.click(x, y))) return true;
        // The hit test uses 24 and 196, the box origin set in layout, and selects on any mouse
        // button; at x 140, y 300 with offset 0, cell height 149 and 5 columns, col is 116 / 92 =
        // 1 and row 104 / 149 = 0, so index 1.
        if (scroll.contains(x, y) && x < scroll.box().x() + scroll.box().w() - 32) {
            int col = (int) (x - 24.0) / 92;
            int index = (((int) y - 196) + scroll.offset()) / cellHeight * cols() + col;
            if (col >= 0 && col < cols() && index >= 0 && index < visible.size()) {
                selected = visible.get(index);
                preview.select((MobCardItem) MinigameItems.item(selected.key()));
                return true;
            }
        }
        return super.clickLogical(x, y, button);
    }

    @Override
    protected boolean scrollLogical(double x, double y, double h, double v) {
        // Updates the scroll bounds before the wheel moves the offset.
        layout();
        return scroll.wheel(x, y, v)
                || preview.wheel(x, y, v)
                || super.scrollLogical(x, y, h, v);
    }

    @Override
    protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        return scroll.drag(y)
                || preview.drag(y)
                || super.dragLogical(x, y, button, dx, dy);
    }

    @Override
    protected boolean releaseLogical(double x, double y, int button) {
        // Both releases are evaluated before combining, so each drag state is ended even when the
        // first reports true.
        boolean a = scroll.release(), b = preview.release();
        return a || b || super.releaseLogical(x, y, button);
    }

    @Override
    public void onClose() { CardBrowserUi.close(); }
}
