package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.engine.MobBattlePlacement;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.engine.MobTutorialView;
import net.lorvifen.minigames.model.MobTutorialNotes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The lesson guide on the battle screen: a panel above the field with the step's note, a highlight
 * on the step's focus, and the tutorial inputs the server's MobBattleTutorial expects. It only
 * narrows the screen's own controls; the server still decides what advances a step.
 */
final class MobTutorialGuide {
    private final MobBattleScreen screen;
    private final MobTutorialNotes notes = new MobTutorialNotes();
    private int x, y, w, h;

    MobTutorialGuide(MobBattleScreen screen) { this.screen = screen; }

    private MobTutorialView state() { return screen.view().tutorial; }
    boolean active() { return state() != null; }
    /** The panel fills the strip between the top bar and the tutorial field, which starts at y 140. */
    void build() { x = 12; y = 44; w = screen.logicalWidth - 24; h = 88; }
    void refresh() { notes.sync(screen.view()); }

    /**
     * True with no tutorial, in free play, or for the current step's action. While the reader pages
     * back through earlier notes nothing is allowed, so the controls match the newest note.
     */
    boolean allows(String action) {
        MobTutorialView t = state();
        return t == null || t.free || !notes.reviewing(screen.view()) && t.action.equals(action);
    }
    private boolean step(String action) { MobTutorialView t = state(); return t != null && !t.free && !t.complete && allows(action); }
    /** A select step takes the hand index; the lesson advances only for the first card. */
    void selected(int card) { if (step("tutorial_select")) screen.input("tutorial_select", card); }
    /** An inspect step is sent with the inspected card's hand index, or -1 when it is not in the hand. */
    void inspected(int id) { if (step("tutorial_inspect")) screen.input("tutorial_inspect", screen.view().battle.hand.indexOf(id)); }

    // Panel controls: note paging at the top right, the primary button at the bottom right.
    private MobBattleControls.Box previous() { return new MobBattleControls.Box(x + w - 112, y + 8, 20, 20); }
    private MobBattleControls.Box next() { return new MobBattleControls.Box(x + w - 34, y + 8, 20, 20); }
    private MobBattleControls.Box primary() { return new MobBattleControls.Box(x + w - 112, y + h - 28, 98, 20); }
    private boolean confirm() { MobTutorialView t = state(); return !t.complete && t.action.equals("tutorial_confirm") && !notes.reviewing(screen.view()); }

    /**
     * Takes left clicks on the panel's controls; modal layers drawn above the panel get the click
     * instead. A confirm carries the step index, so a stale confirm is ignored by the server.
     */
    boolean click(double mx, double my, int button) {
        if (!active() || button != 0 || screen.modal() || notes.size() == 0) return false;
        MobTutorialView t = state();
        if (hit(primary(), mx, my) && t.complete) { MinigamesClient.request("tutorial_menu"); return true; }
        if (hit(primary(), mx, my) && confirm()) { screen.input("tutorial_confirm", t.step); return true; }
        if (hit(previous(), mx, my) && notes.canPrevious()) { notes.previous(); screen.refreshTutorialControls(); return true; }
        if (hit(next(), mx, my) && notes.canNext()) { notes.next(); screen.refreshTutorialControls(); return true; }
        return false;
    }
    private static boolean hit(MobBattleControls.Box b, double mx, double my) { return MobBattleRenderer.hit(mx, my, b.x(), b.y(), b.w(), b.h()); }

