/*
 * Shows a roulette's prizes as a scrollable list under a select-all header, giving each prize a
 * checkbox, an item icon, a wrapped name, a count and its chance as a percentage. It works like
 * the reward list: row heights come from FullLabelRows, which is rebuilt from the prize names on
 * each query, scroll changes go out through scrollChanged, and clicks and keys only report indexes
 * to the select, toggle and all callbacks. The selected prize is fixed when the panel is built.
 * Column positions are fixed pixel offsets from the right edge.
 */
package net.lorvifen.minigames.client;

import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

import net.lorvifen.minigames.model.RouletteConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

final class RoulettePrizeListPanel extends PortButton {
    /**
     * Source of the prizes and their probabilities; it is only read here.
     */
    private final RouletteConfig config;
    private final java.util.Set<RouletteConfig.Prize> checked;
    /**
     * Resolved once from the clamped index and compared by identity when drawing; it is null when
     * there are no prizes.
     */
    private final RouletteConfig.Prize selected;
    private final IntConsumer select;
    private final IntConsumer toggle;
    private final IntConsumer scrollChanged;
    private final Runnable all;
    /**
     * Pixel offset into the stacked rows, clamped again every frame and on each scrollTo.
     */
    private int scroll;
    /**
     * Distance from the thumb's top to the grab point, kept for the whole drag.
     */
    private int grab;
    private boolean dragging;


    RoulettePrizeListPanel(
            int x,
            int y,
            int w,
            int h,
            RouletteConfig config,
            int selected,
            int scroll,
            java.util.Set<RouletteConfig.Prize> checked,
            IntConsumer select,
            IntConsumer toggle,
            Runnable all,
            IntConsumer scrollChanged
    ) {
        super(x, y, w, h, Component.translatable("ui.lorvifen_minigames.roulette_prizes"), b -> {}, DEFAULT_NARRATION);
        this.config = config;
        // An index past the end picks the last prize, and a negative one picks the first.
        this.selected = config.prizes.isEmpty() ? null : config.prizes.get(Math.max(0, Math.min(selected, config.prizes.size() - 1)));
        this.scroll = scroll;
        this.checked = checked;
        this.select = select;
        this.toggle = toggle;
        this.all = all;
        this.scrollChanged = scrollChanged;
    }

    private String name(RouletteConfig.Prize prize) {
        return RewardDisplay.name(prize).getString();
    }

    private FullLabelRows rows() {
        // The name column width is the panel width minus 170 pixels for the checkbox, icon, count
        // and percent columns and the scrollbar.
        return new FullLabelRows(Minecraft.getInstance().font, config.prizes.stream().map(this::name).toList(), width - 170, 34);
    }

    /**
     * Height of the scrolling viewport below the 28-pixel header.
     */
    private int vh() {
        return height - 28;
    }

    private int maximum() {
        return Math.max(0, rows().total - vh());
    }

    private int thumbHeight() {
        // At least 18 and never taller than the track: a 200-pixel viewport over 800 pixels of
        // rows gives a 50-pixel thumb.
        return Math.min(vh(), Math.max(18, vh() * vh() / Math.max(1, rows().total)));
    }

    private int thumbY() {
        // Maps scroll 0..maximum onto the free track, so scroll 300 of 600 with 150 free pixels
        // puts the thumb 75 pixels below the header.
        return getY() + 28 + (vh() - thumbHeight()) * scroll / Math.max(1, maximum());
    }


    private void scrollTo(int value) {
        // Every scroll path clamps here before the owner is notified.
        scroll = rows().clamp(value, vh());
        scrollChanged.accept(scroll);
    }

