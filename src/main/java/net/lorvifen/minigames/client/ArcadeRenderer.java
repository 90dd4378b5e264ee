/*
 * Draws the play area for the three arcade minigames from a game document and a live view
 * snapshot. extractRenderState draws the shared board art, then the whack, timing or high-low
 * scene chosen by the document type, then a round header on top. Layers are separated with
 * nextStratum calls and pushed pose matrices translated along z, and each push is matched by a
 * pop. The card helper draws one high-low card. Animations read System.nanoTime directly, so
 * pulses keep moving even while the view is unchanged.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class ArcadeRenderer {
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w, int h) {
        var font = Minecraft.getInstance().font;
        GameAssetArt.board(g, d, x, y, w, h);
        // The total shown in the round header depends on the type: waves for whack, timingRounds
        // for timing, and highlowGoal for any other type.
        int total = d.type.equals("whack") ? d.arcade.waves : d.type.equals("timing") ? d.arcade.timingRounds : d.arcade.highlowGoal;
        if (d.type.equals("whack")) { var grid = BoardGeometry.whack(d, x, y, w, h);
            int cell = grid.size(), gardenW = grid.columns() * cell, gardenH = grid.rows() * cell;
            g.fill(grid.x() + 7, grid.y() + 9, grid.x() + gardenW + 10, grid.y() + gardenH + 12, 0x88000000);
            GameAssetArt.tile(g, d, "path", grid.x() - 8, grid.y() - 8, gardenW + 16, gardenH + 16, 32);
            // Holes fill the grid row by row: with 3 columns, hole 4 lands in column 4 % 3 = 1,
            // row 4 / 3 = 1.
            for (int i = 0; i < d.arcade.holes; i++) { int px = grid.x() + i % grid.columns() * cell, py = grid.y() + i / grid.columns() * cell;
                GameAssetArt.tile(g, d, "soil", px + 4, py + 4, cell - 8, cell - 8, 32);
                g.fill(px + 8, py + cell - 16, px + cell - 8, py + cell - 9, 0x55000000);
                g.nextStratum();
                // A view shorter than the hole count leaves the extra holes empty (state 0);
                // states 1 and 2 show a target or trap, 3 shows "hit", and any other non-zero
                // state shows "trap".
                int state = i < v.visible.length ? v.visible[i] : 0;
                int potSize = Math.min(46, cell * 3 / 5);
                // Rise ramps in over the first 4 ticks and out over the last 4 ticks of the
                // exposure, capped at 1: exposure 20 at tick 2 gives min(0.5, 4.5) = 0.5; past the
                // exposure it goes negative and Math.max clamps it to 0.
                if (state == 1 || state == 2) { float rise = Math.min(1f, Math.min(v.roundTicks / 4f, (d.arcade.exposure - v.roundTicks) / 4f));
                    // Clipping to the hole keeps the rising sprite inside its cell; the pot is
                    // drawn after the clip ends, so it covers the sprite's lower part.
                    GameRenderer.scissor(g, px + 3, py + 3, px + cell - 3, py + cell - 3);
                    if (state == 2) WhackDiglettAppearance.drawTrap(g, d.arcade.trapEntity, px + cell / 6, py + 2,
                            cell - cell / 3, Math.max(16, cell - potSize + 12), d.arcade, Math.max(0f, rise));
                    else WhackDiglettAppearance.drawTarget(g, d.arcade.targetEntity, px + cell / 6, py + 2,
                            cell - cell / 3, Math.max(16, cell - potSize + 12), d.arcade, Math.max(0f, rise));
                    GameRenderer.endScissor(g);
                } GameAssetArt.item(g, d, "pot", px + (cell - potSize) / 2, py + cell - potSize, potSize);
                g.nextStratum(); g.pose().pushMatrix(); PortGui.translate(g, 0d, 0d, 300d);
                if (state == 1 || state == 2) { int ring = state == 1 ? 0xaa9dff71 : 0xaaff6b5f;
                    // Pulse swings 0..1 over about 0.8 s, offset by hole index so rings do not
                    // pulse together; the outline inset moves between 5 and 3 px.
                    float pulse = 0.5f + 0.5f * (float)Math.sin(System.nanoTime() / 130_000_000d + i); int inset = (int)(5f - 2f * pulse); g.outline(px + inset, py + inset, cell - inset * 2, cell - inset * 2, ring); }
                // Targets and hits share the green label colour; traps and trap results use the
                // orange one.
                if (state != 0) GameText.centered(g, font, state == 1 ? "+" : state == 2 ? "!" : GameRenderer.ComponentText(state == 3 ? "hit" : "trap"), px + cell / 2, py + cell - 14, state == 1 || state == 3 ? -4980859 : -24165); g.nextStratum(); g.pose().popMatrix(); }
            GameAssetArt.item(g, d, "accent_left", x + 16, y + h - 48, 24); GameAssetArt.item(g, d, "accent_right", x + w - 42, y + h - 48, 24); }
        else if (d.type.equals("timing")) { int track = x + 28, trackY = y + Math.max(88, Math.min(h / 2 - 12, h - 144)), trackW = w - 56;
            int lampSize = Math.min(28, (w - 64) / d.arcade.timingRounds), lampX0 = x + (w - lampSize * d.arcade.timingRounds) / 2;
            // Score is read as a percentage of rounds: score 60 with 5 rounds lights 60 * 5 / 100
            // = 3 lamps.
            for (int i = 0; i < d.arcade.timingRounds; i++) GameAssetArt.surface(g, d, i < v.score * d.arcade.timingRounds / 100 ? "lamp_on" : "lamp_off", lampX0 + i * lampSize, Math.max(y + 46, trackY - 90), lampSize, lampSize);
            g.fill(track + 5, trackY + 44, track + trackW + 9, trackY + 56, 0x88000000); GameAssetArt.tile(g, d, "housing", track - 10, trackY - 16, trackW + 20, 72, 32); GameAssetArt.tile(g, d, "track", track, trackY, trackW, 36, 32);
            // Red bands mark the first and last tenth of the track.
            g.fill(track, trackY, track + trackW / 10, trackY + 36, 0x66d43c32); g.fill(track + trackW * 9 / 10, trackY, track + trackW, trackY + 36, 0x66d43c32);
            // Zone and cursor use a 0..1000 scale mapped onto trackW: with trackW 400, zoneStart
            // 450 sits 180 px in; the zone is drawn only when it has positive length and never
            // narrower than 1 px.
            if (v.zoneEnd > v.zoneStart) { int zoneX = track + trackW * v.zoneStart / 1000, zoneW = Math.max(1, trackW * (v.zoneEnd - v.zoneStart) / 1000); GameAssetArt.tile(g, d, "zone", zoneX, trackY, zoneW, 32, 32); }
            // Halo alpha pulses between 100 and 180 and is ORed into the top byte of the colour.
            int cursor = track + trackW * v.cursor / 1000; g.nextStratum(); int halo = (int)(100 + 80 * (0.5 + 0.5 * Math.sin(System.nanoTime() / 100_000_000d))); g.fill(cursor - 4, trackY - 7, cursor + 5, trackY + 43, halo << 24 | 0xffe5aa); g.fill(cursor - 1, trackY - 7, cursor + 2, trackY + 43, -3899); g.nextStratum(); GameAssetArt.item(g, d, "pointer", cursor - 14, trackY - 33, 28); g.pose().pushMatrix(); PortGui.translate(g, 0d, 0d, 300d); g.text(font, "0", track, trackY + 43, -6378315, false); String end = "1000"; g.text(font, end, track + trackW - font.width(end), trackY + 43, -6378315, false); g.pose().popMatrix();
            GameAssetArt.sign(g, d, x + w / 2 - 110, y + h - 68, 220, 22); GameText.centered(g, font, GameRenderer.ComponentText("timing_help"), x + w / 2, y + h - 61, -6468); }
        else if (d.type.equals("highlow")) { int cardW = Math.min(108, (w - 92) / 2), cardH = Math.min(148, h - 176), gap = 42; int cardY = y + Math.max(62, Math.min(h / 2 - cardH / 2 - 12, h - cardH - 116)), leftX = x + (w - cardW * 2 - gap) / 2;
            GameAssetArt.tile(g, d, "table", x + 22, cardY - 30, w - 44, cardH + 74, 48); g.fill(x + 34, cardY + cardH + 18, x + w - 34, cardY + cardH + 25, 0x55000000); g.nextStratum();
            // visible[0] is the current card and visible[1] the next; a missing entry becomes 0,
            // which card draws as "?".
            card(g, d, leftX, cardY, cardW, cardH, v.visible.length > 0 ? v.visible[0] : 0, "current_card"); card(g, d, leftX + cardW + gap, cardY, cardW, cardH, v.visible.length > 1 ? v.visible[1] : 0, "next_card");
            // The arrow replaces "?" once the next card is known.
            g.pose().pushMatrix(); PortGui.translate(g, 0d, 0d, 310d); GameText.centered(g, font, v.visible.length > 1 ? "→" : "?", x + w / 2, cardY + cardH / 2 - 4, -1587333); g.nextStratum(); g.pose().popMatrix();
            GameAssetArt.sign(g, d, x + w / 2 - 110, y + h - 68, 220, 22); GameText.centered(g, font, I18n.get("ui.lorvifen_minigames.bank_value", v.score), x + w / 2, y + h - 61, -9081); }
        // The header sign and text sit on raised z layers over the scene; the round label appears
        // only when round is above 0.
        g.nextStratum(); g.pose().pushMatrix(); PortGui.translate(g, 0d, 0d, 300d); GameAssetArt.sign(g, d, x + w / 2 - 72, y + 12, 144, 22); PortGui.translate(g, 0d, 0d, 10d); if (v.round > 0) {
            String roundText = I18n.get("ui.lorvifen_minigames.round_value", v.round, total); int rx = x + (w - font.width(roundText)) / 2;
            // Each character is drawn separately, advancing by its own width, so the run still
            // spans the font.width used for centring.
            for (int i = 0; i < roundText.length(); i++) { String visible = roundText.substring(i, i + 1); g.text(font, visible, rx, y + 19, -6468, false); g.nextStratum(); rx += font.width(visible); } } g.nextStratum(); g.pose().popMatrix(); }

    /**
     * Draws one high-low card with its caption above; value is a rank, 0 meaning unknown.
     */
    private static void card(GuiGraphicsExtractor g, GameDocument d, int x, int y, int w, int h, int value, String key) { var font = Minecraft.getInstance().font;
        g.fill(x + 7, y + 8, x + w + 9, y + h + 10, 0x88000000);
        GameAssetArt.item(g, d, "card_frame", x - 8, y - 4, w + 16);
        g.nextStratum(); g.pose().pushMatrix(); PortGui.translate(g, 0d, 0d, 200d);
        GameAssetArt.surface(g, d, "card_face", x + 8, y + 8, w - 16, h - 16);
        g.outline(x + 8, y + 8, w - 16, h - 16, 0xff9d8352); g.nextStratum(); GameText.centered(g, font, GameRenderer.ComponentText(key), x + w / 2, y - 18, -6468);
        // Ranks 1, 11, 12 and 13 become A, J, Q and K; 0 becomes "?"; other values print as
        // numbers.
        String rank = value == 0 ? "?" : value == 1 ? "A" : value == 11 ? "J" : value == 12 ? "Q" : value == 13 ? "K" : String.valueOf(value); g.pose().pushMatrix();
        // The large rank is translated to the card centre and then scaled 2.6x, so it is drawn at
        // 0,0 in the scaled space.
        PortGui.translate(g, x + w / 2, y + h / 2 - 8); PortGui.scale(g, 2.6f, 2.6f); GameText.centered(g, font, rank, 0, 0, -12900585); g.nextStratum(); g.pose().popMatrix();
        // Small corner ranks go top-left and bottom-right, the latter right-aligned by the rank's
        // width.
        g.text(font, rank, x + 14, y + 15, -10866404, false); g.text(font, rank, x + w - 14 - font.width(rank), y + h - 23, -10866404, false);
        g.pose().popMatrix(); }
}
