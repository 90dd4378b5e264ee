/*
 * Keeps the widths of the left and middle acquisition panels and gives the right panel whatever
 * width remains. layout() must run after each resize, before the boxes are read. click() starts a
 * drag on one of the two 8-pixel rails, drag() moves it and release() ends it. Panels start 56
 * pixels down, sit 8 pixels apart with 12-pixel outer margins, and stop 32 pixels above the
 * bottom.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Two draggable dividers for the three acquisition panels. */
final class AcquisitionPanels {
    private int left = 192;
    private int middle = 340;
    private int width = 960;
    private int height = 540;
    /**
     * Index of the rail being dragged, 0 or 1, or -1 when no drag is under way.
     */
    private int drag = -1;
    /**
     * How far into the rail the cursor was when the drag began, so the rail does not jump to the
     * cursor.
     */
    private double grab;

    void layout(int screenWidth, int screenHeight) {
        width = screenWidth;
        height = screenHeight;
        // Content is the width minus both margins and both gaps. At 960 it is 920, so left can
        // reach 920 - 600 = 320. With left at 192, middle can reach 408, which keeps the right
        // panel at least 320 wide.
        int content = screenWidth - 24 - 16;
        // On a screen too narrow for these limits the minimum wins, because clamp applies it last.
        left = clamp(left, 160, content - 280 - 320);
        middle = clamp(middle, 280, content - left - 320);
    }

    MobBattleControls.Box left() { return new MobBattleControls.Box(12, 56, left, height - 88); }
    MobBattleControls.Box middle() { return new MobBattleControls.Box(20 + left, 56, middle, height - 88); }
    MobBattleControls.Box right() {
        int x = 28 + left + middle;
        return new MobBattleControls.Box(x, 56, width - 40 - left - middle, height - 88);
    }
    MobBattleControls.Box rail(int divider) {
        return new MobBattleControls.Box(divider == 0 ? 12 + left : 20 + left + middle, 56, 8, height - 88);
    }

    boolean click(double x, double y) {
        for (int i = 0; i < 2; i++) {
            MobBattleControls.Box rail = rail(i);
            if (MobBattleRenderer.hit(x, y, rail.x(), rail.y(), rail.w(), rail.h())) {
                drag = i;
                grab = x - rail.x();
                return true;
            }
        }
        return false;
    }

    boolean drag(double x) {
        if (drag < 0) return false;
        int content = width - 24 - 16;
        // The new rail x is the cursor minus the grab offset. Subtracting where each panel starts
        // turns that x into a width.
        if (drag == 0) left = clamp((int) Math.round(x - grab) - 12, 160, content - middle - 320);
        else middle = clamp((int) Math.round(x - grab) - 20 - left, 280, content - left - 320);
        return true;
    }

    boolean release() {
        boolean captured = drag >= 0;
        drag = -1;
        // Reports whether a drag was under way, so the caller can consume the release.
        return captured;
    }

    void draw(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i < 2; i++) {
            MobBattleControls.Box rail = rail(i);
            boolean hover = MobBattleRenderer.hit(mouseX, mouseY, rail.x(), rail.y(), rail.w(), rail.h());
            boolean active = drag == i;
            var editorDraw = net.lorvifen.minigames.client.DrmClientAccess.call(
                    "net.lorvifen.gameeditor.api.client.EditorResizeBarUi", "draw",
                    g, rail.x(), rail.y(), rail.w(), rail.h(), false, hover, active);
            // When the editor's resize bar has drawn the rail, the built-in grip below is skipped.
            if (editorDraw != net.lorvifen.minigames.client.DrmClientAccess.MISSING) continue;
            int line = active ? 0xffa7ff70 : hover ? 0xff8db7ff : 0xff6a788a;
            int center = rail.x() + 4;
            int middleY = rail.y() + rail.h() / 2;
            if (hover || active) {
                g.fill(rail.x(), rail.y(), rail.x() + 8, rail.y() + rail.h(), active ? 0x26a7ff70 : 0x1f8db7ff);
            }
            GameUiSkin.drawClientVerticalDivider(g, center, rail.y(), rail.h(), line);
            // Three one-pixel grip lines, 16 pixels tall, centred on the rail.
            for (int dx : new int[]{-2, 0, 2}) g.fill(center + dx, middleY - 8, center + dx + 1, middleY + 8, line);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