    private void drag(double y) {
        // Inverse of thumbY, using the grab offset so the thumb stays under the same point of the
        // cursor.
        scrollTo((int) Math.round((y - getY() - 28 - grab) * maximum() / Math.max(1, vh() - thumbHeight())));
    }


    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        FullLabelRows rows = rows();
        // Clamped again each frame because row heights follow the current width and font.
        scroll = rows.clamp(scroll, vh());
        GameUiSkin.drawClientPanel(g, getX(), getY(), width, height, 0xff151c24, 0xff415b71);
        GameUiSkin.drawClientListCard(g, getX() + 2, getY() + 2, width - 14, 24, false, false);
        // Checked only when every prize is checked; this header has no partial mark or hover
        // highlight.
        GameUiSkin.drawClientCheckbox(g, getX() + 8, getY() + 7, 14, 14, !config.prizes.isEmpty() && checked.containsAll(config.prizes));
        g.text(font, Component.translatable("ui.lorvifen_minigames.select_all"), getX() + 30, getY() + 9, 0xffe4eaf4, false);
        g.text(font, Component.translatable("ui.lorvifen_minigames.count"), getX() + width - 112, getY() + 9, 0xffe4eaf4, false);
        g.text(font, Component.literal("%"), getX() + width - 40, getY() + 9, 0xffe4eaf4, false);
        GameRenderer.scissor(g, getX() + 1, getY() + 28, getX() + width - 10, getY() + height - 1);
        for (int i = 0; i < config.prizes.size(); i++) {
            int y = getY() + 28 + rows.tops.get(i) - scroll;
            int h = rows.heights.get(i);
            // Rows wholly outside the viewport are skipped, and partly visible ones are clipped.
            if (y + h <= getY() + 28 || y >= getY() + height) continue;
            RouletteConfig.Prize p = config.prizes.get(i);
            boolean active = (p == selected);
            GameUiSkin.drawClientListCard(g, getX() + 2, y, width - 14, h, active,
                    mx >= getX() && mx < getX() + width - 12 && my >= Math.max(y, getY() + 28) && my < Math.min(y + h, getY() + height));
            GameUiSkin.drawClientCheckbox(g, getX() + 8, y + (h - 14) / 2, 14, 14, checked.contains(p));
            // Item icons are drawn only while a level is loaded; otherwise the icon cell stays
            // empty.
            if (mc.level != null) g.item(RewardDisplay.stack(p), getX() + 31, y + (h - 16) / 2);
            rows.text(g, font, i, getX() + 54, y + 6, active ? 0xffffdc87 : 0xffe4eaf4);
            g.text(font, p.count + "", getX() + width - 108, y + (h - font.lineHeight) / 2, 0xffe4eaf4, false);
            // Chance from the config, shown with one decimal under Locale.ROOT so the separator is
            // always a point: 0.125 becomes 12.5.
            g.text(font, String.format(Locale.ROOT, "%.1f", config.probability(i) * 100.0), getX() + width - 61, y + (h - font.lineHeight) / 2, 0xffe4eaf4, false);
            // Dividers after the checkbox column, before the count column and before the percent
            // column.
            for (int dx : new int[]{28, width - 122, width - 72})
                GameUiSkin.drawClientVerticalDivider(g, getX() + dx, y + 3, h - 6, 0xff415b71);
        }
        GameRenderer.endScissor(g);
        if (maximum() > 0)
            GameUiSkin.drawClientScrollbar(g, getX() + width - 8, getY() + 28, 6, vh(), thumbY(), thumbHeight(), true, dragging);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        if (!active || !visible || button != 0 || !isMouseOver(x, y)) return false;
        if (y < getY() + 28) {
            // Header clicks left of the count column toggle all; every header click is consumed.
            if (x < getX() + width - 122) all.run();
            return true;
        }
        // The rightmost 12 pixels act as the scrollbar only when the rows overflow.
        if (maximum() > 0 && x >= getX() + width - 12) {
            dragging = true;
            // Grabbing the thumb keeps the offset to its top, while a track click centres the
            // thumb on the cursor.
            grab = y >= thumbY() && y < thumbY() + thumbHeight() ? (int) y - thumbY() : thumbHeight() / 2;
            drag(y);
            return true;
        }
        // Screen y becomes a position within the stacked rows; a negative index means no row was
        // hit.
        int index = rows().at(y - getY() - 28 + scroll);
        if (index >= 0) {
            // Clicks in the first 28 pixels toggle the checkbox, and the rest of the row selects
            // it.
            if (x < getX() + 28) toggle.accept(index);
            else select.accept(index);
        }
        return true;
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            drag(y);
            return true;
        }
        return false;
    }


    @Override
    public boolean mouseReleased(double x, double y, int button) {
        // Ends a drag started here; any other release goes to the base button.
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(x, y, button);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (!isMouseOver(x, y)) return false;
        // 24 pixels per wheel notch, and a positive vertical value scrolls towards the top.
        scrollTo(scroll - (int) Math.round(vertical * 24.0));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Index of the current selection, or -1 when there are no prizes.
        int index = config.prizes.indexOf(selected);
        if (key == SDLScancode.SDL_SCANCODE_A && (mods & SDLKeycode.SDL_KMOD_CTRL) != 0) {
            all.run();
            return true;
        }
        if (key == SDLScancode.SDL_SCANCODE_SPACE && index >= 0) {
            toggle.accept(index);
            return true;
        }
        if (key != SDLScancode.SDL_SCANCODE_DOWN && key != SDLScancode.SDL_SCANCODE_UP) return super.keyPressed(key, scan, mods);
        // Up and Down step by one, clamped to the list ends; the view then scrolls to the offset
        // reveal gives for that row before the selection is reported.
        int next = Math.max(0, Math.min(config.prizes.size() - 1, index + (key == SDLScancode.SDL_SCANCODE_DOWN ? 1 : -1)));
        scrollTo(rows().reveal(next, scroll, vh()));
        select.accept(next);
        return true;
    }
}
