/*
 * Shows a single scrollable flyout of choices under, or above, the button the user last pressed,
 * and takes every click, key, wheel and drag on its owner screen. Button presses wrapped by action
 * remember the screen and button as the anchor. open, openChecks or openAt then build the menu
 * from that anchor; open and openChecks do nothing unless the anchor belongs to the same screen.
 * Static fields hold the one active menu and its owner screen's size. active closes it as soon as
 * the screen is resized or replaced. Single-choice menus close when a row is picked; checkbox
 * menus stay open and toggle.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/**
 * A compact, clipped flyout for editor choices. It owns every click, key and wheel event while active.
 */
public final class EditorChoiceMenu {

    public record Option(String id, String label, String icon) {
        public Option(String id, String label) {
            this(id, label, "");
        }
    }

    /**
     * Only one menu exists at a time, shared by all screens; owner is the screen showing it,
     * anchorOwner the screen where the anchor button was pressed.
     */
    private static Screen owner, anchorOwner;
    private static Button anchor;
    private static EditorChoiceMenu menu;
    /**
     * Editor zoom; mouse coordinates are divided by it to reach the menu's coordinate space.
     */
    private static double scale;
    private static int ownerWidth, ownerHeight;

    private final Font font;
    private final List<Option> options;
    private final List<Integer> tops = new ArrayList<>(), heights = new ArrayList<>();
    private final Consumer<String> apply;
    private final String selected;
    private final int x, y, width, height, contentHeight;
    /**
     * focus stays 0 when no option matches selected, since it is only assigned on a match.
     */
    private int focus, scroll;
    private boolean dragging;
    private double dragY;
    private int dragScroll;
    private int hoveredRow = -1;
    private long hoverStart;
    /**
     * Non-null only for checkbox menus; it both draws the checkboxes and keeps choose from
     * closing.
     */
    private Predicate<String> checked;

    private EditorChoiceMenu(Font font, Button field, List<Option> options, String selected,
                             int sw, int sh, Consumer<String> apply, boolean checks) {
        this.font = font;
        this.options = List.copyOf(options);
        this.selected = selected;
        this.apply = apply;
        // Extra room is left for a checkbox or icon column: 52 instead of 32 when checks are shown
        // or any option has an icon.
        int padding = !checks && !options.stream().anyMatch(o -> !o.icon().isBlank()) ? 32 : 52;
        // Width is at least the anchor width and the widest label plus padding, kept within 80 to
        // 420, and never more than the screen width minus 32.
        width = Math.min(sw - 32, Math.max(80, Math.min(420, Math.max(field.getWidth(), options.stream()
                .mapToInt(o -> font.width(o.label()) + padding).max().orElse(80)))));
        int top = 4;
        // Rows are a fixed 24 high starting at 4, so five options give tops 4, 28, 52, 76, 100 and
        // a contentHeight of 128.
        for (int i = 0; i < options.size(); i++) {
            tops.add(top);
            int h = 24;
            heights.add(h);
            top += h;
            if (options.get(i).id().equals(selected)) focus = i;
        }
        contentHeight = top + 4;
        x = Math.max(16, Math.min(sw - width - 16, field.getX()));
        int below = field.getY() + field.getHeight() + 2;
        // Room is the larger of the space below the anchor and the space above it, so the height
        // fits whichever side is bigger, with a minimum of 32 and a maximum of 280.
        int room = Math.max(sh - 16 - below, field.getY() - 18);
        height = Math.min(contentHeight, Math.max(32, Math.min(280, room)));
        // Opens below the anchor when it fits within a 16-pixel margin, otherwise flips above it.
        y = below + height <= sh - 16 ? below : Math.max(16, field.getY() - height - 2);
        reveal();
    }

    public static void remember(Screen screen, Button field) {
        anchorOwner = screen;
        anchor = field;
    }

    /** Wraps a button action so the pressed button becomes the anchor for the next menu. */
    public static Button.OnPress action(Button.OnPress press) {
        return field -> {
            remember(Minecraft.getInstance().gui.screen(), field);
            press.onPress(field);
        };
    }

