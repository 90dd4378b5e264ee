/*
 * Builds the picker for built-in mob AI profiles: a list on the left, a detail pane on the right,
 * and a faction filter button. parts splits the load layout into those two areas; matches decides
 * which profile ids the list shows for a query and faction; details draws the selected profile.
 * Profile documents are loaded lazily and kept in a static cache.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.model.MobFactions;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class BuiltinAiPickerUi {
    record Parts(int listX, int listY, int listWidth, int listHeight, int detailX, int detailWidth) {}
    /**
     * Cache of loaded profile documents keyed by id; it is filled in details and never cleared.
     */
    private static final Map<String, GameDocument> DETAILS = new HashMap<>();

    /**
     * The list takes half the width but at most 220 px, and the detail pane starts 16 px to its
     * right: listWidth 500 gives a 220 px list and a 264 px pane.
     */
    static Parts parts(GameFlyoutUi.LoadLayout layout) { int listW = Math.min(220, layout.listWidth() / 2); return new Parts(layout.listX(), layout.listY(), listW, layout.listHeight(), layout.listX() + listW + 16, layout.listWidth() - listW - 16); }
    private static Component text(String key) { return Component.translatable("ui.lorvifen_minigames." + key); }
    static Component faction(int id) { return id < 0 ? text("battle_faction_all") : MobBattleRenderer.faction(id); }
    static DrmEditorUi.ChoiceButton factionControl(ScaledGameScreen owner, Font font, GameFlyoutUi.LoadLayout layout, IntSupplier current, IntConsumer change) {
        // -1 comes first and means all factions; the rest follow MobFactions.ORDER.
        var values = new ArrayList<Integer>(); values.add(-1); values.addAll(MobFactions.ORDER);
        // Option ids are faction numbers as strings, parsed back when chosen; the button's label
        // is updated along with the change callback.
        return new DrmEditorUi.ChoiceButton(layout.extensionX() + 68, layout.extensionY() - 4, 172, faction(current.getAsInt()), b -> EditorChoiceMenu.open(owner, font, values.stream().map(f -> new EditorChoiceMenu.Option("" + f, faction(f).getString())).toList(), "" + current.getAsInt(), owner.logicalWidth, owner.logicalHeight, owner.scale, id -> { int selected = Integer.parseInt(id); change.accept(selected); b.setMessage(faction(selected)); }));
    }
    /**
     * An id must be a known profile and, when faction is 0 or more, belong to it; the query is
     * then a case-insensitive substring test over the id, character, faction name and style, so an
     * empty query matches all.
     */
    static boolean matches(String id, String query, int faction) { if (!MobAiProfiles.contains(id)) return false; var e = MobAiProfiles.entry(id); if (faction >= 0 && e.faction() != faction) return false; return (id + " " + e.character() + " " + MobBattleRenderer.faction(e.faction()).getString() + " " + e.style()).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)); }
    static String name(String id) { return MobAiProfiles.entry(id).character(); }
    static void details(GuiGraphicsExtractor g, Font font, GameFlyoutUi.LoadLayout layout, String selected) {
        var parts = parts(layout); int x = parts.detailX, w = parts.detailWidth, y = parts.listY + 6; GameUiSkin.drawClientVerticalDivider(g, x - 8, parts.listY, parts.listHeight, 0xFF3B4658);
        if (!MobAiProfiles.contains(selected)) { FullLabelRows.text(g, font, text("builtin_ai_select"), x, y, w, -7296837, false); return; }
        // Without a known selection the pane shows only a prompt; otherwise each block moves y
        // down, and the style text advances by its own wrapped height.
        var e = MobAiProfiles.entry(selected); var d = DETAILS.computeIfAbsent(selected, MobAiProfiles::load); g.text(font, e.character(), x, y, -9081, false); y += 24;
        FullLabelRows.text(g, font, MobBattleRenderer.faction(e.faction()), x, y, w, -3943454, false); y += 28;
        g.text(font, text("battle_difficulty").copy().append(": ").append(text(d.mobBattle.difficulty)), x, y, -3943454, false); y += 28;
        FullLabelRows.text(g, font, Component.literal(e.style()), x, y, w, -1774860, false); y += FullLabelRows.textHeight(font, Component.literal(e.style()), w) + 20;
        FullLabelRows.text(g, font, text("builtin_ai_picker_help"), x, y, w, -7296837, false);
    }
    private BuiltinAiPickerUi() {}
}
