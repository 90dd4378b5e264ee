/*
 * Describes pixel rectangles in a 256-pixel-square UI atlas: single sprites for fixed-size art,
 * and nine-slice sets of four corners, four edges and a center for panels and frames. Nine-slices
 * come from three helpers that build on each other: contiguousNineSlice derives the center size
 * from a total size and cap sizes, separatedNineSliceWithin derives it from inclusive AtlasBounds
 * and checks the pieces fill them, and both hand off to separatedNineSlice, which places the nine
 * pieces. Every value is computed during class initialization, so a bounds check that throws there
 * surfaces as an ExceptionInInitializerError on first use of the class.
 */
package net.lorvifen.minigames.client;

/** Sprite and nine-slice regions of the UI atlas. */
final class MinigamesUiAtlasLayout {
    static final int ATLAS_SIZE = 256;

    /**
     * Pixel rectangle in the atlas: x and y are the top-left corner, width and height the size.
     */
    record Sprite(int x, int y, int width, int height) {}

    /**
     * Nine pieces in reading order: the top row left to right, then the middle row, then the
     * bottom row.
     */
    record NineSlice(
            Sprite topLeft,
            Sprite top,
            Sprite topRight,
            Sprite left,
            Sprite center,
            Sprite right,
            Sprite bottomLeft,
            Sprite bottom,
            Sprite bottomRight
    ) {}

    /**
     * Max coordinates are inclusive, so bounds 1..21 are 21 pixels wide; a single pixel has min
     * equal to max.
     */
    record AtlasBounds(int minX, int minY, int maxX, int maxY) {
        /**
         * Only inverted bounds are rejected; equal min and max gives a width or height of 1.
         */
        AtlasBounds {
            if (maxX < minX || maxY < minY) {
                throw new IllegalArgumentException("Invalid atlas bounds");
            }
        }

        int width() {
            return maxX - minX + 1;
        }

        int height() {
            return maxY - minY + 1;
        }
    }

    /**
     * Groups the fixed arrow and track sprites with the two handle nine-slices, one per handle
     * state.
     */
    record ScrollbarSkin(
            Sprite upButton,
            Sprite track,
            Sprite downButton,
            NineSlice activeHandle,
            NineSlice inactiveHandle
    ) {}

