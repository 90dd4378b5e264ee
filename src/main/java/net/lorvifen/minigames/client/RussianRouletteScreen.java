/*
 * Runs the in-game roulette screen. build lays out the board and the pull, bank and again buttons,
 * and refresh decides from the current view which of them are shown and enabled. update reapplies
 * this after each packet and plays a vanilla sound when the phase or shot count changed. The again
 * button shares the pull button's spot, but refresh never shows both: pull is hidden once the game
 * is done, and again is shown only then.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

final class RussianRouletteScreen extends GameRuntimeScreen {
    private DrmEditorUi.SkinButton pull, bank;
    private int x, y, w, h;

    RussianRouletteScreen(GameDocument d, String session, GameView view, Screen parent,
            boolean preview, JsonObject layout) { super(d, session, view, parent, preview, layout); }

    @Override protected void build() {
        PlayerScreenTopbar.add(this);
        GameLayout.Rect rect = RussianRouletteUi.board(layout, logicalWidth, logicalHeight);
        x = rect.x();
        y = rect.y();
        w = rect.w();
        h = rect.h();
        // The buttons sit on the footer line, each sized to its label plus 20 pixels, with a
        // 4-pixel gap between them.
        int py = RussianRouletteUi.layout(x, y, w, h).footerY(); int pw = font.width(text("rr_pull")) + 20, bw = font.width(text("rr_bank")) + 20, g = 4;
        int left = x + 12;
        pull = button(left, py, pw, "rr_pull", () -> input("rr_pull", 0));
        bank = button(left + pw + g, py, bw, "rr_bank", () -> input("rr_bank", 0));
        int aw = font.width(text(preview ? "retry_preview" : "again")) + 24; again = button(left, py, aw, preview ? "retry_preview" : "again", this::replay);
        refresh();
    }

    private void refresh() {
        RussianRouletteView u = v.russianRoulette;
        // It is the local player's turn only when the local seat lies inside the alive array, is
        // still alive and holds the turn. A missing view or seat −1 gives false.
        boolean own = u != null && u.localSeat >= 0 && u.localSeat < u.alive.length
                && u.alive[u.localSeat] && u.turnSeat == u.localSeat;
        pull.visible = !v.done; pull.active = !v.done && own && v.phase.equals("rr_ready");
        // Bank is offered only outside multiplayer and is enabled only while pull is and the first
        // stake is above zero.
        bank.visible = !v.done && (u == null || !u.multiplayer);
        bank.active = pull.active && u != null && u.stakes[0] > 0; again.visible = again.active = v.done;
    }

    @Override void update(JsonObject packet) {
        // The phase and shot count are read before super.update replaces them, so the change test
        // below compares old with new.
        String old = v.phase;
        int shots = v.russianRoulette == null ? 0 : v.russianRoulette.shots;
        super.update(packet); refresh();
        if (!old.equals(v.phase) || (v.russianRoulette == null ? 0 : v.russianRoulette.shots) != shots) {
            // Vanilla sound cue, played once when the phase or the shot count changes.
            String id = v.phase.equals("rr_spin") ? "block.lever.click"
                    : v.phase.equals("rr_click") ? "block.stone_button.click_on"
                    : v.phase.equals("rr_pop") ? "entity.chicken.egg"
                    : v.done && v.score > 0 ? "block.note_block.chime" : "";
            if (!id.isEmpty()) play(id);
        }
    }

    private void play(String id) {
        Identifier key = Identifier.tryParse("minecraft:" + id);
        SoundEvent sound = BuiltInRegistries.SOUND_EVENT.getValue(key);
        // A sound plays only when the registry lookup finds the id.
        if (sound != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, 1, .45f));
    }

    @Override protected void drawBody(GuiGraphicsExtractor g, int mx, int my, float dt) {
        ArcadeHud.title(g, d, logicalWidth);
        GameRenderer.extractRenderState(g, d, v, x, y, w, h);
        if (preview) g.text(font, text("preview_free"), 16, logicalHeight - 16, 0xffffdb80, false);
    }

    @Override protected double computeScale() { return RussianRouletteUi.scale(this); }

    @Override protected void drawFrame(GuiGraphicsExtractor g) {
        g.fill(0, 0, logicalWidth, logicalHeight, 0xff101820);
    }

    @Override protected boolean defaultPresentation() { return false; }
}
