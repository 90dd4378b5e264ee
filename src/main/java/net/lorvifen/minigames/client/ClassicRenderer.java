/*
 * Draws one of three classic boards into a GUI extractor, chosen by the document's type string: a
 * row of doors, a three-reel slot machine, or a grid of cards. Any other type gets only the shared
 * board background. Layout comes from BoardGeometry grids, and per-slot state comes from the
 * view's visible, selected, stopped and matched arrays; indices past their ends fall back to
 * defaults. Each slot draws its art first, then moves to a new stratum and pushes a pose
 * translated forward so labels and highlights sit above item icons. Animation reads
 * System.nanoTime directly, so frames change without any stored state.
 */
package net.lorvifen.minigames.client;

import java.util.stream.IntStream;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.language.I18n;

final class ClassicRenderer {
    /**
     * x, y, w and h are the board bounds shared by every layout; cardSize is used only by the
     * memory layout.
     */
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w, int h, int cardSize) {
        Font font = Minecraft.getInstance().font;
        GameAssetArt.board(g, d, x, y, w, h);
        switch (d.type) {
            case "monty" -> {
                BoardGeometry.Grid grid = BoardGeometry.monty(d, x, y, w, h);
                int doorW = grid.size(), doorH = BoardGeometry.montyDoorHeight(doorW);
                // The stage starts 12 px left of the first door and spans every door plus 18 px;
                // three doors 60 px wide give stageW 198.
                int stageX = grid.x() - 12, stageW = doorW * d.doors + 18;
                g.fill(stageX + 7, grid.y() + doorH + 11, stageX + stageW + 9, grid.y() + doorH + 22, 0x99000000);
                GameAssetArt.tile(g, d, "platform", stageX, grid.y() + doorH - 7, stageW, 28, 32);
                GameAssetArt.tile(g, d, "platform", stageX + 5, grid.y() - 15, stageW - 10, 15, 32);
                for (int i = 0; i < d.doors; i++) {
                    int px = grid.x() + i * doorW, py = grid.y(), dw = doorW - 8;
                    // A value of 0 draws a closed door, 2 draws the prize, and any other value
                    // draws the empty prize; doors beyond the visible array stay closed.
                    int content = i < v.visible.length ? v.visible[i] : 0;
                    g.fill(px + 5, py + 6, px + dw + 5, py + doorH + 6, 0x76000000);
                    GameAssetArt.surface(g, d, i == v.selected ? "selected_frame" : "frame", px, py, dw, doorH);
                    GameAssetArt.surface(g, d, "door_back", px + 5, py + 5, dw - 10, doorH - 10);
                    // The panel width never drops below 22, and each half is (doorH - 22) / 2
                    // tall, so doorH 100 gives two 39 px halves.
                    int pw = Math.max(22, dw - 18), panelX = px + (dw - pw) / 2, panel = (doorH - 22) / 2;
                    if (content == 0) {
                        GameAssetArt.surface(g, d, "door_top", panelX, py + 7, pw, panel);
                        GameAssetArt.surface(g, d, "door_bottom", panelX, py + 7 + panel, pw, panel);
                        // A dark seam across the middle plus a small gold handle near the right
                        // edge mark the door as closed.
                        g.fill(panelX + 4, py + doorH / 2 - 1, panelX + pw - 4, py + doorH / 2 + 1, 0xaa2b1b10);
                        g.fill(panelX + pw - 9, py + doorH / 2 - 3, panelX + pw - 6, py + doorH / 2, 0xffe4c071);
                    } else {
                        // The revealed icon is capped at 56 px and shrinks with narrow doors.
                        int size = Math.min(56, dw - 14);
                        g.fill(px + 8, py + 12, px + dw - 8, py + doorH - 17, content == 2 ? 0x6685f2ff : 0x55320f08);
                        GameAssetArt.item(g, d, content == 2 ? "prize" : "empty_prize", px + (dw - size) / 2, py + (doorH - size) / 2 - 3, size);
                    }
                    // Keep selection and numbers above item render primitives.
                    g.nextStratum();
                    g.pose().pushMatrix();
                    // The overlay is pushed 300 units forward so the outline and number draw over
                    // the door art.
                    PortGui.translate(g, 0, 0, 300);
                    if (i == v.selected) {
                        // The sine argument advances one radian every 0.18 s, so the pulse repeats
                        // about every 1.13 s; phase runs 0 to 1 and alpha runs 150 to 240.
                        float phase = 0.5f + 0.5f * (float) Math.sin(System.nanoTime() / 180_000_000.0);
                        int alpha = (int) (150 + 90 * phase);
                        // Alpha is shifted into the top byte and combined with the RGB gold to
                        // form an ARGB colour.
                        g.outline(px - 2, py - 2, dw + 4, doorH + 4, (alpha << 24) | 0xffd469);
                    }
                    // Door labels are 1-based.
                    String number = Integer.toString(i + 1);
                    g.fill(px + dw / 2 - 10, py + doorH - 19, px + dw / 2 + 10, py + doorH - 5, 0xd818120d);
                    GameText.centered(g, font, number, px + dw / 2, py + doorH - 16, 0xffffe6bc);
                    // A second stratum change keeps whatever is drawn next separate from this
                    // door's overlay.
                    g.nextStratum();
                    g.pose().popMatrix();
                }
                // Legend icons for prize and empty prize sit in the bottom corners of the board.
                GameAssetArt.item(g, d, "prize", x + 24, y + h - 58, 34);
                GameAssetArt.item(g, d, "empty_prize", x + w - 58, y + h - 58, 34);
            }
            case "slots" -> {
                BoardGeometry.Grid grid = BoardGeometry.slots(x, y, w, h);
                // The machine housing is three reels wide plus 20 px.
                int reelX = grid.x(), reelY = grid.y(), reelW = grid.size(), machineW = reelW * 3 + 20;
                g.fill(reelX - 4, reelY + 112, reelX + machineW + 5, reelY + 126, 0x99000000);
                GameAssetArt.tile(g, d, "housing", reelX - 10, reelY - 30, machineW, 148, 32);
                GameAssetArt.sign(g, d, reelX + 18, reelY - 22, machineW - 56, 18);
                GameText.centered(g, font, GameRenderer.ComponentText("slots_jackpot"), reelX + (machineW - 20) / 2, reelY - 17, 0xffffd56c);
                // A gold line across the reels marks the pay line.
                g.fill(reelX + 7, reelY + 64, reelX + reelW * 3 - 7, reelY + 68, 0x99ffd35c);
                for (int i = 0; i < 3; i++) {
                    int px = reelX + i * reelW, cell = reelW - 8;
                    GameAssetArt.surface(g, d, "reel_frame", px, reelY, cell, 92);
                    GameAssetArt.surface(g, d, "reel_back", px + 5, reelY + 6, cell - 10, 58);
                    int symbol = i < v.visible.length ? v.visible[i] : 0;
                    // Only reels still spinning in the "spin" phase scroll; every other case shows
                    // a fixed icon.
                    if (v.phase.equals("spin") && !v.stopped[i]) {
                        int icon = Math.min(46, cell - 18), step = icon + 18;
                        // Milliseconds are offset by 43 per reel so the reels scroll out of step;
                        // one step of scroll takes 180 ms, so with step 64 and t % 180 = 90 the
                        // offset is 32.
                        long t = System.nanoTime() / 1_000_000L + i * 43;
                        int offset = (int) (t % 180L * step / 180L);
                        // Clipping to the reel window hides the parts of the two scrolling icons
                        // that fall outside it.
                        GameRenderer.scissor(g, px + 5, reelY + 6, px + cell - 5, reelY + 64);
                        // The current symbol and the next one, one step above, scroll together;
                        // floorMod wraps indices, so symbol 4 with 5 symbols pairs with symbol 0.
                        GameRenderer.item(g, d.symbols.get(Math.floorMod(symbol, d.symbols.size())), px + (cell - icon) / 2, reelY + 6 + offset, icon);
                        GameRenderer.item(g, d.symbols.get(Math.floorMod(symbol + 1, d.symbols.size())), px + (cell - icon) / 2, reelY + 6 + offset - step, icon);
                        GameRenderer.endScissor(g);
                    } else {
                        int icon = Math.min(46, cell - 18);
                        GameRenderer.item(g, d.symbols.get(Math.floorMod(symbol, d.symbols.size())), px + (cell - icon) / 2, reelY + 12, icon);
                    }
                    // Confine the label sign and lamps to their own stratum above the reel items.
                    g.nextStratum();
                    g.pose().pushMatrix();
                    PortGui.translate(g, 0, 0, 300);
                    GameAssetArt.sign(g, d, px + 3, reelY + 69, cell - 6, 17);
                    // One more unit forward puts the label text above its sign.
                    PortGui.translate(g, 0, 0, 1);
                    // The label key is "ready" in the ready phase and "pulling" in the pull phase;
                    // otherwise it depends on whether this reel has stopped.
                    var state = GameRenderer.ComponentText(v.phase.equals("ready") ? "ready" : v.phase.equals("pull") ? "pulling" : v.stopped[i] ? "stopped" : "spinning");
                    GameText.centered(g, font, state, px + cell / 2, reelY + 73, 0xffffe6bc);
                    GameAssetArt.surface(g, d, v.stopped[i] ? "lamp_on" : "lamp_off", px + cell / 2 - 9, reelY + 94, 18, 18);
                    g.nextStratum();
                    g.pose().popMatrix();
                }
                // The lever sits where BoardGeometry places it for these bounds, independent of
                // the reel grid.
                int lever = BoardGeometry.slotsLeverX(x, y, w, h);
                int leverY = BoardGeometry.slotsLeverY(x, y, w, h);
                GameRenderer.lever(g, d, lever, leverY, v);
            }
            case "memory" -> {
                BoardGeometry.Grid grid = BoardGeometry.memory(d, x, y, w, h, cardSize);
                // Board size in pixels is the grid's column and row counts times the square card
                // size.
                int card = grid.size(), boardW = grid.columns() * card, boardH = grid.rows() * card;
                g.fill(grid.x() + 7, grid.y() + 8, grid.x() + boardW + 9, grid.y() + boardH + 10, 0x88000000);
                GameAssetArt.tile(g, d, "platform", grid.x() - 8, grid.y() - 8, boardW + 16, boardH + 16, 32);
                // Cards are laid out row-major; with 4 columns, card 6 sits in column 2, row 1.
                for (int i = 0; i < d.rows * d.columns; i++) {
                    int px = grid.x() + (i % d.columns) * card, py = grid.y() + (i / d.columns) * card;
                    // Cards missing from the view arrays count as unmatched and face down (-1).
                    boolean done = i < v.matched.length && v.matched[i];
                    int value = i < v.visible.length ? v.visible[i] : -1;
                    if (done) g.fill(px - 1, py - 1, px + card + 1, py + card + 1, 0x887ff5e7);
                    GameAssetArt.surface(g, d, done ? "matched_frame" : "frame", px + 2, py + 2, card - 4, card - 4);
                    // A negative value means face down.
                    if (value < 0) {
                        GameAssetArt.surface(g, d, "card_back", px + 5, py + 5, card - 10, card - 10);
                        // The "cobblemon" theme shows an item on the card back; every other theme
                        // draws a small plus sign.
                        if (d.theme.equals("cobblemon")) {
                            GameRenderer.item(g, "cobblemon:slate_ball", px + 8, py + 8, Math.max(4, card - 16));
                        } else {
                            int cx = px + card / 2, cy = py + card / 2;
                            g.fill(cx - 1, cy - 7, cx + 2, cy + 8, 0x88f1d79a);
                            g.fill(cx - 7, cy - 1, cx + 8, cy + 2, 0x88f1d79a);
                        }
                    } else {
                        GameAssetArt.surface(g, d, "card_face", px + 5, py + 5, card - 10, card - 10);
                        GameRenderer.item(g, d.symbols.get(Math.floorMod(value, d.symbols.size())), px + 8, py + 8, Math.max(4, card - 16));
                    }
                }
                // Each matched pair flags two cards, so the flag count is halved: 6 flagged cards
                // give 3 pairs.
                int pairs = v.matched.length == 0 ? 0 : (int) IntStream.range(0, v.matched.length).filter(j -> v.matched[j]).count() / 2;
                GameAssetArt.tile(g, d, "platform", x + w / 2 - 72, y + 15, 144, 20, 32);
                // The total is rows * columns / 2 with integer division, so an odd card count
                // rounds down.
                GameText.centered(g, font, I18n.get("ui.lorvifen_minigames.pairs_value", pairs, d.rows * d.columns / 2), x + w / 2, y + 20, 0xffffe6bc);
            }
        }
    }
}
