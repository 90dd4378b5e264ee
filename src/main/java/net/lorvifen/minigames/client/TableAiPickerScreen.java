/*
 * Modal picker listing AI profiles over the table lobby screen. Rows come from a JSON array that
 * append can grow with packets for the owner's session; filter rebuilds the deduplicated, search-
 * and faction-filtered list, keeps the selection valid and re-lays out the scroll area. Apply
 * hands the chosen id to the owner, as a table default or a plain selection, and both apply and
 * close return to returnScreen. The owner screen is drawn underneath each frame behind a dimming
 * layer.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.lorvifen.minigames.model.MobAiProfiles;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class TableAiPickerScreen extends ScaledGameScreen {
    final MwentTableLobbyScreen owner;
    /**
     * Appended rows go into this same array object, so the caller's array grows too.
     */
    private final JsonArray profiles;
    private final Screen returnScreen;
    /**
     * True sends the pick through bindAi, false through selectAi; the four-argument constructor
     * passes true.
     */
    private final boolean tableDefault;
    private String selected;
    private String query = "";
    private int faction = -1;
    private Button apply;
    private final MobScrollArea scroll = new MobScrollArea();
    private final List<JsonObject> filtered = new ArrayList<>();
    private FullLabelRows rows;
    private GameFlyoutUi.LoadLayout layout;

    TableAiPickerScreen(MwentTableLobbyScreen owner, JsonArray profiles, String selected, Screen returnScreen) {
        this(owner, profiles, selected, returnScreen, true);
    }

    TableAiPickerScreen(MwentTableLobbyScreen owner, JsonArray profiles, String selected, Screen returnScreen,
            boolean tableDefault) {
        super(Component.translatable("ui.lorvifen_minigames.table_ai_choose"));
        this.owner = owner;
        this.profiles = profiles;
        this.selected = selected;
        this.returnScreen = returnScreen;
        this.tableDefault = tableDefault;
    }

    /**
     * Builds one row with id and title per built-in profile, loading each profile document to read
     * its title; filtering and row labels use only the id.
     */
    static JsonArray builtins() {
        var rows = new JsonArray();
        for (var entry : MobAiProfiles.entries()) {
            var document = MobAiProfiles.load(entry.id());
            var row = new JsonObject();
            row.addProperty("id", entry.id());
            row.addProperty("title", document.title);
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected void build() {
        layout = GameFlyoutUi.jsonLoadLayout(logicalWidth, logicalHeight);
        var search = addRenderableWidget(new DrmEditorUi.SkinEditBox(font, layout.searchX(), layout.searchY(),
                layout.searchWidth(), layout.searchHeight(), text("search")));
        search.setMaxLength(128);
        search.setHint(text("search"));
        // The stored query is restored before the responder is attached, so this does not trigger
        // a refilter.
        search.setValue(query);
        search.setResponder(value -> {
            query = value;
            scroll.reset();
            filter();
        });
        addRenderableWidget(BuiltinAiPickerUi.factionControl(this, font, layout, () -> faction, value -> {
            faction = value;
            scroll.reset();
            filter();
        }));
        apply = button(layout.primaryX(), layout.footerY(), layout.primaryWidth(), "table_ai_apply", () -> {
            if (tableDefault)
                owner.bindAi(selected);
            else
                owner.selectAi(selected);
            minecraft.gui.setScreen(returnScreen);
        });
        button(layout.cancelX(), layout.footerY(), layout.cancelWidth(), "cancel", this::onClose);
        // Filtering runs last because it needs the layout and sets the apply button's state.
        filter();
    }

    void append(JsonObject packet) {
        // Packets for another session are dropped; repeated ids are harmless because filter keeps
        // only the first.
        if (!owner.session().equals(packet.get("session").getAsString()))
            return;
        for (var row : packet.getAsJsonArray("profiles"))
            profiles.add(row);
        filter();
    }

    private void filter() {
        filtered.clear();
        var ids = new HashSet<String>();
        for (var value : profiles) {
            var row = value.getAsJsonObject();
            var id = row.get("id").getAsString();
            // First occurrence wins: ids a, b, a yield rows a and b.
            if (ids.add(id) && BuiltinAiPickerUi.matches(id, query, faction))
                filtered.add(row);
        }
        // If the selection no longer matches, it moves to the first row, or to an empty id when
        // nothing matches.
        if (filtered.stream().noneMatch(row -> row.get("id").getAsString().equals(selected)))
            selected = filtered.isEmpty() ? "" : filtered.get(0).get("id").getAsString();
        var parts = BuiltinAiPickerUi.parts(layout);
        var labels = filtered.stream().map(row -> BuiltinAiPickerUi.name(row.get("id").getAsString())).toList();
        rows = new FullLabelRows(font, labels, parts.listWidth() - 44, 26);
        scroll.layout(new MobBattleControls.Box(parts.listX(), parts.listY(), parts.listWidth(), parts.listHeight()),
                rows.total);
        if (apply != null)
            apply.active = !filtered.isEmpty();
    }

    @Override
    protected void drawFrame(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
        // The owner is drawn at 1/scale to cancel this screen's scaling, then depth is finished
        // and content is pushed to z 900 so the dim layer and panel cover it.
        PortGui.scale(g, (float) (1.0 / scale), (float) (1.0 / scale));
        owner.extractRenderState(g, -1000, -1000, 0);
        g.pose().popMatrix();
        MobBattleLayers.finishDepth(g);
        PortGui.translate(g, 0, 0, 900);
        g.fill(0, 0, logicalWidth, logicalHeight, 0xB5090C12);
        GameFlyoutUi.drawPanel(g, layout.x(), layout.y(), layout.width(), layout.height());
    }

    @Override
    protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.text(font, getTitle(), layout.titleX(), layout.titleY(), 0xFFE5D3AA, false);
        g.text(font, text("battle_filter_faction"), layout.extensionX(), layout.extensionY(), 0xFF98A7B0, false);
        var box = scroll.box();
        // The rightmost 28 px are left for the scrollbar, matching the hit test in clickLogical.
        var rowWidth = box.w() - 28;
        GameRenderer.scissor(g, box.x(), box.y(), box.x() + rowWidth, box.y() + box.h());
        for (var i = 0; i < filtered.size(); ++i) {
            // Row tops are content offsets; with box.y 100, a top of 52 and a scroll offset of 40
            // the row draws at 112, and rows outside the box are skipped.
            var top = box.y() + rows.tops.get(i) - scroll.offset();
            var h = rows.heights.get(i);
            if (top + h >= box.y() && top <= box.y() + box.h()) {
                GameUiSkin.drawClientListCard(g, box.x(), top, rowWidth, h,
                        selected.equals(filtered.get(i).get("id").getAsString()),
                        MobBattleRenderer.hit(mx, my, box.x(), top, rowWidth, h));
                rows.text(g, font, i, box.x() + 8, top + 6, 0xFFDFE9F2);
            }
        }
        GameRenderer.endScissor(g);
        scroll.draw(g);
        BuiltinAiPickerUi.details(g, font, layout, selected);
    }

    @Override
    protected boolean clickLogical(double mx, double my, int button) {
        if (button == 0) {
            // The scrollbar gets the click first.
            if (scroll.click(mx, my))
                return true;
            if (scroll.contains(mx, my) && mx < scroll.box().x() + scroll.box().w() - 28) {
                // The pointer is mapped to a content y before lookup; a negative row means no hit
                // and the click falls through to the base screen.
                var row = rows.at(my - scroll.box().y() + scroll.offset());
                if (row >= 0) {
                    selected = filtered.get(row).get("id").getAsString();
                    return true;
                }
            }
        }
        return super.clickLogical(mx, my, button);
    }

    @Override
    protected boolean scrollLogical(double x, double y, double h, double v) {
        // The scroll area gets wheel, drag and release events before the base screen.
        return scroll.wheel(x, y, v) || super.scrollLogical(x, y, h, v);
    }

    @Override
    protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
        return scroll.drag(y) || super.dragLogical(x, y, button, dx, dy);
    }

    @Override
    protected boolean releaseLogical(double x, double y, int button) {
        return scroll.release() || super.releaseLogical(x, y, button);
    }

    @Override
    public void onClose() {
        // Closing returns without handing any selection to the owner.
        minecraft.gui.setScreen(returnScreen);
    }
}
