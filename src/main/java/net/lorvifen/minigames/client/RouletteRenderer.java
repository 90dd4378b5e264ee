/*
 * Draws a roulette minigame: a wheel with prize icons and, when the player toggles it on, a
 * scrollable prize list beside or below it. A screen adds the toggle button with controls, calls
 * extractRenderState each frame, and forwards wheel, press, move and release events to scroll,
 * click, drag and release. All of these share one Motion record per document in a weak-keyed map.
 * Rendering stores the list's content height there, and the input methods clamp against it, so it
 * is zero until the first frame. drag only acts after click has started a drag and saved the list
 * geometry.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GameLayout;
import net.lorvifen.minigames.model.RouletteConfig;
import net.lorvifen.minigames.model.WorkstationView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class RouletteRenderer {
    /**
     * Weak keys let a document's entry be dropped once nothing else references the document.
     */
    private static final Map<GameDocument, Motion> MOTION = new WeakHashMap<>();
    private static final class Motion {
        /**
         * from/to are the interpolation endpoints in degrees and stamp is when the current move
         * began, in ms. scroll is a pixel offset into the list, total is the list content height
         * from the last frame, listY/listH are saved by click for drag, grab is the pointer offset
         * inside the thumb, and done holds the previous frame's done flag.
         */
        double from, to, grab; long stamp; int scroll, total; int listY, listH; boolean done, dragging;
    }
    static double scale(ScaledGameScreen owner) {
        double fitted = Math.min(owner.width / 640.0, owner.height / 360.0);
        double appScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Snaps to a whole number of physical pixels per unit. With fitted 1.2 and GUI scale 2,
        // floor(2.4)=2 gives 1.0. The epsilon keeps a product like 2.9999999 from flooring to 2.
        return Math.max(1.0, Math.floor(fitted * appScale + 1.0E-6)) / appScale;
    }
    static GameLayout.Rect board(JsonObject layout, int width) {
        GameLayout.Rect board = GameLayout.rect(layout, "lorvifen_minigames:board");
        int boardY = board.y() * 2 / 3;
        // Layout units are scaled by 2/3 inside a 640-wide area centred horizontally. The height
        // is cut so the board ends by y=324. For example, y 30 and h 480 become 20 and min(320,
        // 304)=304.
        return new GameLayout.Rect((width - 640) / 2 + board.x() * 2 / 3, boardY, board.w() * 2 / 3, Math.min(board.h() * 2 / 3, 324 - boardY));
    }
    private static double angle(GameView view, Motion motion) {
        long now = System.nanoTime() / 1_000_000L;
        // Linear easing over 100 ms. Stamp starts at 0, so the first call sees progress 1 and
        // animates from 0 to the first target.
        double progress = Math.min(1.0, (now - motion.stamp) / 100.0);
        double live = motion.from + (motion.to - motion.from) * progress;
        if (motion.to != view.rouletteAngle) {
            // A lower target starts the animation again from zero;
            // a higher one continues from the current visual angle.
            motion.from = view.rouletteAngle < motion.to ? 0.0 : live; motion.to = view.rouletteAngle; motion.stamp = now;
        }
        // A finished spin shows the exact target, with no easing.
        return view.done ? view.rouletteAngle : motion.from + (motion.to - motion.from) * Math.min(1.0, (now - motion.stamp) / 100.0);
    }
    static void controls(ScaledGameScreen owner) {
        String show = "roulette_prizes_show";
        String hide = "roulette_prizes_hide";
        // Sized to the wider of the two labels so the button does not resize when it toggles.
        int width = Math.max(owner.uiFont().width(owner.text(show)), owner.uiFont().width(owner.text(hide))) + 20;
        owner.addControl(new DrmEditorUi.SkinButton(owner.logicalWidth - width - 16, 16, width,
                owner.text(MinigamesClientConfig.roulettePrizes() ? hide : show), button -> {
            MinigamesClientConfig.toggleRoulettePrizes();
            button.setMessage(owner.text(MinigamesClientConfig.roulettePrizes() ? hide : show));
        }));
    }
    private static int listWidth(int w) { return Math.min(268, Math.max(156, w * 2 / 5)); }
    /**
     * Wide areas give the wheel the full height. Narrow ones give it between 72 and min(w, h/2).
     */
    private static int wheelHeight(int w, int h) { return w < 360 ? Math.max(72, Math.min(w, h / 2)) : h; }
    /** Side by side on wide areas; narrow areas stack the list below the wheel. */
    static GameLayout.Rect listRect(int x, int y, int w, int h) {
        int wh = wheelHeight(w, h);
        // With w=300 and h=400 the wheel takes 200 and the list starts 208 below with height 192.
        // With w=600 the list is 240 wide at x+360.
        return w < 360 ? new GameLayout.Rect(x, y + wh + 8, w, h - wh - 8) : new GameLayout.Rect(x + w - listWidth(w), y, listWidth(w), h);
    }
    static boolean scroll(GameDocument d, double px, double py, double amount, int x, int y, int w, int h) {
        if (!MinigamesClientConfig.roulettePrizes()) return false;
        GameLayout.Rect p = listRect(x, y, w, h);
        // The 28-pixel header band does not scroll.
        if (px < p.x() || px >= p.x() + p.w() || py < p.y() + 28 || py >= p.y() + p.h()) return false;
        Motion m = MOTION.computeIfAbsent(d, key -> new Motion());
        // Each wheel notch moves 28 px, and positive amounts move toward the top. The range is
        // clamped to content height minus the visible listH-34.
        m.scroll = Math.max(0, Math.min(Math.max(0, m.total - p.h() + 34), m.scroll - (int) (amount * 28)));
        return true;
    }
    static boolean click(GameDocument d, double px, double py, int x, int y, int w, int h) {
        if (!MinigamesClientConfig.roulettePrizes()) return false;
        // Geometry is saved here because drag reads it from Motion, not from its own arguments.
        GameLayout.Rect p = listRect(x, y, w, h); Motion m = MOTION.computeIfAbsent(d, key -> new Motion()); int listY = p.y(), listH = p.h(); m.listY = listY; m.listH = listH;
        int track = listH - 38;
        int max = m.total - listH + 34;
        // Only the scrollbar column counts, and only when there is something to scroll, which also
        // keeps total nonzero for the division below.
        if (max <= 0 || px < p.x() + p.w() - 18 || px >= p.x() + p.w() - 2 || py < listY + 32 || py >= listY + listH - 6) return false;
        // The thumb length is proportional to the visible fraction, but never below 12.
        int thumb = Math.max(12, track * (listH - 34) / m.total);
        int thumbY = listY + 32 + (track - thumb) * m.scroll / max;
        // Pressing on the thumb keeps the pointer's offset inside it. Pressing elsewhere on the
        // track centres the thumb on the pointer, and the immediate drag call jumps there.
        m.dragging = true; m.grab = py >= thumbY && py < thumbY + thumb ? py - thumbY : thumb / 2.0; drag(d, py, listY, listH); return true;
    }
    static boolean drag(GameDocument d, double py, int listY, int listH) {
        Motion m = MOTION.get(d); if (m == null || !m.dragging) return false; int y = m.listY, h = m.listH;
        // The track starts below the header and bottom inset; convert to the full scroll range.
        int track = h - 38, thumb = Math.max(12, track * (h - 34) / m.total), range = Math.max(1, track - thumb), max = m.total - h + 34;
        // Maps thumb travel to scroll. With track 162, thumb 40, range 122 and max 244, a pointer
        // 61 px into the track with grab 0 gives scroll 122. Range is at least 1 so a full-length
        // thumb cannot divide by zero.
        m.scroll = (int) Math.max(0, Math.min(max, ((py - y - 32.0 - m.grab) * max / range))); return true;
    }
    /**
     * Returns true only when a drag was active, so the caller knows the release was consumed.
     */
    static boolean release(GameDocument d) { Motion m = MOTION.get(d); if (m == null || !m.dragging) return false; m.dragging = false; return true; }
    /** `x,y,w,h` is the roulette feature area; only the integrated prize list scrolls. */
    static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v, int x, int y, int w, int h, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance(); Font fr = mc.font; Motion m = MOTION.computeIfAbsent(d, key -> new Motion());
        RouletteConfig c = d.roulette; GameLayout.Rect p = listRect(x, y, w, h);
        int panelW = p.w(), listX = p.x(), listY = p.y(), listH = p.h();
        int wheelW = w < 360 ? w : w - panelW - 10, wheelH = wheelHeight(w, h);
        boolean showPrizes = MinigamesClientConfig.roulettePrizes();
        int rotorPanelX = x, rotorPanelW = wheelW, rotorPanelH = wheelH;
        if (!showPrizes) {
            // With the list hidden, the wheel panel is centred and may be 32 px wider than it is
            // tall.
            rotorPanelW = Math.min(w, h + 32);
            rotorPanelH = h;
            rotorPanelX = x + (w - rotorPanelW) / 2;
        }
        // Blank stacks are used while no world is loaded.
        ArrayList<ItemStack> items = new ArrayList<>(); for (RouletteConfig.Prize prize : c.prizes) items.add(mc.level == null ? ItemStack.EMPTY : RewardDisplay.stack(prize));
        if (d.assets.overrides.containsKey("roulette.background")) { GameAssetArt.tile(g, d, "background", rotorPanelX, y, rotorPanelW, rotorPanelH, 32); g.fill(rotorPanelX, y, rotorPanelX + rotorPanelW, y + rotorPanelH, 0x80131D15); }
        else { GameUiSkin.drawClientPanel(g, rotorPanelX, y, rotorPanelW, rotorPanelH, 0xFF182021, 0xFF475051); }
        // The margins leave 20 px under the wheel for the result line, which is also why cy is
        // shifted up by 10.
        float radius = Math.max(12.0f, Math.min((rotorPanelW - 34) / 2.0f, (rotorPanelH - 54) / 2.0f));
        float cx = rotorPanelX + rotorPanelW / 2.0f, cy = y + (rotorPanelH - 20) / 2.0f;
        WorkstationView rotorState = WorkstationView.rouletteIdle(c);
        rotorState.done = v.done;
        rotorState.rouletteWinner = v.roulettePrize;
        float scale = radius / RouletteRotorMesh.DISPLAY_RADIUS;
        double angle = angle(v, m);
        RouletteRotorMesh.background(g, cx, cy, scale);
        RouletteRotorMesh.front(g, rotorState, cx, cy, scale, angle);
        g.nextStratum();
        for (int i = 0; i < c.prizes.size(); i++) {
            // span is half of the slice's 2π·p arc, so adding it to the start angle aims at the
            // slice centre.
            double span = Math.PI * c.probability(i);
            double a = Math.toRadians(c.startDegrees(i) + angle) + span;
            double arcWidth = 2.0f * RouletteRotorMesh.ICON_RADIUS * Math.sin(span);
            // The icon is sized from the slice's chord at the icon radius. Slices narrow enough
            // that the icon would fall below 0.8 units are left without one.
            float size = (float) Math.min(1.9, arcWidth * 0.8) * scale;
            if (size < 0.8 * scale) continue;
            g.pose().pushMatrix();
            // sin for x and -cos for y put angle 0 at the top and make angles increase clockwise
            // on screen.
            g.pose().translate((float) (cx + Math.sin(a) * RouletteRotorMesh.ICON_RADIUS * scale),
                    (float) (cy - Math.cos(a) * RouletteRotorMesh.ICON_RADIUS * scale));
            g.pose().rotate((float) a);
            // Items are 16 px, so this scales to size and the -8,-8 offset centres them on the
            // slice.
            g.pose().scale(size / 16f);
            g.item(items.get(i), -8, -8);
            g.pose().popMatrix();
        }
        RouletteRotorMesh.surround(g, cx, cy, scale);
        // The pointer sits centred above the rim of the wheel.
        PortGui.blit(g, RouletteRotorMesh.TEXTURE, Math.round(cx - 5.0f), Math.round(cy - RouletteRotorMesh.RADIUS * scale - 14.0f),
                10, 20, 208.0f, 16.0f, 8, 16, 256, 256);
        // The index is range-checked because roulettePrize may be negative before a result exists.
        if (v.done && v.roulettePrize >= 0 && v.roulettePrize < items.size()) {
            RouletteConfig.Prize prize = c.prizes.get(v.roulettePrize);
            Component prizeName = RewardDisplay.name(c.prizes.get(v.roulettePrize));
            FullLabelRows.text(g, fr, Component.translatable("ui.lorvifen_minigames.roulette_result", prizeName, prize.count),
                    rotorPanelX + 12, y + rotorPanelH - 28, rotorPanelW - 24, 0xFFFFE2A1, true);
        }

        if (!showPrizes) return;
        GameUiSkin.drawClientPanel(g, listX, listY, panelW, listH, 0xFF202820, 0xFF77816C);
        g.text(fr, Component.translatable("ui.lorvifen_minigames.roulette_prizes"), listX + 10, listY + 11, 0xFFF0E6C9);
        g.fill(listX + 8, listY + 26, listX + panelW - 8, listY + 27, 0xFF59624F);
        // 96 px are kept for the item slot on the left and the percentage and scrollbar on the
        // right.
        int textWidth = panelW - 96;
        int[] heights = new int[c.prizes.size()];
        int total = 0;
        int winnerStart = 0;
        for (int i = 0; i < heights.length; i++) {
            MutableComponent line = RewardDisplay.name(c.prizes.get(i)).copy().append(" ×" + c.prizes.get(i).count);
            // Rows grow with wrapped text but are at least 27 px tall.
            heights[i] = Math.max(27, FullLabelRows.textHeight(fr, line, textWidth) + 9);
            if (i == v.roulettePrize) winnerStart = total;
            total += heights[i];
        }
        m.total = total;
        // Only on the frame the spin turns done, the list jumps to the winner's row. After that
        // the player can scroll freely.
        if (v.done && !m.done) m.scroll = winnerStart;
        m.done = v.done;
        m.scroll = Math.min(Math.max(0, total - (listH - 34)), Math.max(0, m.scroll));

        // The scissor clips rows to the area under the divider.
        g.enableScissor(listX + 4, listY + 31, listX + panelW - 4, listY + listH - 5);
        int yy = listY + 32 - m.scroll;
        for (int i = 0; i < heights.length; i++) {
            if (v.done && v.roulettePrize == i) g.fill(listX + 5, yy - 2, listX + panelW - 7, yy + heights[i] - 3, 0xFF354E75);
            int slotX = listX + 11;
            int slotY = yy + (heights[i] - 20) / 2 - 1;
            // A plain slot is drawn when the skin provides none.
            if (!MinigamesUiSkinRenderer.drawClientScaledItemSlot(g, slotX, slotY, 20, 20)) {
                g.fill(slotX, slotY, slotX + 20, slotY + 20, 0xFF10170F); g.outline(slotX, slotY, 20, 20, 0xFF607059);
            }
            g.item(items.get(i), slotX + 2, slotY + 2);
            MutableComponent line = RewardDisplay.name(c.prizes.get(i)).copy().append(" ×" + c.prizes.get(i).count);
            int lineY = yy + (heights[i] - FullLabelRows.textHeight(fr, line, textWidth)) / 2 - 1;
            FullLabelRows.text(g, fr, line, listX + 37, lineY, textWidth, 0xFFEBE8D9, false);
            // Locale.ROOT keeps the decimal point a dot. A probability of 0.125 shows "12.5%".
            String chance = String.format(Locale.ROOT, "%.1f%%", c.probability(i) * 100.0);
            g.text(fr, chance, listX + panelW - 24 - fr.width(chance), yy + (heights[i] - 9) / 2 - 1, v.done && v.roulettePrize == i ? 0xFFE5EDF9 : 0xFFA7B89B);
            yy += heights[i];
        }
        g.disableScissor();

        // The scrollbar uses the same formulas as click, so the drawn thumb matches the hit test.
        if (total > listH - 34) {
            int track = listH - 38;
            int thumb = Math.max(12, track * (listH - 34) / total);
            int thumbY = listY + 32 + (track - thumb) * m.scroll / Math.max(1, total - listH + 34);
            GameUiSkin.drawClientScrollbar(g, listX + panelW - 10, listY + 32, 8, track, thumbY, thumb, true, m.dragging);
        }
    }

    /**
     * Only static members, so no instances.
     */
    private RouletteRenderer() {
    }
}