    // Main panel and supporting art.
    static final Sprite MAIN_CORNER_TOP_LEFT = new Sprite(6, 6, 13, 13);
    static final Sprite MAIN_CORNER_TOP_RIGHT = new Sprite(19, 6, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_LEFT = new Sprite(6, 19, 13, 13);
    static final Sprite MAIN_CORNER_BOTTOM_RIGHT = new Sprite(19, 19, 13, 13);
    static final Sprite PANEL_BACKGROUND = new Sprite(1, 40, 19, 19);
    /**
     * The same Sprite instance as PANEL_BACKGROUND, so both always point at one region.
     */
    static final Sprite MAIN_CENTER = PANEL_BACKGROUND;
    static final Sprite MAIN_RIGHT_EDGE = new Sprite(38, 1, 3, 90);
    static final Sprite DIVIDER = new Sprite(1, 38, 36, 1);

    /**
     * A 19x19 block at (1,60) with 1-pixel caps leaves a 17x17 center, so the columns start at x
     * 1, 2 and 19 and the rows at y 60, 61 and 78.
     */
    static final NineSlice OVERLAY_PANEL = contiguousNineSlice(1, 60, 19, 19, 1, 1);
    static final NineSlice INNER_PANEL = OVERLAY_PANEL;
    /**
     * Written out by hand: columns 4+13+4 span x 1..21 and rows 4+8+4 span y 80..95, with no gaps.
     */
    static final NineSlice LIST_CARD = new NineSlice(
            new Sprite(1, 80, 4, 4), new Sprite(5, 80, 13, 4), new Sprite(18, 80, 4, 4),
            new Sprite(1, 84, 4, 8), new Sprite(5, 84, 13, 8), new Sprite(18, 84, 4, 8),
            new Sprite(1, 92, 4, 4), new Sprite(5, 92, 13, 4), new Sprite(18, 92, 4, 4)
    );

    /**
     * 21 wide (x 1..21) by 25 tall (y 97..121); the active bounds below are one row taller.
     */
    static final AtlasBounds EDITOR_ENTRY_BOUNDS = new AtlasBounds(1, 97, 21, 121);
    static final AtlasBounds EDITOR_ENTRY_ACTIVE_BOUNDS = new AtlasBounds(1, 123, 21, 148);
    /**
     * Center is 21-7-7 = 7 wide and 25-4-3 = 18 tall; the active variant keeps the 18-pixel center
     * height because its bottom row is 4 tall instead of 3.
     */
    static final NineSlice EDITOR_ENTRY = separatedNineSliceWithin(
            EDITOR_ENTRY_BOUNDS, 7, 7, 4, 3, 0, 0, null
    );
    static final NineSlice EDITOR_ENTRY_ACTIVE = separatedNineSliceWithin(
            EDITOR_ENTRY_ACTIVE_BOUNDS, 7, 7, 4, 4, 0, 0, null
    );
    static final AtlasBounds NPC_PREVIEW_BOUNDS = new AtlasBounds(1, 169, 14, 182);
    /**
     * With 1-pixel gaps, the 14-pixel span gives a center of 14-4-4-2 = 4, so the columns start at
     * x 1, 6 and 11 with one unused pixel between them.
     */
    static final NineSlice NPC_PREVIEW = separatedNineSliceWithin(
            NPC_PREVIEW_BOUNDS, 4, 4, 4, 4, 1, 1, null
    );
    static final AtlasBounds ICON_FIELD_BOUNDS = NPC_PREVIEW_BOUNDS;
    static final NineSlice ICON_FIELD = NPC_PREVIEW;

    // Buttons.
    static final Sprite BUTTON_DISABLED = new Sprite(42, 1, 200, 18);
    /**
     * The three button states share one 200x18 size and differ only in y (1, 20, 39), one pixel
     * apart.
     */
    static final Sprite BUTTON_DEFAULT = new Sprite(42, 20, 200, 18);
    static final Sprite BUTTON_ACTIVE = new Sprite(42, 39, 200, 18);

    /**
     * Columns 3+7+3 span x 56..68 and rows 4+17+3 span y 59..82; the inactive handle starts at y
     * 84, one pixel below.
     */
    static final NineSlice SCROLLBAR_HANDLE_ACTIVE = separatedNineSlice(56, 59, 3, 7, 3, 4, 17, 3, 0, 0, null);
    static final NineSlice SCROLLBAR_HANDLE_INACTIVE = separatedNineSlice(56, 84, 3, 7, 3, 4, 17, 3, 0, 0, null);
    static final ScrollbarSkin SCROLLBAR = new ScrollbarSkin(
            new Sprite(42, 58, 13, 9),
            new Sprite(43, 68, 11, 45),
            new Sprite(42, 114, 13, 9),
            SCROLLBAR_HANDLE_ACTIVE,
            SCROLLBAR_HANDLE_INACTIVE
    );

    /**
     * Columns 4+66+4 span x 70..143 and rows 4+9+4 span y 59..75; the inactive field starts at y
     * 77.
     */
    static final NineSlice TEXT_FIELD_ACTIVE = separatedNineSlice(70, 59, 4, 66, 4, 4, 9, 4, 0, 0, null);
    static final NineSlice TEXT_FIELD_INACTIVE = separatedNineSlice(70, 77, 4, 66, 4, 4, 9, 4, 0, 0, null);
    /**
     * The switch frame is 4+31+4 = 39 wide (x 145..183), so the 11-wide knobs at x 185 and 197 sit
     * to its right.
     */
    static final NineSlice SWITCH_FRAME = separatedNineSlice(145, 59, 4, 31, 4, 4, 7, 4, 0, 0, null);
    static final NineSlice SWITCH_FRAME_INACTIVE = separatedNineSlice(145, 75, 4, 31, 4, 4, 7, 4, 0, 0, null);
    static final NineSlice SWITCH_KNOB_ON = separatedNineSlice(185, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);
    static final NineSlice SWITCH_KNOB_OFF = separatedNineSlice(197, 59, 3, 5, 3, 3, 5, 3, 0, 0, null);

    static final Sprite ARROW_UP_ACTIVE = new Sprite(42, 123, 16, 16);
    static final Sprite ARROW_RIGHT_ACTIVE = new Sprite(59, 123, 16, 16);
    static final Sprite ARROW_UP_INACTIVE = new Sprite(76, 123, 16, 16);
    static final Sprite ARROW_RIGHT_INACTIVE = new Sprite(93, 123, 16, 16);
    static final Sprite ROW_CLOSE_ACTIVE = new Sprite(137, 122, 17, 17);
    static final Sprite ROW_CLOSE_INACTIVE = new Sprite(154, 122, 17, 17);
    static final Sprite LOCKED = new Sprite(42, 140, 20, 20);
    static final Sprite UNLOCKED = new Sprite(63, 140, 20, 20);
    static final Sprite EDITOR_ITEM_SLOT = new Sprite(1, 150, 18, 18);
    static final Sprite CHECKBOX_OFF = new Sprite(111, 124, 12, 12);
    static final Sprite CHECKBOX_ON = new Sprite(124, 124, 12, 12);
    // Normal button icons, then their dedicated visible-state row.
    static final Sprite SAVE_AS_ICON = new Sprite(42, 161, 18, 18);
    static final Sprite SAVE_ICON = new Sprite(61, 161, 18, 18);
    static final Sprite LOAD_ICON = new Sprite(80, 161, 18, 18);
    static final Sprite CREATE_NEW_ICON = new Sprite(99, 161, 18, 18);
    static final Sprite HELP_ICON = new Sprite(118, 161, 18, 18);
    static final Sprite EDITORS_ICON = new Sprite(137, 161, 18, 18);
    static final Sprite RESET_ICON = new Sprite(156, 161, 18, 18);
    static final Sprite CLONE_ICON = new Sprite(175, 161, 18, 18);
    static final Sprite DELETE_ICON = new Sprite(194, 161, 18, 18);
    static final Sprite APPLY_UI_ICON = new Sprite(213, 161, 18, 18);
    /**
     * Each active icon keeps the x of its normal counterpart and sits 19 pixels lower, at y 180.
     */
    static final Sprite SAVE_AS_ICON_ACTIVE = new Sprite(42, 180, 18, 18);
    static final Sprite SAVE_ICON_ACTIVE = new Sprite(61, 180, 18, 18);
    static final Sprite LOAD_ICON_ACTIVE = new Sprite(80, 180, 18, 18);
    static final Sprite CREATE_NEW_ICON_ACTIVE = new Sprite(99, 180, 18, 18);
    static final Sprite HELP_ICON_ACTIVE = new Sprite(118, 180, 18, 18);
    static final Sprite EDITORS_ICON_ACTIVE = new Sprite(137, 180, 18, 18);
    static final Sprite RESET_ICON_ACTIVE = new Sprite(156, 180, 18, 18);
    static final Sprite CLONE_ICON_ACTIVE = new Sprite(175, 180, 18, 18);
    static final Sprite DELETE_ICON_ACTIVE = new Sprite(194, 180, 18, 18);
    static final Sprite APPLY_UI_ICON_ACTIVE = new Sprite(213, 180, 18, 18);

    /**
     * Holds constants and helpers only, so it is never instantiated.
     */
    private MinigamesUiAtlasLayout() {}

    /**
     * Uses equal caps on both sides, so the center is the total minus two caps (19-2 = 17 for
     * OVERLAY_PANEL). The result is clamped to at least 1, so a width of 2 with caps of 1 still
     * gives a 1-pixel center; in that case the pieces extend past the given width.
     */
    static NineSlice contiguousNineSlice(
            int x, int y, int width, int height, int horizontalCap, int verticalCap
    ) {
        int centerWidth = Math.max(1, width - horizontalCap * 2);
        int centerHeight = Math.max(1, height - verticalCap * 2);
        return separatedNineSlice(
                x, y, horizontalCap, centerWidth, horizontalCap, verticalCap, centerHeight, verticalCap, 0, 0, null
        );
    }

    /**
     * Places the pieces left to right and top to bottom, skipping horizontalGap pixels between
     * columns and verticalGap pixels between rows. The full width is left+center+right+2*gap. A
     * non-null centerOverride replaces only the center sprite while the edges keep their computed
     * positions; every call in this file passes null.
     */
    private static NineSlice separatedNineSlice(
            int x, int y, int leftWidth, int centerWidth, int rightWidth, int topHeight, int centerHeight,
            int bottomHeight, int horizontalGap, int verticalGap, Sprite centerOverride
    ) {
        // For NPC_PREVIEW: centerX = 1+4+1 = 6, and rightX = 6+4+1 = 11.
        int centerX = x + leftWidth + horizontalGap;
        int rightX = centerX + centerWidth + horizontalGap;
        int centerY = y + topHeight + verticalGap;
        int bottomY = centerY + centerHeight + verticalGap;
        Sprite center = centerOverride == null
                ? new Sprite(centerX, centerY, centerWidth, centerHeight) : centerOverride;

        return new NineSlice(
                new Sprite(x, y, leftWidth, topHeight),
                new Sprite(centerX, y, centerWidth, topHeight),
                new Sprite(rightX, y, rightWidth, topHeight),
                new Sprite(x, centerY, leftWidth, centerHeight),
                center,
                new Sprite(rightX, centerY, rightWidth, centerHeight),
                new Sprite(x, bottomY, leftWidth, bottomHeight),
                new Sprite(centerX, bottomY, centerWidth, bottomHeight),
                new Sprite(rightX, bottomY, rightWidth, bottomHeight)
        );
    }

    /**
     * Derives the center size from the inclusive bounds minus both caps and both gaps, so callers
     * only choose cap sizes.
     */
    private static NineSlice separatedNineSliceWithin(
            AtlasBounds bounds, int leftWidth, int rightWidth, int topHeight, int bottomHeight,
            int horizontalGap, int verticalGap, Sprite centerOverride
    ) {
        int centerWidth = bounds.width() - leftWidth - rightWidth - horizontalGap * 2;
        int centerHeight = bounds.height() - topHeight - bottomHeight - verticalGap * 2;
        // For example, a 14-wide bounds with 7-pixel caps on both sides leaves 0, which is
        // rejected here rather than producing an empty or negative center.
        if (centerWidth <= 0 || centerHeight <= 0) {
            throw new IllegalArgumentException("Invalid separated nine-slice bounds: " + bounds);
        }
        NineSlice result = separatedNineSlice(
                bounds.minX(), bounds.minY(), leftWidth, centerWidth, rightWidth, topHeight, centerHeight,
                bottomHeight, horizontalGap, verticalGap, centerOverride
        );
        // Checks that the right column ends exactly on maxX and the bottom row on maxY. For
        // EDITOR_ENTRY the right column ends at 15+7-1 = 21.
        if (result.topRight().x() + result.topRight().width() - 1 != bounds.maxX()
                || result.bottomRight().y() + result.bottomRight().height() - 1 != bounds.maxY()) {
            throw new IllegalArgumentException("Nine-slice does not consume its authored bounds: " + bounds);
        }
        return result;
    }
}