    /**
     * Returns false, opening nothing, unless this screen pressed an anchor first and there is at
     * least one option.
     */
    public static boolean open(Screen screen, Font font, List<Option> options, String selected,
                               int sw, int sh, double editorScale, Consumer<String> apply) {
        if (anchorOwner != screen || anchor == null || options.isEmpty()) return false;
        owner = screen;
        // The owner's size is recorded so active can detect a resize and close the menu.
        ownerWidth = screen.width;
        ownerHeight = screen.height;
        scale = editorScale;
        menu = new EditorChoiceMenu(font, anchor, options, selected, sw, sh, apply, false);
        return true;
    }

    public static boolean openChecks(Screen screen, Font font, List<Option> options, int sw, int sh,
                                     double editorScale, Predicate<String> checked, Consumer<String> toggle) {
        if (anchorOwner != screen || anchor == null || options.isEmpty()) return false;
        owner = screen;
        ownerWidth = screen.width;
        ownerHeight = screen.height;
        scale = editorScale;
        menu = new EditorChoiceMenu(font, anchor, options, "", sw, sh, toggle, true);
        menu.checked = checked;
        return true;
    }

    /**
     * Builds an invisible 20-pixel-high button at the given position to act as the anchor, so the
     * menu can open without a real button press.
     */
    public static void openAt(Screen screen, Font font, int x, int y, int width, List<Option> options,
                              String selected, int sw, int sh, double editorScale, Consumer<String> apply) {
        remember(screen, Button.builder(net.minecraft.network.chat.Component.empty(), b -> {})
                .bounds(x, y, width, 20).build());
        open(screen, font, options, selected, sw, sh, editorScale, apply);
    }

    /**
     * Checks for a stale menu first, so a resize or screen change closes it before any input or
     * draw uses it.
     */
    public static boolean active(Screen screen) {
        if (owner != null && (owner.width != ownerWidth || owner.height != ownerHeight
                || Minecraft.getInstance().gui.screen() != owner)) close(owner);
        return owner == screen && menu != null;
    }

    public static void close(Screen screen) {
        if (owner == screen) {
            owner = null;
            menu = null;
        }
        if (anchorOwner == screen) {
            anchorOwner = null;
            anchor = null;
        }
    }

