/*
 * Draws modal flyouts and computes their geometry for the client screens. It first asks the editor
 * API through DrmClientAccess and falls back to local drawing and computed positions when a call
 * returns MISSING. In the fallback paths, begin pushes a pose matrix that end pops, so the two
 * must be called as a pair around flyout content. LoadLayout and SaveAsLayout compute a centered
 * panel once, and each accessor asks the editor's layout object for a named value before using a
 * local offset. confirmLayout sizes a dialog from its text, and the scrollbar helpers convert
 * between scroll offsets and thumb positions in both directions.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class GameFlyoutUi {  static final int LAYER_Z = 900;
	/**
	 * Class name passed to DrmClientAccess by begin, end and the two layout constructors.
	 */
	private static final String API = "net.lorvifen.gameeditor.api.client.EditorFlyoutUi";
	// Falls back to a local dimmed overlay when the editor API is not available.
	static void begin(net.minecraft.client.gui.GuiGraphicsExtractor g, int w, int h) { Object r = DrmClientAccess.call(API, "begin", g, w, h); if (r != DrmClientAccess.MISSING) return; g.nextStratum(); g.fill(0, 0, w, h, 0x700B111A); g.nextStratum(); g.pose().pushMatrix(); PortGui.translate(g, 0, 0, LAYER_Z); }
	/**
	 * The matrix pushed by the fallback begin is popped only when the editor call returns MISSING;
	 * the stratum is advanced first so the pop comes after all flyout content.
	 */
	static void end(GuiGraphicsExtractor g) { Object r = DrmClientAccess.call(API, "end", g); if (r != DrmClientAccess.MISSING) return; g.nextStratum(); g.pose().popMatrix(); }
	/**
	 * The opaque fill goes on its own stratum and the skinned frame on the next one, so the frame
	 * draws over the fill.
	 */
	static void drawPanel(GuiGraphicsExtractor g, int x, int y, int w, int h) { g.nextStratum(); g.fill(x, y, x + w, y + h, 0xFF111820); g.nextStratum(); GameUiSkin.drawClientFlyoutPanel(g, x, y, w, h, 0xFF111820, 0xFF8DB7A5); }
        /**
         * Accessors query the editor layout on every call and are not cached, so each value can
         * differ from the local default independently.
         */
        static final class LoadLayout {
                private final Object coreLayout;
                private final int px; private final int py; private final int pw; private final int ph;
                LoadLayout(int screenW, int screenH) {
                        coreLayout = DrmClientAccess.call(API, "jsonLoadLayout", screenW, screenH);
                        // Width is clamped to 320..640 and height to 220..360, then centered; a
                        // 1000x500 screen gives 640x360 at (180,70), while a 300-wide screen gives
                        // width 320 and px -10.
                        pw = Math.min(640, Math.max(320, screenW - 80)); ph = Math.min(360, Math.max(220, screenH - 100)); px = (screenW - pw) / 2; py = (screenH - ph) / 2;
                }
                // Uses the editor's layout value when it provides one, otherwise the local default.
                private int n(String name, int fallback) { Object v = DrmClientAccess.callOn(coreLayout == DrmClientAccess.MISSING ? null : coreLayout, name); return v instanceof Number number ? number.intValue() : fallback; }
                int x() { return n("x", px); } int y() { return n("y", py); } int width() { return n("width", pw); } int height() { return n("height", ph); }
                int titleX() { return n("titleX", px + 16); } int titleY() { return n("titleY", py + 16); }
                int extensionWidth() { return n("extensionWidth", pw - 32); } int extensionX() { return n("extensionX", px + 16); } int extensionY() { return n("extensionY", py + 34); }
                int searchX() { return n("searchX", px + 16); } int searchY() { return n("searchY", py + 62); } int searchWidth() { return n("searchWidth", pw - 32); } int searchHeight() { return n("searchHeight", 18); }
                /**
                 * The list starts 88 below the top and is ph-126 tall, so it ends at ph-38, which
                 * is 8 pixels above the footer row at ph-30.
                 */
                int listX() { return n("listX", px + 16); } int listY() { return n("listY", py + 88); } int listWidth() { return n("listWidth", pw - 32); } int listHeight() { return n("listHeight", ph - 126); }
                int footerY() { return n("footerY", py + ph - 30); }
                /**
                 * Primary spans pw-212..pw-120 and cancel spans pw-104..pw-16, leaving a 16-pixel
                 * gap between them and a 16-pixel right margin.
                 */
                int primaryX() { return n("primaryX", px + pw - 212); } int primaryWidth() { return n("primaryWidth", 92); }
                int cancelX() { return n("cancelX", px + pw - 104); } int cancelWidth() { return n("cancelWidth", 88); }
        } static LoadLayout jsonLoadLayout(int w, int h) { return new LoadLayout(w, h); }
        static final class SaveAsLayout {
                private final Object coreLayout; private final int x, y, w, h;
                /**
                 * Height is clamped to 160..180 rather than following the load dialog, so a
                 * 500-high screen gives h 180 centered at y 160.
                 */
                SaveAsLayout(int sw, int sh) { coreLayout = DrmClientAccess.call(API, "jsonSaveAsLayout", sw, sh); w = Math.min(640, Math.max(320, sw - 80)); h = Math.min(180, Math.max(160, sh - 100)); x = (sw - w) / 2; y = (sh - h) / 2; }
                private int n(String name, int fallback) { Object v = DrmClientAccess.callOn(coreLayout == DrmClientAccess.MISSING ? null : coreLayout, name); return v instanceof Number number ? number.intValue() : fallback; }
                int x() { return n("x", x); } int y() { return n("y", y); } int width() { return n("width", w); } int height() { return n("height", h); }
                int titleX() { return n("titleX", x + 18); } int titleY() { return n("titleY", y + 16); }
                int nameLabelX() { return n("nameLabelX", x + 18); } int nameLabelY() { return n("nameLabelY", y + 61); }
                /**
                 * The name field starts 112 in, and width w-130 leaves the same 18-pixel right
                 * margin as the title inset.
                 */
                int nameX() { return n("nameX", x + 112); } int nameY() { return n("nameY", y + 56); } int nameWidth() { return n("nameWidth", w - 130); } int nameHeight() { return n("nameHeight", 20); }
                int primaryX() { return n("primaryX", x + w - 206); } int primaryWidth() { return n("primaryWidth", 92); }
                /**
                 * Primary ends at w-114 and cancel starts at w-106, an 8-pixel gap; cancel ends 18
                 * from the right edge.
                 */
                int cancelX() { return n("cancelX", x + w - 106); } int cancelWidth() { return n("cancelWidth", 88); } int footerY() { return n("footerY", y + h - 30); }
        } static SaveAsLayout jsonSaveAsLayout(int w, int h) { return new SaveAsLayout(w, h); }
	/**
	 * Built only from local arithmetic; confirm dialogs are never delegated to the editor.
	 */
	record ConfirmLayout(int x, int y, int width, int height, int titleX, int titleY, int bodyX, int bodyY, int bodyWidth, int primaryX, int cancelX, int footerY, int primaryWidth, int cancelWidth) {}
	static ConfirmLayout confirmLayout(Font font, int sw, int sh, Component title, Component body, Component primary, Component secondary) {
		// Each button is its label width plus 20, with a minimum of 64.
		int primaryW = Math.max(64, font.width(primary) + 20), cancelW = Math.max(64, font.width(secondary) + 20);
		// The width is at least 280 and grows for the title plus 32 or for both buttons plus 40,
		// while the body adds at most 380; the sw-32 cap is applied last and wins, so a 200-wide
		// screen gives 168.
		int w = Math.min(sw - 32, Math.max(280, Math.max(font.width(title) + 32, Math.max(primaryW + cancelW + 40, Math.min(380, font.width(body) + 32)))));
		// Height stacks the 16 top margin, the title line, a 12 gap, the wrapped body, 16, the
		// 20-high buttons and 14; a line height of 9 with an 18-high body gives 105.
		int bodyHeight = FullLabelRows.textHeight(font, body, w - 32); int h = 16 + font.lineHeight + 12 + bodyHeight + 16 + 20 + 14;
		// Cancel is right-aligned 16 from the edge and primary sits 8 to its left; footer = y+h-34
		// sits above the 20 button and 14 margin.
		int x = (sw - w) / 2, y = (sh - h) / 2, footer = y + h - 34, primaryX = x + w - 16 - cancelW; return new ConfirmLayout(x, y, w, h, x + 16, y + 16, x + 16, y + 37, w - 32, primaryX - 8 - primaryW, primaryX, footer, primaryW, cancelW);
	}
        /**
         * contains widens the hit area 3 pixels on each side and is false when hidden; grabOffset
         * keeps the cursor's offset when the thumb is pressed, otherwise it centers the thumb on
         * the pointer.
         */
        record Scrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight, boolean visible) { boolean contains(double mx, double my) { return visible && mx >= x - 3 && mx < x + width + 3 && my >= y && my < y + height; } int grabOffset(double my) { return my >= thumbY && my < thumbY + thumbHeight ? (int) my - thumbY : thumbHeight / 2; } }
        static Scrollbar scrollbar(int x, int y, int w, int h, int total, int scroll) {
                // The thumb height is proportional to h/total with a minimum of 18, and fills the
                // track when there is nothing to scroll; with h 100 and total 400, trackH is 96,
                // max 300 and thumbH 24, and scroll 150 places the thumb 36 below the track top.
                int trackH = Math.max(1, h - 4), max = Math.max(0, total - h), thumbH = max == 0 ? trackH : Math.min(trackH, Math.max(18, trackH * h / Math.max(1, total)));
                return new Scrollbar(x + w - 5, y + 2, 4, trackH, y + 2 + (trackH - thumbH) * Math.max(0, Math.min(max, scroll)) / Math.max(1, max), thumbH, max > 0);
        }
        /**
         * This inverts scrollbar: the pointer's distance into the free track is scaled to
         * 0..maximum, so with a 72-pixel free track and maximum 300, a distance of 36 gives 150.
         */
        static int scrollFromMouse(Scrollbar bar, int maximum, double my, int grab) { return Math.max(0, Math.min(maximum, (int) Math.round((my - bar.y - grab) * maximum / Math.max(1, bar.height - bar.thumbHeight)))); }
        /**
         * total and visible count list units rather than pixels, and the thumb ratio is
         * visible/total; y already includes the 2-pixel inset.
         */
        static Scrollbar loadScrollbar(LoadLayout layout, int total, int visible, int scroll) {
                int x = layout.listX() + layout.listWidth() - 5, y = layout.listY() + 2, h = layout.listHeight() - 4, max = Math.max(0, total - visible);
                int thumb = max == 0 ? h : Math.min(h, Math.max(18, h * visible / Math.max(1, total)));
                return new Scrollbar(x, y, 4, h, y + (h - thumb) * Math.max(0, Math.min(max, scroll)) / Math.max(1, max), thumb, max > 0);
        }
        static void drawLoadScrollbar(GuiGraphicsExtractor g, LoadLayout layout, int total, int visible, int scroll, boolean drag) { Scrollbar b = loadScrollbar(layout, total, visible, scroll); if (b.visible) GameUiSkin.drawClientScrollbar(g, b.x, b.y, b.width, b.height, b.thumbY, b.thumbHeight, true, drag); }
        /**
         * The bar is built with scroll 0 because only the track origin and thumb height are used,
         * not the thumb position.
         */
        static int loadScrollFromMouse(LoadLayout layout, int total, int visible, double my, int grab) { Scrollbar b = loadScrollbar(layout, total, visible, 0); int max = Math.max(0, total - visible); return Math.max(0, Math.min(max, (int) Math.round((my - b.y - grab) * max / Math.max(1, b.height - b.thumbHeight)))); }
        private GameFlyoutUi() {}
}
