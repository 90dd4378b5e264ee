/*
 * Draws the client's UI widgets (panels, buttons, text fields, list cards, scrollbars, switches,
 * checkboxes, toolbar buttons and dividers) by first offering each draw to the skin renderer
 * through DrmClientAccess and falling back to flat fills, outlines and text glyphs. Most methods
 * follow the same pattern: call the renderer method of the same name, then stop if it handled the
 * draw. Some methods treat any result other than MISSING as handled, while others need
 * Boolean.TRUE. The class keeps no mutable state, so calls can come in any order within a frame.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class GameUiSkin {
    private static final String SKIN = "net.lorvifen.gameeditor.client.DrmUiSkinRenderer";

    /**
     * Constant names must match MinigamesUiSkinRenderer.ToolbarIcon and the glyph switch below,
     * because toolbar icons are converted between them by name.
     */
    enum ToolbarIcon {
        BACK, FORWARD, EDITORS, CREATE_NEW, LOAD, SAVE, SAVE_AS, RESET
    }

    /** 스킨 렌더러 메서드를 호출한다. 없으면 DrmClientAccess.MISSING을 돌려주고 호출부가 기본 모양을 그린다. */
    private static Object call(String method, Object... args) {
        return DrmClientAccess.localCall(MinigamesUiSkinRenderer.class, method, args);
    }

    /**
     * Shared by the panel variants: any renderer result other than MISSING counts as drawn,
     * including false or null. Otherwise the fallback paints the fill and then outlines it in the
     * border colour.
     */
    private static void panel(String method, GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        if (call(method, g, x, y, w, h, fill, border) != DrmClientAccess.MISSING) return;
        g.fill(x, y, x + w, y + h, fill);
        g.outline(x, y, w, h, border);
    }

    static void drawClientPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        panel("drawClientPanel", g, x, y, w, h, fill, border);
    }

    static void drawClientMainPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        panel("drawClientMainPanel", g, x, y, w, h, fill, border);
    }

    static void drawClientFlyoutPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        panel("drawClientFlyoutPanel", g, x, y, w, h, fill, border);
    }

    /**
     * Tries two renderer hooks in turn. Any non-MISSING result from drawClientControl ends the
     * draw, but drawClientButton must return exactly TRUE. The fallback chooses a hover colour
     * only when active; inactive controls ignore hover.
     */
    static void drawClientControl(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean active, boolean hover) {
        if (call("drawClientControl", g, x, y, w, h, active, hover) != DrmClientAccess.MISSING) return;
        if (Boolean.TRUE.equals(call("drawClientButton", g, x, y, w, h, active, hover))) return;
        g.fill(x, y, x + w, y + h, active ? (hover ? 0xFF344650 : 0xFF25323C) : 0xFF20252B);
        g.outline(x, y, w, h, active ? (hover ? 0xFFDFCA98 : 0xFF72838B) : 0xFF47525A);
    }

    /**
     * Always returns true, because drawClientControl draws either through the skin or through the
     * fallback.
     */
    static boolean drawClientButton(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean active, boolean hover) {
        drawClientControl(g, x, y, w, h, active, hover);
        return true;
    }

    /**
     * Returns true in every case; the renderer's result only decides whether the fallback fill and
     * focus-coloured outline are skipped.
     */
    static boolean drawClientTextField(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean focus) {
        Object v = call("drawClientTextField", g, x, y, w, h, focus);
        if (Boolean.TRUE.equals(v)) return true;
        g.fill(x, y, x + w, y + h, 0xFF151E27);
        g.outline(x, y, w, h, focus ? 0xFFD9C08C : 0xFF657684);
        return true;
    }

    /**
     * The selected state outranks hover for both the fill and the outline colour.
     */
    static boolean drawClientListCard(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean selected, boolean hover) {
        Object v = call("drawClientListCard", g, x, y, w, h, selected, hover);
        if (Boolean.TRUE.equals(v)) return true;
        g.fill(x, y, x + w, y + h, selected ? 0xff34454c : hover ? 0xff293740 : 0xff1c2830);
        g.outline(x, y, w, h, selected ? 0xffdcc28e : hover ? 0xff859aa4 : 0xff394954);
        return true;
    }

    /**
     * ty and th are the thumb's absolute top and height, not offsets from y. The thumb is inset
     * one pixel on each side, so with x=10, w=6 it spans x 11 to 15.
     */
    static boolean drawClientScrollbar(GuiGraphicsExtractor g, int x, int y, int w, int h,
                                       int ty, int th, boolean active, boolean hover) {
        Object v = call("drawClientScrollbar", g, x, y, w, h, ty, th, active, hover);
        if (Boolean.TRUE.equals(v)) return true;
        g.fill(x, y, x + w, y + h, 0xff17222b);
        g.fill(x + 1, ty, x + w - 1, ty + th, hover ? 0xffd3be91 : 0xff8399a4);
        return true;
    }

    /**
     * The knob is roughly h wide and sits at the right end when on and the left end when off. For
     * w=20, h=10 it spans x+10..x+18 when on and x+2..x+10 when off.
     */
    static boolean drawClientSwitch(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean on, boolean active) {
        Object v = call("drawClientSwitch", g, x, y, w, h, on, active);
        if (Boolean.TRUE.equals(v)) return true;
        g.fill(x, y, x + w, y + h, on ? 0xff477562 : 0xff34424c);
        g.fill(x + (on ? w - h : 2), y + 1, x + (on ? w - 2 : h), y + h - 1,
                active ? 0xffb9ccbd : 0xff697780);
        return true;
    }

    /**
     * Draws no box or background; only a checked state paints two gold rectangles. For w=h=10
     * these are x+2..x+5, y+5..y+7 and x+5..x+8, y+3..y+7.
     */
    static boolean drawClientCheckbox(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean checked) {
        Object v = call("drawClientCheckbox", g, x, y, w, h, checked);
        if (Boolean.TRUE.equals(v)) return true;
        if (checked) {
            g.fill(x + 2, y + h / 2, x + w / 2, y + h - 3, 0xffddc692);
            g.fill(x + w / 2, y + 3, x + w - 2, y + h - 3, 0xffddc692);
        }
        return true;
    }

    /**
     * The "×" is centred horizontally by its measured width and vertically by assuming a 9-pixel
     * text height.
     */
    static void drawClientRowClose(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                   boolean active, boolean hover) {
        if (Boolean.TRUE.equals(call("drawClientRowClose", g, x, y, w, h, active, hover))) return;
        drawClientControl(g, x, y, w, h, active, hover);
        g.text(font, "×", x + (w - font.width("×")) / 2, y + (h - 9) / 2,
                active ? 0xffe4eaf4 : 0xff7d8492, false);
    }

    /**
     * Draws nothing itself and returns true only when the renderer returned TRUE, so false means
     * no lock icon was drawn.
     */
    static boolean drawClientLockIcon(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean enabled) {
        Object v = call("drawClientLockIcon", g, x, y, w, h, enabled);
        return v != DrmClientAccess.MISSING && Boolean.TRUE.equals(v);
    }

    static void drawClientToolbarButton(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                        Object icon, String label, boolean active, boolean hover, boolean selected) {
        // Enum.valueOf maps the icon to the renderer's enum by name and throws
        // IllegalArgumentException if the name is not one of its constants.
        if (call("drawClientToolbarButton", g, font, x, y, w, h,
                MinigamesUiSkinRenderer.ToolbarIcon.valueOf(icon.toString()), label, active, hover, selected)
                != DrmClientAccess.MISSING) return;
        drawClientControl(g, x, y, w, h, active, hover);
        // The background is drawn first so the atlas sprite or glyph sits on top; a true result
        // from the atlas means the icon is done.
        if (GameToolbarAtlas.navigation(g, x, y, w, h, icon, active)) return;
        // Text fallback keyed on the icon's name; any unmatched name shows "?".
        String glyph = switch (icon.toString()) {
            case "BACK" -> "←";
            case "FORWARD" -> "→";
            case "EDITORS" -> "▦";
            case "CREATE_NEW" -> "+";
            case "LOAD" -> "↑";
            case "SAVE" -> "↓";
            case "SAVE_AS" -> "⇩";
            case "RESET" -> "↻";
            default -> "?";
        };
        g.text(font, glyph, x + (w - font.width(glyph)) / 2, y + (h - 9) / 2,
                active ? 0xffe4eaf4 : 0xff7d8492, false);
    }

    static void drawClientInnerPanel(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill, int border) {
        panel("drawClientInnerPanel", g, x, y, w, h, fill, border);
    }

    /**
     * Unlike the other hooks, the fallback here is a one-pixel-wide column.
     */
    static void drawClientVerticalDivider(GuiGraphicsExtractor g, int x, int y, int h, int color) {
        if (call("drawClientVerticalDivider", g, x, y, h, color) == DrmClientAccess.MISSING) {
            g.fill(x, y, x + 1, y + h, color);
        }
    }

    /**
     * Asks the editor API for a label by class name and uses the result only if it is a Component.
     * Otherwise it wraps GameControlStyle's label for the description's plain string.
     */
    static Component findLabel(Component description) {
        Object v = DrmClientAccess.call("net.lorvifen.gameeditor.api.client.EditorControlUi", "findLabel", description);
        return v instanceof Component c ? c : Component.literal(GameControlStyle.findLabel(description.getString()));
    }

    static boolean drawFindAction(GuiGraphicsExtractor g, Font font, int x, int y, int w, int h,
                                  String label, boolean active, boolean hover, boolean frame) {
        return SkinLabelUi.drawFindAction(g, font, x, y, w, h, label, active, hover, frame);
    }

    /**
     * The renderer receives the current skin settings and returns whether it painted; on false a
     * plain fill of the colour is drawn.
     */
    static void surface(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        if (!net.lorvifen.minigames.client.MinigamesUiSkinRenderer.drawSurfaceBackground(
                g, MinigamesSkinSettings.current(), x, y, w, h, color)) g.fill(x, y, x + w, y + h, color);
    }

    private GameUiSkin() {}
}