    public static void extractRenderState(Screen screen, GuiGraphicsExtractor g) {
        if (!active(screen)) return;
        Minecraft mc = Minecraft.getInstance();
        // Raw window pixels are converted to GUI-scaled units and then divided by the editor
        // scale, matching the units click and drag work in.
        int mx = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()
                / mc.getWindow().getScreenWidth() / scale);
        int my = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()
                / mc.getWindow().getScreenHeight() / scale);
        menu.draw(g, mx, my);
    }

    private void draw(GuiGraphicsExtractor g, int mx, int my) {
        // Draw on a new stratum, raised above the editor content beneath the flyout.
        g.nextStratum();
        g.pose().pushMatrix();
        // The Z offset of 1000 and the strata keep the flyout drawn over the editor content; the
        // finally block always pops the matrix pushed here.
        PortGui.translate(g, 0, 0, 1000);
        try {
            g.fill(x, y, x + width, y + height, 0xff171b22);
            g.nextStratum();
            panel(g, x, y, width, height);
            // The scissor clips rows to the panel minus its 4-pixel border while they scroll.
            GameRenderer.scissor(g, x + 4, y + 4, x + width - 4, y + height - 4);
            try {
                for (int i = 0; i < options.size(); i++) {
                    int top = y + tops.get(i) - scroll, h = heights.get(i);
                    // 20 pixels are reserved on the right for the scrollbar only when the content
                    // overflows.
                    int rowWidth = width - 8 - (maxScroll() > 0 ? 20 : 0);
                    // Rows entirely outside the visible area are skipped.
                    if (top + h <= y + 4 || top >= y + height - 4) continue;
                    boolean over = mx >= x + 4 && mx < x + 4 + rowWidth && my >= top && my < top + h;
                    row(g, x + 4, top, rowWidth, h - 2, options.get(i).id().equals(selected), over || focus == i);
                    Option option = options.get(i);
                    int inset = checked == null && option.icon().isBlank() ? 10 : 30;
                    if (checked != null) GameUiSkin.drawClientCheckbox(g, x + 9, top + (h - 14) / 2, 14, 14,
                            checked.test(options.get(i).id()));
                    else if (!option.icon().isBlank()) GameRenderer.item(g, option.icon(), x + 8, top + 3, 16);
                    // hoverStart is reset each time the pointer enters a new row and is passed to
                    // ControlText only for the hovered row.
                    if (over && hoveredRow != i) { hoveredRow = i; hoverStart = System.currentTimeMillis(); }
                    ControlText.draw(g, font, net.minecraft.network.chat.Component.literal(option.label()),
                            x + inset, top, rowWidth - inset - 4, h - 2, 0xffe5eaf1,
                            false, over ? hoverStart : 0);
                }
            } finally {
                GameRenderer.endScissor(g);
            }
            // Leaving the inner area clears the hover so re-entering the same row starts a new
            // hover time.
            if (mx < x + 4 || mx >= x + width - 4 || my < y + 4 || my >= y + height - 4) {
                hoveredRow = -1;
                hoverStart = 0L;
            }
            if (maxScroll() > 0) {
                int track = height - 8, thumb = thumb();
                // Thumb offset is scroll scaled from 0..maxScroll onto 0..(track - thumb).
                int ty = y + 4 + scroll * (track - thumb) / Math.max(1, maxScroll());
                GameUiSkin.drawClientScrollbar(g, x + width - 12, y + 4, 8, track, ty, thumb,
                        true, dragging);
            }
        } finally {
            g.nextStratum();
            g.pose().popMatrix();
        }
    }

    /**
     * Consumes every click while active: a non-left click or a click outside the panel only closes
     * it.
     */
    public static boolean click(Screen screen, double px, double py, int button) {
        if (!active(screen)) return false;
        EditorChoiceMenu current = menu;
        double mx = px / scale, my = py / scale;
        if (button != 0 || mx < current.x || mx >= current.x + current.width
                || my < current.y || my >= current.y + current.height) {
            close(screen);
            return true;
        }
        // A click in the 20-pixel scrollbar strip off the thumb jumps so the thumb centres on the
        // cursor; in every case it starts a drag from the current scroll.
        if (current.maxScroll() > 0 && mx >= current.x + current.width - 20) {
            int track = current.height - 8, thumb = current.thumb();
            int top = current.y + 4 + current.scroll * (track - thumb) / Math.max(1, current.maxScroll());
            if (my < top || my >= top + thumb) current.scroll = Math.max(0, Math.min(current.maxScroll(),
                    (int) Math.round((my - current.y - 4.0 - thumb / 2.0) * current.maxScroll()
                            / Math.max(1, track - thumb))));
            current.dragY = my;
            current.dragScroll = current.scroll;
            current.dragging = true;
            return true;
        }
        // Clicks on the 4-pixel border are consumed without picking a row.
        if (my < current.y + 4 || my >= current.y + current.height - 4) return true;
        for (int i = 0; i < current.options.size(); i++) {
            int top = current.y + current.tops.get(i) - current.scroll;
            if (my >= top && my < top + current.heights.get(i)) { choose(screen, i); break; }
        }
        return true;
    }

    /**
     * Every key is consumed while active; after any move or pick the focused row is scrolled into
     * view if the menu is still open.
     */
    public static boolean key(Screen screen, int key) {
        if (!active(screen)) return false;
        if (key == SDLScancode.SDL_SCANCODE_ESCAPE) close(screen);
        else if (key == SDLScancode.SDL_SCANCODE_DOWN) menu.focus = Math.min(menu.options.size() - 1, menu.focus + 1);
        else if (key == SDLScancode.SDL_SCANCODE_UP) menu.focus = Math.max(0, menu.focus - 1);
        else if (key == SDLScancode.SDL_SCANCODE_RETURN || key == SDLScancode.SDL_SCANCODE_KP_ENTER) choose(screen, menu.focus);
        if (active(screen)) menu.reveal();
        return true;
    }

    /**
     * Reads the menu into a local first because close clears the static field before apply runs;
     * checkbox menus skip close and stay open.
     */
    private static void choose(Screen screen, int i) {
        EditorChoiceMenu current = menu;
        if (i < 0 || i >= current.options.size()) return;
        String id = current.options.get(i).id();
        if (current.checked == null) close(screen);
        current.focus = i;
        current.apply.accept(id);
    }

    /** Consumes typed characters while the flyout is open. */
    public static boolean character(Screen screen) { return active(screen); }

    /**
     * One wheel notch moves 24 pixels, one row; a positive amount scrolls toward the top.
     */
    public static boolean wheel(Screen screen, double amount) {
        if (!active(screen)) return false;
        menu.scroll = Math.max(0, Math.min(menu.maxScroll(), menu.scroll - (int) Math.round(amount * 24)));
        return true;
    }

    /**
     * Reverses the thumb mapping: cursor travel since the press, times maxScroll / (track -
     * thumb), is added to the scroll saved at the press, then clamped.
     */
    public static boolean drag(Screen screen, double py) {
        if (!active(screen)) return false;
        if (menu.dragging) {
            int track = menu.height - 8;
            menu.scroll = Math.max(0, Math.min(menu.maxScroll(), menu.dragScroll
                    + (int) Math.round((py / scale - menu.dragY) * menu.maxScroll()
                    / Math.max(1, track - menu.thumb()))));
        }
        return true;
    }

    public static boolean release(Screen screen) {
        if (!active(screen)) return false;
        menu.dragging = false;
        return true;
    }

    private int maxScroll() { return Math.max(0, contentHeight - height); }

    /**
     * Thumb length is proportional to the visible share; e.g. height 108 and contentHeight 244
     * give track 100 and thumb 10000 / 236 = 42, never under 16 or over the track.
     */
    private int thumb() {
        int track = height - 8;
        return Math.min(track, Math.max(16, track * track / Math.max(1, contentHeight - 8)));
    }

    /**
     * Subtracting 4 lines up the first row's top border with scroll 0; the result is clamped so it
     * stays within 0..maxScroll.
     */
    private void reveal() {
        int top = tops.get(focus) - 4, bottom = top + heights.get(focus);
        if (top < scroll) scroll = top;
        else if (bottom > scroll + height - 8) scroll = bottom - height + 8;
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    /**
     * Wraps a label to a width: trims code points until the line fits, keeping at least one, and
     * moves the break back to the last space when the line was cut. A null or empty label yields
     * one empty line.
     */
    private static List<String> lines(Font font, String label, int width) {
        ArrayList<String> result = new ArrayList<>();
        String rest = label == null ? "" : label;
        while (!rest.isEmpty()) {
            int end = rest.length();
            while (end > 1 && font.width(rest.substring(0, end)) > Math.max(1, width)) {
                end = rest.offsetByCodePoints(end, -1);
            }
            if (end == 0) end = rest.offsetByCodePoints(0, 1);
            int split = rest.lastIndexOf(' ', end - 1);
            if (end < rest.length() && split > 0) end = split;
            result.add(rest.substring(0, end));
            rest = rest.substring(end).stripLeading();
        }
        if (result.isEmpty()) result.add("");
        return result;
    }

    private static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        GameUiSkin.drawClientFlyoutPanel(g, x, y, w, h, 0xff171b22, 0xff617080);
    }

    /**
     * When the skin draws the row itself, the fallback fill and outline are skipped.
     */
    private static void row(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hovered) {
        if (GameUiSkin.drawClientListCard(g, x, y, w, h, selected, hovered)) return;
        g.fill(x, y, x + w, y + h, selected ? 0xff2b4e85 : 0xff20303b);
        g.outline(x, y, w, h, hovered ? 0xff9dc5ff : 0xff40515f);
    }

    /**
     * Throws so that the no-argument constructor can never create an instance.
     */
    private EditorChoiceMenu() {
        throw new AssertionError();
    }
}