    void draw(GuiGraphicsExtractor g) {
        if (!active() || notes.size() == 0) return;
        var font = Minecraft.getInstance().font; MobTutorialView t = state(); MobTutorialNotes.Page page = notes.page();
        GameUiSkin.drawClientPanel(g, x, y, w, h, 0xF2162028, 0xFF617080);
        g.text(font, MobBattleRenderer.text("learn_lesson_" + t.lesson), x + 14, y + 10, 0xFFE5D3AA, false);
        // Steps are 0-based, so step 0 of 5 reads as 1 of 5; a finished lesson shows as done.
        Component progress = t.complete ? MobBattleRenderer.text("learn_done") : MobBattleRenderer.text("battle_tutorial_progress", t.step + 1, t.steps);
        g.text(font, progress, x + w - 124 - font.width(progress), y + 10, 0xFF8FA0AD, false);
        // The note text may use the scores and hand size recorded when the page was added.
        List<FormattedCharSequence> lines = font.split(MobBattleRenderer.text(page.key(), page.playerScore(), page.enemyScore(), page.handSize()), w - 150);
        int ty = y + 27; for (int i = 0; i < Math.min(5, lines.size()); i++, ty += 11) g.text(font, lines.get(i), x + 14, ty, notes.reviewing(screen.view()) ? 0xFF9FADB5 : 0xFFD4DEE6, false);
        control(g, previous(), "<", notes.canPrevious());
        control(g, next(), ">", notes.canNext());
        GameText.centered(g, font, (notes.index() + 1) + "/" + notes.size(), x + w - 63, y + 14, 0xFF9FADB5);
        if (t.complete) control(g, primary(), MobBattleRenderer.text("battle_tutorial_finish").getString(), true);
        else if (confirm()) control(g, primary(), MobBattleRenderer.text("battle_tutorial_next").getString(), true);
        if (!t.free && !t.complete && !notes.reviewing(screen.view())) highlight(g, t.focus);
    }
    private static void control(GuiGraphicsExtractor g, MobBattleControls.Box b, String label, boolean enabled) {
        GameUiSkin.drawClientControl(g, b.x(), b.y(), b.w(), b.h(), enabled, false);
        GameText.centered(g, Minecraft.getInstance().font, label, b.cx(), b.y() + 6, enabled ? 0xFFE5EAF1 : 0xFF8796A5);
    }

    /** Outlines the part of the board the step talks about; targets are already ringed by the board. */
    private void highlight(GuiGraphicsExtractor g, String focus) {
        MobBattleRenderer.Layout field = screen.battlefield(); MobBattleView b = screen.view().battle; if (field == null) return;
        MobBattleHud.Layout hud = MobBattleHud.layout(field); int count = b.hand.size();
        if (focus.equals("pass")) { MobBattleControls.highlightPass(g, MobBattleControls.pass(field)); return; }
        MobBattleControls.Box box = switch (focus) {
            case "own", "crew" -> new MobBattleControls.Box(field.fieldX(), field.rowY(2), field.fieldW(), field.rowY(3) + field.rowHeight() - field.rowY(2));
            case "enemy" -> new MobBattleControls.Box(field.fieldX(), field.rowY(0), field.fieldW(), field.rowY(1) + field.rowHeight() - field.rowY(0));
            case "hand" -> count == 0 ? null : new MobBattleControls.Box(field.handX(count), field.handY(), field.handCardX(count, count - 1) + field.handWidth() - field.handX(count), 70);
            case "card" -> count == 0 ? null : new MobBattleControls.Box(field.handCardX(count, 0), field.handY(), field.handWidth(), 70);
            case "score" -> hud.score(false);
            case "rounds" -> hud.wins(false);
            case "leader" -> MobBattleControls.leader(field);
            case "end_turn", "continue" -> MobBattleControls.endTurn(field);
            case "order" -> b.allies.stream().filter(u -> u.card == 2).findFirst().map(u -> unit(field, b, u)).orElse(null);
            default -> focus.startsWith("socket_") ? socket(field, Integer.parseInt(focus.substring(7))) : null;
        };
        if (box != null) g.outline(box.x() - 2, box.y() - 2, box.w() + 4, box.h() + 4, 0xFFFFD77A);
    }
    private MobBattleControls.Box unit(MobBattleRenderer.Layout field, MobBattleView b, MobBattleView.Unit u) {
        if (screen.scene().active()) return screen.scene().unitBounds(u.uid);
        return new MobBattleControls.Box(field.unitX(9, MobBattlePlacement.slot(b.allies, u)), field.rowY(2 + u.row) + 1, field.cardWidth(), field.cardHeight());
    }
    /** A socket packs row and slot as row * 9 + slot on the player's side. */
    private MobBattleControls.Box socket(MobBattleRenderer.Layout field, int socket) {
        if (!screen.scene().active()) return new MobBattleControls.Box(field.unitX(9, socket % 9), field.rowY(2 + socket / 9) + 1, field.cardWidth(), field.cardHeight());
        List<MobBattleScene.Point> corners = screen.scene().slotCorners(socket / 9, socket % 9, false); if (corners.isEmpty()) return null;
        double minX = corners.stream().mapToDouble(MobBattleScene.Point::x).min().orElse(0), maxX = corners.stream().mapToDouble(MobBattleScene.Point::x).max().orElse(0);
        double minY = corners.stream().mapToDouble(MobBattleScene.Point::y).min().orElse(0), maxY = corners.stream().mapToDouble(MobBattleScene.Point::y).max().orElse(0);
        return new MobBattleControls.Box((int) minX, (int) minY, (int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY));
    }
}
