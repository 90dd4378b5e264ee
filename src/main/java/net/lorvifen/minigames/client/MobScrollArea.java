/*
 * Keeps a vertical scroll offset for content of a known height shown inside a box, and turns
 * wheel, bar-click and drag input into that offset. layout() sets the box and content height on
 * each rebuild. bar() derives the scrollbar geometry from that state on every call. A drag must
 * begin with click() on the bar, which records the starting offset and pointer y; drag() then
 * moves relative to those until release(). draw() paints the bar only when the content overflows.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Vertical scroll state of one list or form (the item grid among them). offset() stays within 0 to max().
 */
final class MobScrollArea {
    /**
     * Default box used until the first layout.
     */
    private MobBattleControls.Box box = new MobBattleControls.Box(0, 0, 564, 180);
    private int content;
    private int offset;
    private int dragOffset;
    private double dragY;
    private boolean dragging;

    void layout(MobBattleControls.Box value, int total) {
        box = value;
        content = total;
        // Clamps a held offset to the new range: offset 300 with content 400 in a 180 px box gives
        // max 220, so offset becomes 220.
        offset = Math.min(offset, max());
    }

    MobBattleControls.Box box() {
        return box;
    }

    /**
     * Clamped here because scrollTo may hold a value above max() until the next layout.
     */
    int offset() {
        return Math.min(offset, max());
    }

    int max() {
        return Math.max(0, content - box.h());
    }

    void reset() {
        offset = 0;
        dragging = false;
    }

    /**
     * Held unclamped until the next layout, so an offset restored before a rebuild survives a
     * shorter old content; offset() is clamped meanwhile.
     */
    void scrollTo(int value) {
        offset = Math.max(0, value);
    }

    boolean contains(double x, double y) {
        return MobBattleRenderer.hit(
                x,
                y,
                box.x(),
                box.y(),
                box.w(),
                box.h());
    }

    private Bar bar() {
        // The thumb shows the visible share, between 18 px and the box height: a 180 px box over
        // 600 px of content gives 180*180/600 = 54 px. Math.max(1, content) keeps empty content
        // from dividing by zero.
        int thumbHeight = Math.min(
                box.h(),
                Math.max(
                        18,
                        box.h() * box.h()
                                / Math.max(1, content)));
        // A 16 px bar on the box's right edge. The thumb top maps 0..max onto the thumb's free
        // travel: offset 210 of max 420 with travel 180-54 = 126 gives box.y + 63.
        return new Bar(
                box.x() + box.w() - 16,
                box.y(),
                16,
                box.h(),
                box.y()
                        + (box.h() - thumbHeight)
                        * offset
                        / Math.max(1, max()),
                thumbHeight,
                max());
    }

    boolean wheel(double x, double y, double amount) {
        if (!contains(x, y)) {
            return false;
        }
        // Each wheel event moves 60 px whatever its magnitude; a positive amount scrolls towards
        // the top.
        offset = Math.max(
                0,
                Math.min(
                        max(),
                        offset
                                - (int) Math.signum(amount)
                                * 60));
        return true;
    }

    boolean click(double x, double y) {
        var bar = bar();
        if (!bar.contains(x, y)) {
            return false;
        }
        // A click beside the thumb jumps so the thumb's centre lands under the pointer. A click on
        // the thumb keeps the offset, so the drag starts without a jump.
        if (y < bar.thumbY()
                || y >= bar.thumbY()
                + bar.thumbHeight()) {
            offset = bar.offset(
                    y,
                    bar.thumbHeight() / 2);
        }
        dragOffset = offset;
        dragY = y;
        dragging = true;
        return true;
    }

    boolean drag(double y) {
        if (!dragging) {
            return false;
        }
        var bar = bar();
        // Pointer travel is scaled by max over the thumb's free travel: with 126 px of travel and
        // max 420, moving 30 px scrolls 100 px.
        offset = Math.max(
                0,
                Math.min(
                        max(),
                        dragOffset
                                + (int) Math.round(
                                (y - dragY)
                                        * max()
                                        / Math.max(
                                        1,
                                        bar.height()
                                                - bar.thumbHeight()))));
        return true;
    }

    /**
     * Reports whether a drag was in progress, so the caller knows the release was used.
     */
    boolean release() {
        boolean had = dragging;
        dragging = false;
        return had;
    }

    void draw(GuiGraphicsExtractor g) {
        var bar = bar();
        if (bar.maximum() <= 0) {
            return;
        }
        // The skin renderer gets the right half of the bar. A false return falls back to the flat
        // fills below.
        if (!MinigamesUiSkinRenderer.drawClientScrollbar(
                g,
                bar.x() + bar.width() / 2,
                bar.y(),
                bar.width() / 2,
                bar.height(),
                bar.thumbY(),
                bar.thumbHeight(),
                true,
                dragging)) {
            g.fill(
                    bar.x(),
                    bar.y(),
                    bar.x() + bar.width(),
                    bar.y() + bar.height(),
                    0xFF17222B);
            g.fill(
                    bar.x() + 1,
                    bar.thumbY(),
                    bar.x() + bar.width() - 1,
                    bar.thumbY()
                            + bar.thumbHeight(),
                    dragging
                            ? 0xFFD3BE91
                            : 0xFF8399A4);
        }
    }

    private record Bar(
                int x,
                int y,
                int width,
                int height,
                int thumbY,
                int thumbHeight,
                int maximum
    ) {
        boolean contains(double px, double py) {
            // Never true when there is nothing to scroll, so clicks fall through to the content.
            return maximum > 0
                    && px >= x
                    && px < x + width
                    && py >= y
                    && py < y + height;
        }

        /**
         * grab is the pointer's distance below the thumb top; the resulting thumb top is mapped
         * back to an offset within 0..maximum.
         */
        int offset(double py, int grab) {
            return Math.max(0, Math.min(maximum, (int) Math.round((py - y - grab) * maximum / Math.max(1, height - thumbHeight))));
        }
    }
}
