package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The modal for a pending card choice. A tribute offers accept (0) and decline (1); create and
 * target choices offer their cards, and the picked index is sent as "choose".
 */
final class MobMechanicChoiceUi {
    /**
     * Panel centred in a w x h screen. Cards are 72x104 and 88 px apart; tribute buttons are 110x20.
     * Three cards give a 296 px wide panel.
     */
    private record Grid(MobBattleView.Choice choice, int w, int h) {
        boolean tribute() { return choice.kind.equals("tribute"); }
        int count() { return tribute() ? 2 : choice.cards.size(); }
        int panelW() { return Math.max(296, tribute() ? 2 * 110 + 12 + 40 : count() * 88 + 32); }
        int panelH() { return tribute() ? 110 : 190; }
        int x() { return (w - panelW()) / 2; }
        int y() { return (h - panelH()) / 2; }
        MobBattleControls.Box option(int index) {
            if (tribute()) return new MobBattleControls.Box(w / 2 - 116 + index * 122, y() + 70, 110, 20);
            return new MobBattleControls.Box((w - count() * 88 + 16) / 2 + index * 88, y() + 46, 72, 104);
        }
        int hit(double mx, double my) {
            for (int i = 0; i < count(); i++) { var b = option(i); if (MobBattleRenderer.hit(mx, my, b.x(), b.y(), b.w(), b.h())) return i; }
            return -1;
        }
    }

    /** The option index under the pointer, or -1. */
    static int hit(MobBattleView.Choice choice, int w, int h, double mx, double my) { return new Grid(choice, w, h).hit(mx, my); }

    static void draw(GuiGraphicsExtractor g, GameDocument d, MobBattleView.Choice choice, int w, int h, int mx, int my) {
        var grid = new Grid(choice, w, h); var font = Minecraft.getInstance().font; int hovered = grid.hit(mx, my);
        g.nextStratum(); g.fill(0, 0, w, h, 0x700B111A);
        GameFlyoutUi.drawPanel(g, grid.x(), grid.y(), grid.panelW(), grid.panelH());
        g.text(font, MobBattleRenderer.text("battle_choice_" + choice.kind), grid.x() + 20, grid.y() + 16, 0xFFE5EAF1, false);
        // The server resolves the choice itself when its ticks run out; 20 ticks are one second.
        var time = MobBattleRenderer.text("battle_choice_time", (choice.ticks + 19) / 20);
        g.text(font, time, grid.x() + grid.panelW() - 20 - font.width(time), grid.y() + 16, 0xFF9DCAC3, false);
        for (int i = 0; i < grid.count(); i++) {
            var b = grid.option(i);
            if (grid.tribute()) {
                GameUiSkin.drawClientControl(g, b.x(), b.y(), b.w(), b.h(), true, i == hovered);
                GameText.centered(g, font, MobBattleRenderer.text(i == 0 ? "battle_choice_accept" : "battle_choice_decline"), b.cx(), b.y() + 6, 0xFFE5EAF1);
                continue;
            }
            int id = choice.cards.get(i);
            MobBattleRenderer.card(g, d, id, MobBattleRenderer.definition(d, id).power(), false, b.x(), b.y(), b.w(), b.h());
            if (i == hovered) g.outline(b.x() - 2, b.y() - 2, b.w() + 4, b.h() + 4, 0xFFE1D2A5);
            // Names wrap at the card width, at most two lines of 10 px.
            int ty = b.y() + b.h() + 4; var lines = font.split(MobBattleRenderer.name(d, id), b.w() + 12);
            for (int l = 0; l < Math.min(2, lines.size()); l++, ty += 10) g.text(font, lines.get(l), b.x() - 6, ty, 0xFFBEC9D6, false);
        }
        g.nextStratum();
    }

    private MobMechanicChoiceUi() {}
}
