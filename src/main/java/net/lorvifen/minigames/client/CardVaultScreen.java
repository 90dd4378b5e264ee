/*
 * Shows the player's card vault as a scrollable, filterable grid of owned prints, with a detail
 * panel and a withdraw control. Card counts, a session token and a revision number arrive as JSON
 * openings. The constructor and `receive` load them, and later openings either replace all counts
 * or apply a delta. A withdraw sends the token, revision, item and amount, then keeps the button
 * disabled until the next `receive` clears `waiting`. The screen rebuilds the filtered entry list
 * and scroll layout on each draw and click, so rows and hit-testing always follow the current
 * counts, search text and faction set. `release` tells the server the vault is closed.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MinigameItems.Entry;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.item.MobCardText;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobFactions;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class CardVaultScreen extends ScaledGameScreen {
    private static final int CELL_WIDTH = 92, NAME_WIDTH = 80, NAME_TOP = 96;

    /**
     * Keyed by the full "lorvifen_minigames:" item id. Only "changed" entries above 0 are kept.
     */
    private final Map<String, Integer> counts = new TreeMap<>();
    /**
     * Scroll state for the card grid; `layoutScroll` must run before drawing or hit-testing so its
     * box and content height match the current entries.
     */
    private final MobScrollArea scroll = new MobScrollArea();
    private final MobCardPreviewPanel preview = new MobCardPreviewPanel();
    /**
     * A single shared document whose card definitions `drawCard` replaces before each card is
     * rendered.
     */
    private final GameDocument art = GameDocument.preset("mob_battle");

    /**
     * `selected` holds the full namespaced item id, the same form as the keys of `counts`.
     */
    private String token = "", selected = "", query = "", quantity = "1", status = "";
    private long revision;
    private int nameHeight = 11, cellHeight = 128;
    private final Set<String> factions = CardFilterControl.all(CardFilterControl.factions());
    private boolean waiting, pendingPack;
    private PortEditBox search, amount;
    private Button withdraw, resume;

    /**
     * The font can be missing here, so name measurement waits until `build`.
     */
    CardVaultScreen(JsonObject opening) {
        super(Component.translatable("ui.lorvifen_minigames.vault_title"));
        read(opening);
    }

    /**
     * Clearing `waiting` re-enables withdrawing once the server answers; names are re-measured
     * only when the font exists, because newly owned cards can change the tallest name.
     */
    void receive(JsonObject opening) {
        read(opening);
        waiting = false;
        if (font != null) measureNames();
        refresh();
    }

    private void read(JsonObject opening) {
        // `pending_pack` is optional and keeps its previous value when absent, while token,
        // revision and message are read from every opening.
        if (opening.has("pending_pack")) pendingPack = opening.get("pending_pack").getAsBoolean();
        token = opening.get("token").getAsString();
        revision = opening.get("revision").getAsLong();
        // A "counts" object replaces the whole map; otherwise "changed" entries update it in
        // place, and a count of zero or less removes that item.
        if (opening.has("counts")) {
            counts.clear();
            opening.getAsJsonObject("counts").entrySet().forEach(entry -> counts.put(entry.getKey(), entry.getValue().getAsInt()));
        } else if (opening.has("changed")) opening.getAsJsonObject("changed").entrySet().forEach(entry -> {
            int count = entry.getValue().getAsInt();
            if (count > 0) counts.put(entry.getKey(), count);
            else counts.remove(entry.getKey());
        });
        String notice = opening.get("message").getAsString();
        // A blank message clears the status line; any other message is resolved through the
        // renderer's text lookup.
        status = notice.isBlank() ? "" : MobBattleRenderer.text(notice).getString();
    }

    /**
     * Builds the visible list: only owned prints in a selected faction, matched case-insensitively
     * against the item id or the print's display name, sorted by faction display rank and then
     * key. An empty query matches everything.
     */
    private List<Entry> entries() {
        String term = query.toLowerCase(Locale.ROOT);
        return MinigameItems.PRINTS.stream()
                .filter(entry -> counts.getOrDefault("lorvifen_minigames:" + entry.key(), 0) > 0
                        && factions.contains(entry.card().faction() + ""))
                .filter(entry -> ("lorvifen_minigames:" + entry.key()).contains(term)
                        || MobCardText.printName(entry.card(), entry.animated()).getString()
                                .toLowerCase(Locale.ROOT).contains(term))
                .sorted(Comparator.comparingInt((Entry entry)
                        -> MobFactions.displayRank(entry.card().faction()))
                        .thenComparing(Entry::key)).toList();
    }

    private Entry selected() {
        return MinigameItems.PRINTS.stream().filter(entry -> ("lorvifen_minigames:" + entry.key()).equals(selected))
                .findFirst().orElse(null);
    }

    /**
     * The list reserves 320 px on the right for details; at width 800, listWidth is 480, detailX
     * is 524, and columns is (480 - 32) / 92 = 4.
     */
    private int listWidth() { return logicalWidth - 320; }
    private int detailX() { return logicalWidth - 276; }
    private int columns() { return Math.max(1, (listWidth() - 32) / CELL_WIDTH); }
    private int listHeight() { return logicalHeight - 158; }

    /**
     * Cell height follows the tallest wrapped name among owned prints, at 11 px per line. With a
     * two-line tallest name and a 9 px font, cellHeight = 96 + 22 + 8 + 9 + 12 = 147.
     */
    private void measureNames() {
        nameHeight = MinigameItems.PRINTS.stream()
                .filter(entry -> counts.getOrDefault("lorvifen_minigames:" + entry.key(), 0) > 0)
                .mapToInt(entry -> font.split(MobCardText.printName(entry.card(), entry.animated()), NAME_WIDTH).size() * 11)
                .max().orElse(11);
        cellHeight = NAME_TOP + nameHeight + 8 + font.lineHeight + 12;
    }

    /**
     * Content height is the row count rounded up, times cellHeight; 9 entries in 4 columns give 3
     * rows.
     */
    private void layoutScroll() {
        scroll.layout(new MobBattleControls.Box(24, 134, listWidth(), listHeight()),
                ((entries().size() + columns() - 1) / columns()) * cellHeight);
    }

    @Override protected void build() {
        measureNames();
        CardBrowserUi.add(this, "vault");
        // The search box is at least 240 px wide and leaves about 210 px of the list width for the
        // faction filter beside it.
        search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, 24, 82, Math.max(240, listWidth() - 210), 18,
                text("vault_search")));
        search.setMaxLength(160);
        search.setHint(text("vault_search"));
        search.setValue(query);
        // Changing the search or faction filter resets the scroll so the shortened list does not
        // start past its end.
        search.setResponder(value -> { query = value; scroll.reset(); });

        CardFilterControl.add(this, 24 + listWidth() - 194, 82, 170, "battle_faction_all", CardFilterControl.factions(),
                factions, scroll::reset);

        int x = detailX(), y = logicalHeight - 60;
        amount = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, x, y, 56, 18, text("vault_quantity")));
        amount.setMaxLength(2);
        // Only zero to two digits are accepted, so the quantity never exceeds 99; `refresh`
        // further caps withdrawals at 64.
        amount.setFilter(value -> value.matches("[0-9]{0,2}"));
        amount.setValue(quantity);
        amount.setResponder(value -> { quantity = value; refresh(); });
        withdraw = button(x + 66, y, Math.max(90, font.width(text("vault_withdraw")) + 20), "vault_withdraw", this::withdraw);

        resume = button(24, 108, font.width(text("pack_resume")) + 20, "pack_resume",
                () -> MinigamesClient.request("packs_resume"));
        refresh();
    }

    /**
     * Sends the current selection with a "cards_collection" request; right-clicking a cell
     * triggers it.
     */
    private void encyclopedia() {
        JsonObject collection = new JsonObject();
        collection.addProperty("op", "cards_collection");
        collection.addProperty("selected", selected);
        MinigamesClient.send(collection);
    }

    /**
     * An empty quantity field parses as 0, which keeps the withdraw button inactive.
     */
    private int amount() {
        try {
            return Integer.parseInt(quantity);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Returns early until `build` has created the withdraw button. The button is active only when
     * no request is pending, the amount is 1 to 64, at most the owned count, and the selection is
     * a known print.
     */
    private void refresh() {
        if (withdraw == null) return;
        if (resume != null) resume.visible = pendingPack;
        withdraw.active = !waiting && amount() > 0 && amount() <= 64
                && counts.getOrDefault(selected, 0) >= amount() && selected() != null;
    }

    private void withdraw() {
        // Setting `waiting` before sending disables the button at once, so repeated clicks cannot
        // send duplicate requests before the server replies.
        if (!withdraw.active) return;
        waiting = true;
        refresh();
        JsonObject request = new JsonObject();
        request.addProperty("op", "cards_withdraw");
        request.addProperty("token", token);
        request.addProperty("revision", revision);
        request.addProperty("item", selected);
        request.addProperty("count", amount());
        MinigamesClient.send(request);
    }

    @Override protected void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
        CardBrowserUi.frame(g, logicalWidth);
        long owned = counts.values().stream().mapToLong(count -> count).sum();
        g.text(font, MobBattleRenderer.text("vault_total", owned), 24, 56, 0xFFE6D5AC, false);
        g.text(font, text("battle_filter_faction"), 24 + listWidth() - 194, 68, 0xFFBBC8D0, false);

        layoutScroll();
        MobBattleControls.Box area = scroll.box();
        MobUiSurfaces.region(g, area.x(), area.y(), area.w(), area.h());
        List<Entry> rows = entries();
        // Clipping stops 32 px short of the right edge, leaving the scrollbar gutter that
        // `columns` also subtracts.
        GameRenderer.scissor(g, area.x(), area.y(), area.x() + area.w() - 32, area.y() + area.h());
        // Only rows overlapping the viewport are drawn. With offset 200, cellHeight 147, a 300 px
        // viewport and 4 columns, first = 1 × 4 = 4 and last = (200 + 300 + 146) / 147 × 4 = 16.
        int first = Math.max(0, (scroll.offset() / cellHeight) * columns());
        int last = Math.min(rows.size(), (scroll.offset() + area.h() + cellHeight - 1) / cellHeight * columns());
        for (int i = first; i < last; i++) {
            Entry entry = rows.get(i);
            String item = "lorvifen_minigames:" + entry.key();
            int cellX = area.x() + (i % columns()) * CELL_WIDTH;
            int cellY = area.y() + (i / columns()) * cellHeight - scroll.offset();
            MobCardCells.draw(g, cellX, cellY, CELL_WIDTH, cellHeight, item.equals(selected));
            drawCard(g, entry, cellX + 17, cellY + 8, 58, 82);
            if (item.equals(selected)) g.outline(cellX + 17, cellY + 8, 58, 82, 0xFFF0D49A);
            List<FormattedCharSequence> lines = font.split(MobCardText.printName(entry.card(), entry.animated()), NAME_WIDTH);
            int textY = cellY + NAME_TOP + (nameHeight - lines.size() * 11) / 2;
            for (FormattedCharSequence line : lines) {
                g.text(font, line, cellX + (CELL_WIDTH - font.width(line)) / 2, textY, 0xFFE1E6EB, false);
                textY += 11;
            }
            // `counts.get` cannot miss here, because `entries` keeps only items with a positive
            // count.
            Component count = Component.literal("\u00d7" + counts.get(item));
            g.text(font, count, cellX + (CELL_WIDTH - font.width(count)) / 2, cellY + NAME_TOP + nameHeight + 8, 0xFFF0D49A, false);
        }
        GameRenderer.endScissor(g);
        scroll.draw(g);
        // An empty map means the vault has no cards; otherwise the filters or search hid them all.
        if (rows.isEmpty()) drawWrapped(g, text(counts.isEmpty() ? "vault_empty" : "vault_no_results"),
                area.x() + 12, area.y() + 20, area.w() - 56, 0xFFBBC5CE);

        // If the selection no longer matches a print, for example after all copies were withdrawn
        // or on first open, the first visible row is selected during drawing.
        Entry entry = selected();
        if (entry == null && !rows.isEmpty()) {
            entry = rows.get(0);
            selected = "lorvifen_minigames:" + entry.key();
        }
        int x = detailX();
        g.text(font, text("browser_card_details"), x, 56, 0xFFE6D5AC, false);
        g.fill(x, 74, x + 240, 75, 0xFF4C5964);
        if (entry != null) {
            preview.select((MobCardItem)MinigameItems.item(entry.key()));
            g.text(font, MobBattleRenderer.text("vault_owned", counts.getOrDefault(selected, 0)), x, 86, 0xFFBBC8D0, false);
            preview.draw(g, x, 108, 264, Math.max(200, logicalHeight - 214), entry, true);
        } else drawWrapped(g, text("vault_select"), x, 96, 240, 0xFFBBC5CE);
        g.text(font, text("vault_quantity"), x, logicalHeight - 78, 0xFFB8C5CE, false);
        if (!status.isBlank()) drawWrapped(g, Component.literal(status), 24, logicalHeight - 25, logicalWidth - 48, 0xFFE3BD86);
        // Runs every frame so the withdraw button follows selection changes made while drawing.
        refresh();
    }

    private void drawCard(GuiGraphicsExtractor g, Entry entry, int x, int y, int w, int h) {
        art.mobBattle.cards = MobCollectionArt.definitions(entry.card());
        MobBattleRenderer.card(g, art, entry.card().id(), entry.card().power(),
                false, x, y, w, h, entry.animated());
    }

    /**
     * Returns the height used, at 11 px per wrapped line.
     */
    private int drawWrapped(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        int height = 0;
        for (FormattedCharSequence line : font.split(text, width)) {
            g.text(font, line, x, y + height, color, false);
            height += 11;
        }
        return height;
    }

    @Override protected boolean clickLogical(double x, double y, int button) {
        layoutScroll();
        // Scrollbar and preview clicks take priority over selecting a cell.
        if (button == 0 && (scroll.click(x, y) || preview.click(x, y))) return true;
        if (scroll.contains(x, y) && x < scroll.box().x() + scroll.box().w() - 32) {
            // Grid coordinates are relative to the list origin (24, 134). A click at x = 120 falls
            // in column 96 / 92 = 1, and the bound checks reject the unused width right of the
            // last column.
            int column = (int)(x - 24) / CELL_WIDTH;
            int index = ((int)(y - 134) + scroll.offset()) / cellHeight * columns() + column;
            List<Entry> rows = entries();
            if (column >= 0 && column < columns() && index >= 0 && index < rows.size()) {
                Entry entry = rows.get(index);
                selected = "lorvifen_minigames:" + entry.key();
                refresh();
                // A right click selects the card and also opens its encyclopedia entry.
                if (button == 1) encyclopedia();
                return true;
            }
        }
        return super.clickLogical(x, y, button);
    }

    @Override protected boolean scrollLogical(double x, double y, double wheelX, double wheelY) {
        layoutScroll();
        return scroll.wheel(x, y, wheelY) || preview.wheel(x, y, wheelY)
                || super.scrollLogical(x, y, wheelX, wheelY);
    }

    @Override protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        return scroll.drag(y) || preview.drag(y) || super.dragLogical(x, y, button, dx, dy);
    }

    @Override protected boolean releaseLogical(double x, double y, int button) {
        return scroll.release() || preview.release() || super.releaseLogical(x, y, button);
    }

    /**
     * Tells the server that this vault session, identified by its token, is closed.
     */
    void release() {
        JsonObject request = new JsonObject();
        request.addProperty("op", "cards_close");
        request.addProperty("token", token);
        MinigamesClient.send(request);
    }

    @Override public void onClose() {
        CardBrowserUi.close();
    }

}
