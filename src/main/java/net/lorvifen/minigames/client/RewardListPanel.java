/*
 * Draws a scrollable, checkable list of rewards inside a fixed box. A header row holds a
 * select-all checkbox and column titles, and below it each reward gets a card with a checkbox, an
 * item icon, a wrapped name, a count and, unless victoryOnly is set, a threshold column. Row
 * heights come from FullLabelRows, which is rebuilt from the current labels and width on every
 * query, so scroll limits and the scrollbar thumb are always derived fresh. The panel never
 * changes its own checked set or selection: clicks and keys report indexes through the select,
 * toggle and toggleAll callbacks, and each scroll change is pushed out through scrollChanged.
 * Because selected is final, a new selection only shows once a panel is built with it.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.Set;
import java.util.function.IntConsumer;

import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

final class RewardListPanel extends PortButton {
    private final List<GameDocument.Reward> rewards;
    /**
     * Resolved once in the constructor and compared by identity when drawing; it stays null for an
     * empty list.
     */
    private final GameDocument.Reward selected;
    /**
     * When true, the threshold column is hidden and the value area shrinks to COUNT_WIDTH.
     */
    private final boolean victoryOnly;
    /**
     * Only read here: membership decides each row's checkbox and the header's full or partial
     * mark, while changes go through toggle and toggleAll.
     */
    private final Set<GameDocument.Reward> checked;
    private final IntConsumer select;
    private final IntConsumer toggle;
    private final IntConsumer scrollChanged;
    private final Runnable toggleAll;
    /**
     * Height of the header strip above the scrolling viewport; row positions and click tests are
     * offset by it.
     */
    private static final int HEADER = 28;

    private static final int COUNT_WIDTH = 52;

    private static final int SCORE_WIDTH = 70;
    /**
     * Pixel offset of the viewport into the stacked rows, clamped again every frame and on each
     * scrollTo.
     */
    private int scroll;
    /**
     * Distance from the thumb's top to the point where it was grabbed, kept for the whole drag.
     */
    private int grab;
    private boolean dragging;


    RewardListPanel(
            int x, int y, int w, int h,
            List<GameDocument.Reward> rewards, boolean victoryOnly, int selected, int scroll,
            Set<GameDocument.Reward> checked,
            IntConsumer select, IntConsumer toggle, Runnable toggleAll, IntConsumer scrollChanged
    ) {
        super(x, y, w, h, Component.translatable("ui.lorvifen_minigames.rewards"), b -> {}, DEFAULT_NARRATION);
        this.rewards = rewards;
        this.victoryOnly = victoryOnly;
        // Out-of-range indexes are clamped, so 7 with three rewards picks the third and -1 picks
        // the first.
        this.selected = rewards.isEmpty() ? null : rewards.get(Math.max(0, Math.min(selected, rewards.size() - 1)));
        this.scroll = scroll;
        this.checked = checked;
        this.select = select;
        this.toggle = toggle;
        this.toggleAll = toggleAll;
        this.scrollChanged = scrollChanged;
    }

    private String label(GameDocument.Reward r) {
        return RewardDisplay.name(r).getString();
    }

    /**
     * Width taken by the right-hand value columns: 52 with victoryOnly, otherwise 52 + 70 = 122.
     */
    private int valueWidth() {
        return COUNT_WIDTH + (victoryOnly ? 0 : SCORE_WIDTH);
    }

    private int viewportY() {
        return getY() + HEADER;
    }

    private int viewportHeight() {
        // Kept at 1 or more so the scroll and thumb divisions below never divide by zero on a tiny
        // panel.
        return Math.max(1, height - HEADER);
    }

    /**
     * The name column width leaves room for the 56 pixels of checkbox and icon on the left, the
     * value columns, and 20 more pixels on the right.
     */
    private FullLabelRows rows() {
        return new FullLabelRows(Minecraft.getInstance().font, rewards.stream().map(this::label).toList(),
                width - 20 - valueWidth() - 56, 32);
    }

    /**
     * Largest scroll offset; it is 0 when all rows fit, which also hides the scrollbar and turns
     * off thumb dragging.
     */
    private int maximum() {
        return Math.max(0, rows().total - viewportHeight());
    }

    /**
     * The thumb is proportional to the visible share, at least 18 and never taller than the track:
     * a 200-pixel viewport over 800 pixels of rows gives 200*200/800 = 50.
     */
    private int thumbHeight() {
        return Math.min(viewportHeight(), Math.max(18, viewportHeight() * viewportHeight() / Math.max(1, rows().total)));
    }

    /**
     * Maps scroll 0..maximum onto the free track: with the numbers above, maximum is 600 and
     * scroll 300 puts the thumb 150*300/600 = 75 pixels down.
     */
    private int thumbY() {
        return viewportY() + (viewportHeight() - thumbHeight()) * scroll / Math.max(1, maximum());
    }

    /**
     * Clamping through FullLabelRows means wheel, drag and key paths all store a valid offset
     * before the owner is told.
     */
    private void scrollTo(int value) {
        scroll = rows().clamp(value, viewportHeight());
        scrollChanged.accept(scroll);
    }

    private String icon(GameDocument.Reward r) {
        return RewardDisplay.icon(r);
    }


    /**
     * Rewards of type drm take their count from the action map: an item action shows its count (1
     * if absent), and any other action shows a dash.
     */
    private String count(GameDocument.Reward r) {
        if (r.type.equals("drm") && r.action != null) {
            return DrmRewardActions.string(r.action, "type", "").equals("item")
                    ? DrmRewardActions.number(r.action, "count", 1) + ""
                    : "—";
        }
        return r.count + "";
    }

    private void centered(GuiGraphicsExtractor g, String value, int x, int y, int w, int h) {
        Font font = Minecraft.getInstance().font;
        g.text(font, value, x + (w - font.width(value)) / 2, y + (h - font.lineHeight) / 2, 0xffe4eaf4, false);
    }

    /**
     * Clips to the row so the dividers, inset 3 pixels at each end, cannot spill into neighbours;
     * the finally block keeps scissor begin and end paired even if drawing throws.
     */
    private void separators(GuiGraphicsExtractor g, int rowY, int rowHeight, int countX) {
        GameRenderer.scissor(g, getX() + 2, rowY, getX() + width - 12, rowY + rowHeight);
        try {
            int y = rowY + 3;
            int h = Math.max(0, rowHeight - 6);
            if (h > 0) {
                // Dividers sit after the checkbox column, before the count column and, when it is
                // shown, before the threshold column.
                GameUiSkin.drawClientVerticalDivider(g, getX() + 28, y, h, 0xff415b71);
                GameUiSkin.drawClientVerticalDivider(g, countX, y, h, 0xff415b71);
                if (!victoryOnly) GameUiSkin.drawClientVerticalDivider(g, countX - SCORE_WIDTH, y, h, 0xff415b71);
            }
        } finally {
            GameRenderer.endScissor(g);
        }
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Font font = Minecraft.getInstance().font;
        FullLabelRows rows = rows();
        // Clamped again each frame because the row heights depend on the current width and font,
        // so the stored offset may exceed the new limit.
        scroll = rows.clamp(scroll, viewportHeight());
        GameUiSkin.drawClientPanel(g, getX(), getY(), width, height, 0xff151c24, 0xff415b71);
        // The header card highlights under the cursor, excluding the 12-pixel scrollbar strip.
        GameUiSkin.drawClientListCard(g, getX() + 2, getY() + 2, width - 14, 24, false,
                mx >= getX() && mx < getX() + width - 12 && my >= getY() && my < viewportY());
        boolean all = !rewards.isEmpty() && checked.containsAll(rewards);
        GameUiSkin.drawClientCheckbox(g, getX() + 8, getY() + 7, 14, 14, all);
        // A small bar over the checkbox marks a partial selection, where some rewards are checked
        // but not all.
        if (!all && !checked.isEmpty()) g.fill(getX() + 11, getY() + 13, getX() + 19, getY() + 16, 0xffe4eaf4);
        g.text(font, Component.translatable("ui.lorvifen_minigames.select_all"), getX() + 30, getY() + 10, 0xffe4eaf4, false);
        // Left edge of the count column, 14 pixels in from the right edge to clear the scrollbar;
        // the threshold column sits SCORE_WIDTH to its left.
        int countX = getX() + width - 14 - COUNT_WIDTH;
        centered(g, Component.translatable("ui.lorvifen_minigames.count").getString(), countX, getY(), COUNT_WIDTH, HEADER);
        if (!victoryOnly) centered(g, Component.translatable("ui.lorvifen_minigames.threshold").getString(), countX - SCORE_WIDTH, getY(), SCORE_WIDTH, HEADER);
        separators(g, getY() + 2, 24, countX);
        g.fill(getX() + 4, getY() + HEADER - 5, getX() + width - 16, getY() + HEADER - 4, 0xff415b71);
        GameRenderer.scissor(g, getX() + 1, viewportY(), getX() + width - 10, getY() + height - 1);
        for (int i = 0; i < rewards.size(); i++) {
            // A row's screen position is its top within the stacked rows, shifted down by the
            // header and up by the scroll offset.
            int y = viewportY() + rows.tops.get(i) - scroll;
            int h = rows.heights.get(i);
            // Rows wholly above or below the viewport are skipped; partly visible ones are drawn
            // and clipped.
            if (y + h <= viewportY() || y >= getY() + height) continue;
            GameDocument.Reward r = rewards.get(i);
            boolean activeRow = r == selected;
            GameUiSkin.drawClientListCard(g, getX() + 2, y, width - 14, h, activeRow,
                    mx >= getX() && mx < getX() + width - 12 && my >= Math.max(y, viewportY()) && my < Math.min(y + h, getY() + height));
            GameUiSkin.drawClientCheckbox(g, getX() + 8, y + (h - 14) / 2, 14, 14, checked.contains(rewards.get(i)));
            g.nextStratum();
            GameRenderer.item(g, RewardDisplay.stack(r), getX() + 30, y + (h - 20) / 2, 20);
            g.nextStratum();
            rows.text(g, font, i, getX() + 56, y + 6, activeRow ? 0xffffdc87 : 0xffe4eaf4);
            centered(g, count(r), countX, y, COUNT_WIDTH, h);
            if (!victoryOnly) centered(g, r.threshold + "", countX - SCORE_WIDTH, y, SCORE_WIDTH, h);
            separators(g, y, h, countX);
        }
        if (rewards.isEmpty()) FullLabelRows.text(g, font, Component.translatable("ui.lorvifen_minigames.rewards_empty"), getX() + 8, viewportY() + 8, width - 26, 0xffaec7d8, false);
        GameRenderer.endScissor(g);
        // Drawn after the row clip ends, and only when the rows overflow the viewport.
        if (maximum() > 0) GameUiSkin.drawClientScrollbar(g, getX() + width - 8, viewportY(), 6, viewportHeight(), thumbY(), thumbHeight(), true, dragging);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (!active || !visible || button != 0 || !isMouseOver(x, y)) return false;
        // Header clicks are always consumed, but only those left of the value column titles toggle
        // all.
        if (y < viewportY()) {
            if (x < getX() + width - 14 - valueWidth()) toggleAll.run();
            return true;
        }
        // The rightmost 12 pixels act as the scrollbar only when there is something to scroll;
        // otherwise they fall through to row hits.
        if (maximum() > 0 && x >= getX() + width - 12) {
            dragging = true;
            // Grabbing the thumb keeps the offset to its top so it does not jump, while clicking
            // the bare track centres the thumb on the cursor.
            grab = y >= thumbY() && y < thumbY() + thumbHeight() ? (int) y - thumbY() : thumbHeight() / 2;
            moveThumb(y);
            return true;
        }
        // Converts the screen y into a position within the stacked rows; a negative index is
        // ignored, and the click is still consumed.
        int index = rows().at(y - viewportY() + scroll);
        if (index >= 0) {
            // The checkbox column (the first 28 pixels) toggles the row, and the rest of the row
            // selects it.
            if (x < getX() + 28) toggle.accept(index);
            else select.accept(index);
        }
        return true;
    }

    private void moveThumb(double y) {
        // Inverse of thumbY: with a 150-pixel free track and maximum 600, a thumb top 75 pixels
        // down gives scroll 75*600/150 = 300.
        scrollTo((int) Math.round((y - viewportY() - grab) * maximum() / Math.max(1, viewportHeight() - thumbHeight())));
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            moveThumb(y);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // A release ends a drag started here; any other release goes to the base button.
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!isMouseOver(x, y)) return false;
        // Each wheel notch moves 24 pixels, and a positive vertical value scrolls towards the top.
        scrollTo(scroll - (int) Math.round(vertical * 24.0));
        return true;
    }


    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Index of the current selection, or -1 when the list is empty.
        int activeIndex = rewards.indexOf(selected);
        if (key == SDLScancode.SDL_SCANCODE_A && (mods & SDLKeycode.SDL_KMOD_CTRL) != 0) {
            toggleAll.run();
            return true;
        }
        if (key == SDLScancode.SDL_SCANCODE_SPACE && activeIndex >= 0) {
            toggle.accept(activeIndex);
            return true;
        }
        if (key != SDLScancode.SDL_SCANCODE_DOWN && key != SDLScancode.SDL_SCANCODE_UP) return super.keyPressed(key, scan, mods);
        // Up and Down step by one and are clamped to the list ends, so Up on the first row stays
        // there; the view then scrolls to the offset that reveal gives for that row before the
        // owner is told.
        int next = Math.max(0, Math.min(rewards.size() - 1, activeIndex + (key == SDLScancode.SDL_SCANCODE_DOWN ? 1 : -1)));
        if (!rewards.isEmpty()) {
            scrollTo(rows().reveal(next, scroll, viewportHeight()));
            select.accept(next);
        }
        return true;
    }
}
