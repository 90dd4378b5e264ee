package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import net.lorvifen.minigames.ui.SpriteRenderPolicy;
import net.lorvifen.minigames.ui.SpriteTiling;
import net.lorvifen.minigames.ui.UiRenderProfile;
import net.lorvifen.minigames.ui.UiRenderStyle;
import net.lorvifen.minigames.ui.UiTextureOpacity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Neutral 2D renderer for the Minigames-owned editor skin atlas.
 *
 * <p>The Minecraft port keeps the backend-specific 2D push/pop calls here so
 * presentation code can request whole panels, rows or scroll tracks without
 * depending on Gui's pose stack API directly. Every method falls back to the
 * Drawing style when texture assets or style configuration are unavailable.</p>
 */
public final class MinigamesUiSkinRenderer {
    /**
     * Atlas used when a profile names no sprite location, and the fallback atlasBuffer uses when
     * the selected atlas variant's resource is missing.
     */
    public static final Identifier DEFAULT_ATLAS = Identifier.fromNamespaceAndPath(
            "lorvifen_minigames",
            "textures/gui/drm_ui_1.png"
    );
    /**
     * Source size of each main-frame corner in atlas texels. Without a sprite policy,
     * canDrawTexturePanel requires twice this (26) in both dimensions for MAIN panels, and
     * authoredMainScale treats 26 x 26 as the frame cell.
     */
    private static final int MAIN_CORNER_SIZE = 13;
    /**
     * Thickness in texels of the main-frame edge strip, multiplied by the pixel scale. It also
     * serves as the content inset, so the main center quad starts one edge thickness inside the
     * frame.
     */
    private static final int MAIN_EDGE_SIZE = 3;
    private static final float MAIN_FRAME_RENDER_SCALE = 2.0F;
    /**
     * Width in texels of the left and right caps taken from a button sprite. The three-slice path
     * uses it for short buttons, and contiguousNineSlice uses it for taller ones.
     */
    private static final int BUTTON_CAP = 8;
    /**
     * Without a sprite policy, buttons this tall or shorter use the three-slice path; taller
     * buttons are nine-sliced.
     */
    private static final int BUTTON_NATIVE_HEIGHT = 18;
    /**
     * This and the following native sizes are the square size at which the matching glyph is
     * blitted, centred in the caller's bounds; each control returns false when its bounds are
     * smaller than its native size.
     */
    private static final int ARROW_NATIVE_SIZE = 16;
    private static final int LOCK_NATIVE_SIZE = 20;
    private static final int ITEM_SLOT_NATIVE_SIZE = 18;
    private static final int CHECKBOX_NATIVE_SIZE = 12;
    private static final int ROW_CLOSE_NATIVE_SIZE = 17;
    private static final int TOOLBAR_ICON_NATIVE_SIZE = 18;
    /**
     * Per-thread atlas override set by withAtlas and withRenderProfile and read first by
     * atlasBuffer. Both setters save the previous value and restore it in a finally block, so
     * nested scopes unwind correctly.
     */
    private static final ThreadLocal<Identifier> ACTIVE_ATLAS = new ThreadLocal<>();
    /**
     * Per-thread sprite policy. While it is non-null, panel size checks, button slicing,
     * main-frame scaling and every nine slice switch to the authored, policy-scaled path.
     */
    private static final ThreadLocal<SpriteRenderPolicy> ACTIVE_SPRITE_POLICY = new ThreadLocal<>();
    /**
     * Caches whether each atlas resource exists. It is cleared when the game's resource manager
     * instance changes, or when clearSpriteSheetCache runs.
     */
    private static final Map<Identifier, Boolean> ATLAS_AVAILABILITY = new ConcurrentHashMap<>();
    /**
     * Resource manager instance that the availability cache was filled from. It is volatile so the
     * unsynchronised first comparison in availableAtlas sees the latest value.
     */
    private static volatile Object atlasResourceManager;

    /**
     * MAIN panels use thirteen-texel corners with tiled edge strips; INNER panels use the
     * INNER_PANEL nine slice. Callers that pass a null role get INNER.
     */
    public enum FrameRole {
        MAIN,
        INNER
    }

    /**
     * Plays the standard UI button click through the given sound manager. It does not touch the
     * atlas or any style state.
     */
    public static void playClientButtonClick(SoundManager sounds) {
        sounds.play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /**
     * Only UP and RIGHT have their own sprites; drawArrowButton produces DOWN and LEFT by flipping
     * those.
     */
    public enum ArrowDirection {
        UP,
        RIGHT,
        DOWN,
        LEFT
    }

    /**
     * Toolbar glyphs stored in the shared editor atlas. Text command labels map
     * to these buttons through {@link #drawClientToolbarButton}.
     */
    public enum ToolbarIcon {
        /**
         * BACK and FORWARD are never drawn from toolbar sprites: drawClientToolbarIcon routes them
         * to the arrow glyphs.
         */
        BACK,
        FORWARD,
        EDITORS,
        CREATE_NEW,
        LOAD,
        SAVE,
        SAVE_AS,
        RESET,
        CLONE,
        DELETE,
        APPLY_UI,
        HELP
    }

    /**
     * Returns the semantic direction for small stepper labels, or null when the
     * label is not an arrow glyph.
     */
    public static ArrowDirection arrowDirection(String label) {
        // A null label becomes the empty string, which matches no case and yields null. Trimming
        // lets " v " resolve to DOWN, while "<<" or "up" resolve to null.
        String clean = label == null ? "" : label.trim();
        return switch (clean) {
            case "^", "↑", "▲" -> ArrowDirection.UP;
            case ">", "→", "▶" -> ArrowDirection.RIGHT;
            case "v", "V", "↓", "▼" -> ArrowDirection.DOWN;
            case "<", "←", "◀" -> ArrowDirection.LEFT;
            default -> null;
        };
    }

    /**
     * Uses the global style and the INNER role, so the textured path only needs a 2 x 2 area.
     */
    public static void drawClientPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        // A flat PanelShell background belongs to an inner/sunken editor area.
        // Keep that semantic distinction when the open texture skin replaces it.
        drawClientInnerPanel(graphics, x, y, width, height, drawingFill, drawingBorder);
    }

    /**
     * Uses the global style with the MAIN role. Without a sprite policy, anything smaller than 26
     * x 26 falls back to a flat fill plus outline in the caller's colours.
     */
    public static void drawClientMainPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        drawPanel(graphics, MinigamesSkinSettings.current(), FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
    }

    /**
     * Draws a floating panel with the same main frame used by editor window
     * shells.
     */
    public static void drawClientFlyoutPanel(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            int drawingBorder
    ) {
        // Nothing is drawn for a missing graphics target or for a non-positive width or height.
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        UiRenderStyle style = MinigamesSkinSettings.current();
        // Drawing fallback: one fill and one outline in the caller's exact colours.
        if (style == null || !style.texture() || !canDrawTexturePanel(FrameRole.MAIN, width, height)) {
            graphics.fill(x, y, x + width, y + height, drawingFill);
            graphics.outline(x, y, width, height, drawingBorder);
            return;
        }
        // UiTextureOpacity derives the center and frame alpha from the Drawing fill and border
        // colours at full texture alpha. This lets a caller's colour choice also control textured
        // opacity.
        drawTexturePanel(
                graphics,
                FrameRole.MAIN,
                x,
                y,
                width,
                height,
                UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
                UiTextureOpacity.frameAlpha(drawingBorder, 1.0F)
        );
    }

    /**
     * Draws only the main-frame overlay around one content rectangle, or a
     * flat outline in Drawing mode.
     */
    public static void drawClientMainFrame(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            int drawingBorder
    ) {
        // Reads the global style on every call, so a style change applies on the next frame.
        drawMainFrame(graphics, MinigamesSkinSettings.current(), x, y, width, height, drawingBorder);
    }

    /**
     * Overload for callers that track the configured shell style explicitly.
     */
    public static void drawMainFrame(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            int drawingBorder
    ) {
        // An empty or invalid area draws nothing, not even the outline.
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        // In Drawing mode, or when the area is below the MAIN size minimum, only a one-pixel
        // outline is drawn; no fill is drawn in either mode.
        if (style == null || !style.texture() || !canDrawTexturePanel(FrameRole.MAIN, width, height)) {
            graphics.outline(x, y, width, height, drawingBorder);
            return;
        }
        // Draws the ring only (includeCenter is false) with a white tint, taking its alpha from
        // the border colour.
        drawMainTextureQuads(
                graphics,
                x,
                y,
                width,
                height,
                false,
                1.0F,
                1.0F,
                1.0F,
                UiTextureOpacity.frameAlpha(drawingBorder, 1.0F)
        );
    }

    /**
     * Same as drawClientPanel: global style, INNER role.
     */
    public static void drawClientInnerPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        drawPanel(graphics, MinigamesSkinSettings.current(), FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
    }

    /**
     * The style-only overload defaults to the INNER role; use drawMainPanel for the main frame.
     */
    public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        drawPanel(graphics, style, FrameRole.INNER, x, y, width, height, drawingFill, drawingBorder);
    }

    /**
     * Renders inside the named profile instead of the mutable global setting.
     */
    public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        // The profile decides the style: a non-sprite profile or a missing atlas draws the Drawing
        // fallback.
        withRenderProfileVoid(profile, style -> drawPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder));
    }

    /**
     * MAIN-role counterpart of the style overload above.
     */
    public static void drawMainPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        drawPanel(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, drawingBorder);
    }

    /**
     * Runs the MAIN panel inside the profile's atlas and sprite-policy scope.
     */
    public static void drawMainPanel(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        withRenderProfileVoid(profile, style -> drawMainPanel(graphics, style, x, y, width, height, drawingFill, drawingBorder));
    }

    /**
     * Shared panel routine: it checks the area, picks the role, then draws either a flat fill plus
     * outline or a textured center followed by a textured frame.
     */
    public static void drawPanel(GuiGraphicsExtractor graphics, UiRenderStyle style, FrameRole role, int x, int y, int width, int height, int drawingFill, int drawingBorder) {
        if (graphics == null || width <= 0 || height <= 0) {
            return;
        }
        // A null role is treated as INNER, both for the size check and for the sprites chosen.
        FrameRole safeRole = role == null ? FrameRole.INNER : role;
        // The textured path needs a style, the texture flag on, and a size accepted by
        // canDrawTexturePanel for this role; failing any of these gives the flat fallback.
        if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
            graphics.fill(x, y, x + width, y + height, drawingFill);
            graphics.outline(x, y, width, height, drawingBorder);
            return;
        }
        drawTexturePanel(
                graphics,
                safeRole,
                x,
                y,
                width,
                height,
                UiTextureOpacity.centerAlpha(drawingFill, 1.0F),
                UiTextureOpacity.frameAlpha(drawingBorder, 1.0F)
        );
    }

    /**
     * Full-opacity overload; it returns true only when the texture skin was drawn.
     */
    public static boolean drawSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, 1.0F);
    }

    /**
     * Returns whatever the inner call reports, so a profile with no usable atlas returns false
     * after drawing the flat fill.
     */
    public static boolean drawSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return withRenderProfile(
                profile,
                style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill)
        );
    }

    /**
     * Defaults to the INNER role.
     */
    public static boolean drawSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            float textureAlpha
    ) {
        return drawSurfaceBackground(graphics, style, FrameRole.INNER, x, y, width, height, drawingFill, textureAlpha);
    }

    /**
     * Profile-scoped variant; the texture alpha is forwarded unchanged and clamped further down.
     */
    public static boolean drawSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha)
        );
    }

    /**
     * Draws a surface background using the main frame role; returns whether the
     * texture skin was used.
     */
    public static boolean drawMainSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        // Same as drawSurfaceBackground but with the MAIN role and full opacity.
        return drawSurfaceBackground(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, 1.0F);
    }

    /**
     * Runs the MAIN surface background inside the profile's atlas and policy scope.
     */
    public static boolean drawMainSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill
    ) {
        return withRenderProfile(
                profile,
                style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill)
        );
    }

    /**
     * Draws only the requested center and/or frame pieces. When the texture
     * style is disabled the center is still drawn as a flat fill.
     */
    public static boolean drawSurfaceParts(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean includeCenter,
            boolean includeFrame
    ) {
        // Full-opacity overload.
        return drawSurfaceParts(graphics, profile, role, x, y, width, height,
                drawingFill, includeCenter, includeFrame, 1.0F);
    }

    public static boolean drawSurfaceParts(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean includeCenter,
            boolean includeFrame,
            float textureAlpha
    ) {
        // Resolves the profile first, then delegates to the style overload; the result is false
        // whenever the Drawing fallback was used.
        return withRenderProfile(profile, style -> drawSurfaceParts(
                graphics,
                style,
                role,
                x,
                y,
                width,
                height,
                drawingFill,
                includeCenter,
                includeFrame,
                textureAlpha
        ));
    }

    /**
     * Lets a caller draw the center and frame as separate passes, for example with content drawn
     * between them. With both flags false on the textured path, nothing is drawn but true is still
     * returned.
     */
    private static boolean drawSurfaceParts(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            boolean includeCenter,
            boolean includeFrame,
            float textureAlpha
    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return false;
        }
        FrameRole safeRole = role == null ? FrameRole.INNER : role;
        // In Drawing mode the frame is skipped entirely (no outline), and the center is a flat
        // fill whose alpha is scaled by textureAlpha.
        if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
            if (includeCenter) {
                graphics.fill(x, y, x + width, y + height,
                        UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha));
            }
            return false;
        }
        // Clamps the alpha into 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
        float cleanAlpha = clampAlpha(textureAlpha);
        // The center is emitted before the frame so the frame overlaps it.
        if (includeCenter) {
            drawTextureCenter(
                    graphics, safeRole, x, y, width, height,
                    1.0F, 1.0F, 1.0F,
                    UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha)
            );
        }
        if (includeFrame) {
            drawTextureFrame(
                    graphics, safeRole, x, y, width, height,
                    1.0F, 1.0F, 1.0F, cleanAlpha
            );
        }
        return true;
    }

    /**
     * MAIN-role variant with an explicit texture alpha.
     */
    public static boolean drawMainSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            float textureAlpha
    ) {
        return drawSurfaceBackground(graphics, style, FrameRole.MAIN, x, y, width, height, drawingFill, textureAlpha);
    }

    /**
     * Runs the MAIN surface background with alpha inside the profile's scope.
     */
    public static boolean drawMainSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawMainSurfaceBackground(graphics, style, x, y, width, height, drawingFill, textureAlpha)
        );
    }

    /**
     * Differs from drawPanel in two ways: the fallback is a fill without an outline, and the
     * textured frame alpha is the clamped texture alpha rather than a value derived from a border
     * colour.
     */
    private static boolean drawSurfaceBackground(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            int drawingFill,
            float textureAlpha
    ) {
        if (graphics == null || width <= 0 || height <= 0) {
            return false;
        }
        FrameRole safeRole = role == null ? FrameRole.INNER : role;
        if (style == null || !style.texture() || !canDrawTexturePanel(safeRole, width, height)) {
            graphics.fill(x, y, x + width, y + height,
                    UiTextureOpacity.multiplyAlpha(drawingFill, textureAlpha));
            return false;
        }
        float cleanAlpha = clampAlpha(textureAlpha);
        // The center alpha combines the Drawing fill colour with the texture alpha; the frame uses
        // the texture alpha alone.
        drawTexturePanel(
                graphics,
                safeRole,
                x,
                y,
                width,
                height,
                UiTextureOpacity.centerAlpha(drawingFill, cleanAlpha),
                cleanAlpha
        );
        return true;
    }

    /**
     * One-pixel horizontal divider in the global style.
     */
    public static void drawClientDivider(GuiGraphicsExtractor graphics, int x, int y, int width, int drawingColor) {
        drawDivider(graphics, MinigamesSkinSettings.current(), x, y, width, drawingColor);
    }

    /**
     * One-pixel vertical divider in the global style.
     */
    public static void drawClientVerticalDivider(GuiGraphicsExtractor graphics, int x, int y, int height, int drawingColor) {
        drawVerticalDivider(graphics, MinigamesSkinSettings.current(), x, y, height, drawingColor);
    }

    /** Always draws a flat Drawing-mode column separator. */
    public static void drawClientColumnDivider(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int height,
            int drawingColor
    ) {
        // Passes the DRAWING style constant, so the global texture setting is ignored.
        drawVerticalDivider(graphics, UiRenderStyle.DRAWING, x, y, height, drawingColor);
    }

    /**
     * The divider is always one GUI unit high; the sprite is stretched across the given width.
     */
    public static void drawDivider(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int drawingColor) {
        if (graphics == null || width <= 0) {
            return;
        }
        // textureEnabled is given a height of 1, so only the style and width decide between sprite
        // and fill.
        if (!textureEnabled(graphics, style, width, 1)) {
            graphics.fill(x, y, x + width, y + 1, drawingColor);
            return;
        }
        blit(graphics, x, y, width, 1, MinigamesUiAtlasLayout.DIVIDER);
    }

    public static void drawDivider(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int drawingColor) {
        withRenderProfileVoid(profile, style -> drawDivider(graphics, style, x, y, width, drawingColor));
    }

    /**
     * Vertical counterpart; it is one unit wide.
     */
    public static void drawVerticalDivider(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int height, int drawingColor) {
        if (graphics == null || height <= 0) {
            return;
        }
        // Drawing mode fills a one-unit-wide column of the requested height.
        if (!textureEnabled(graphics, style, 1, height)) {
            graphics.fill(x, y, x + 1, y + height, drawingColor);
            return;
        }
        // The horizontal divider sprite is rotated into a vertical strip.
        drawAtlasQuad(graphics, x, y, 1, height, MinigamesUiAtlasLayout.DIVIDER, AtlasTransform.ROTATE_90);
    }

    public static void drawVerticalDivider(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int height, int drawingColor) {
        withRenderProfileVoid(profile, style -> drawVerticalDivider(graphics, style, x, y, height, drawingColor));
    }

    /**
     * Returns false when nothing was drawn, so callers such as drawClientControl can draw their
     * own fallback.
     */
    public static boolean drawClientButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
        return drawButton(graphics, MinigamesSkinSettings.current(), x, y, width, height, enabled, active);
    }

    public static void drawClientControl(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
        // The flat vanilla look is used only when the textured button could not be drawn.
        if (!drawClientButton(graphics, x, y, width, height, enabled, active)) {
            drawVanillaControl(graphics, x, y, width, height, enabled, active);
        }
    }

    /**
     * Disabled takes precedence over active when picking both the fill and the outline colour.
     * This palette is reused by drawDrawingToolbarButton.
     */
    public static void drawVanillaControl(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
        graphics.fill(x, y, x + width, y + height, !enabled ? 0xFF171B21 : active ? 0xFF2C3440 : 0xFF20252D);
        graphics.outline(x, y, width, height, !enabled ? 0xFF343B46 : active ? 0xFF9DC5FF : 0xFF48515F);
    }

    /**
     * Fallback rows are drawn as enabled controls, highlighted when either selected or hovered.
     */
    public static void drawClientRow(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        if (!drawClientListCard(graphics, x, y, width, height, selected, hovered)) {
            drawVanillaControl(graphics, x, y, width, height, true, selected || hovered);
        }
    }

    /**
     * When the checkbox sprite cannot be drawn, a checked box gets two flat rectangles as a mark;
     * an unchecked one gets nothing. For size 12 the rectangles are (x+2, y+6)-(x+6, y+9) and
     * (x+6, y+3)-(x+10, y+9).
     */
    public static void drawClientCheck(GuiGraphicsExtractor graphics, int x, int y, int size, boolean checked) {
        if (!drawClientCheckbox(graphics, x, y, size, size, checked) && checked) {
            graphics.fill(x + 2, y + size / 2, x + size / 2, y + size - 3, 0xFFE5D3AA);
            graphics.fill(x + size / 2, y + 3, x + size - 2, y + size - 3, 0xFFE5D3AA);
        }
    }

    /**
     * Coordinates are in track space: start and length run along the track, side and thickness
     * across it. A vertical track draws at x = side, y = start.
     */
    public static void drawClientScrollTrack(GuiGraphicsExtractor graphics, boolean horizontal, int start, int side, int length, int thickness, int thumbStart, int thumbLength, boolean active) {
        // The push is paired with a pop in finally, so a failure while drawing cannot leave the
        // rotation on the pose stack.
        graphics.pose().pushMatrix();
        try {
            int x = side;
            // For a horizontal track the pose is shifted by side + thickness and given a quarter
            // turn, so the vertical drawing below comes out as a horizontal strip. The local x
            // becomes 0 because side is already in the translation.
            if (horizontal) {
                PortGui.translate(graphics, 0.0d, side + thickness);
                PortGui.mulPose(graphics, new Quaternionf().rotateZ(-(float) (Math.PI / 2.0d)));
                x = 0;
            }
            // The single active flag serves both the bar and the handle. In the fallback the track
            // is drawn disabled-style and the thumb enabled-style.
            if (!drawClientScrollbar(graphics, x, start, thickness, length, thumbStart, thumbLength, active, active)) {
                drawVanillaControl(graphics, x, start, thickness, length, false, false);
                drawVanillaControl(graphics, x, thumbStart, thickness, thumbLength, true, active);
            }
        } finally {
            graphics.pose().popMatrix();
        }
    }

    /**
     * Full-opacity overload.
     */
    public static boolean drawButton(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean enabled, boolean active) {
        return drawButton(graphics, style, x, y, width, height, enabled, active, 1.0F);
    }

    public static boolean drawButton(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean active,
            float textureAlpha
    ) {
        // There is no minimum size here; very narrow buttons fall to the single-quad branch of
        // drawThreeSliceHorizontal.
        if (!textureEnabled(graphics, style, width, height)) {
            return false;
        }

        // Disabled wins over active when choosing the button sprite.
        MinigamesUiAtlasLayout.Sprite sprite = !enabled ? MinigamesUiAtlasLayout.BUTTON_DISABLED
                : active ? MinigamesUiAtlasLayout.BUTTON_ACTIVE : MinigamesUiAtlasLayout.BUTTON_DEFAULT;
        // Inside this branch height is at most 18, so renderHeight equals height and renderY
        // equals y. The sprite is cut into two fixed-width caps and a stretched middle.
        if (ACTIVE_SPRITE_POLICY.get() == null && height <= BUTTON_NATIVE_HEIGHT) {
            int renderHeight = Math.min(height, BUTTON_NATIVE_HEIGHT);
            int renderY = y + Math.max(0, (height - renderHeight) / 2);
            drawThreeSliceHorizontal(graphics, x, renderY, width, renderHeight, sprite, BUTTON_CAP, clampAlpha(textureAlpha));
            return true;
        }
        // Taller buttons, and any button under a sprite policy, are nine-sliced from the chosen
        // sprite's rectangle via MinigamesUiAtlasLayout.contiguousNineSlice with BUTTON_CAP.
        MinigamesUiAtlasLayout.NineSlice slices = MinigamesUiAtlasLayout.contiguousNineSlice(
                sprite.x(),
                sprite.y(),
                sprite.width(),
                sprite.height(),
                BUTTON_CAP,
                4
        );
        // EXACT sampling maps the source rectangle to UVs without the half-texel inset.
        addNineSliceQuads(atlasBuffer(graphics), PortGui.matrix(graphics), x, y, width, height, slices, true,
                1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha), AtlasSampling.EXACT);
        return true;
    }

    public static boolean drawButton(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean active
    ) {
        return withRenderProfile(profile, style -> drawButton(graphics, style, x, y, width, height, enabled, active));
    }

    public static boolean drawButton(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean active,
            float textureAlpha
    ) {
        return withRenderProfile(profile, style -> drawButton(
                graphics,
                style,
                x,
                y,
                width,
                height,
                enabled,
                active,
                textureAlpha
        ));
    }

    /**
     * Global-style text field.
     */
    public static boolean drawClientTextField(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean active) {
        return drawTextField(graphics, MinigamesSkinSettings.current(), x, y, width, height, active);
    }

    /**
     * Draws the button sprite as a nine slice at any height, unlike
     * {@link #drawButton}, which uses the three-slice path for short buttons.
     */
    public static boolean drawChoiceButton(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean active,
            float textureAlpha
    ) {
        // Matches drawButton's nine-slice branch but never takes the three-slice path, so short
        // choice buttons keep top and bottom borders.
        return withRenderProfile(profile, style -> {
            if (!textureEnabled(graphics, style, width, height)) {
                return false;
            }
            MinigamesUiAtlasLayout.Sprite sprite = !enabled ? MinigamesUiAtlasLayout.BUTTON_DISABLED
                    : active ? MinigamesUiAtlasLayout.BUTTON_ACTIVE
                    : MinigamesUiAtlasLayout.BUTTON_DEFAULT;
            MinigamesUiAtlasLayout.NineSlice slices = MinigamesUiAtlasLayout.contiguousNineSlice(
                    sprite.x(),
                    sprite.y(),
                    sprite.width(),
                    sprite.height(),
                    BUTTON_CAP,
                    4
            );
            addNineSliceQuads(atlasBuffer(graphics), PortGui.matrix(graphics), x, y, width, height, slices, true,
                    1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha), AtlasSampling.EXACT);
            return true;
        });
    }

    public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean active) {
        return drawTextField(graphics, style, x, y, width, height, active, 1.0F);
    }

    public static boolean drawTextField(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            boolean active,
            float textureAlpha
    ) {
        // Text fields need at least 8 x 8; smaller fields return false so the caller draws its
        // own.
        if (!textureEnabled(graphics, style, width, height)
                || width < 8
                || height < 8) {
            return false;
        }
        // Active and inactive fields use different nine slices; drawNineSlice samples them with
        // the GUIDED inset.
        drawNineSlice(graphics, x, y, width, height, active
                        ? MinigamesUiAtlasLayout.TEXT_FIELD_ACTIVE : MinigamesUiAtlasLayout.TEXT_FIELD_INACTIVE,
                1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha));
        return true;
    }

    public static boolean drawTextField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean active) {
        return withRenderProfile(profile, style -> drawTextField(graphics, style, x, y, width, height, active));
    }

    public static boolean drawTextField(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean active,
            float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawTextField(graphics, style, x, y, width, height, active, textureAlpha)
        );
    }

    /**
     * Global-style list card.
     */
    public static boolean drawClientListCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        return drawListCard(graphics, MinigamesSkinSettings.current(), x, y, width, height, selected, hovered);
    }

    /**
     * Full-opacity overload.
     */
    public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean selected, boolean hovered) {
        return drawListCard(graphics, style, x, y, width, height, selected, hovered, 1.0F);
    }

    public static boolean drawListCard(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            boolean selected,
            boolean hovered,
            float textureAlpha
    ) {
        // A list card also needs at least 8 x 8.
        if (!textureEnabled(graphics, style, width, height)
                || width < 8
                || height < 8) {
            return false;
        }
        float cleanAlpha = clampAlpha(textureAlpha);
        drawNineSlice(graphics, x, y, width, height, MinigamesUiAtlasLayout.LIST_CARD, 1.0F, 1.0F, 1.0F, cleanAlpha);
        // The tint is inset 4 units on each side, so a card of exactly 8 in either dimension gets
        // none. A 100 x 20 card at (10, 10) is tinted over (14, 14)-(106, 26). Selected and
        // hovered use different ARGB tints, each scaled by the clamped alpha.
        if (width > 8 && height > 8 && (selected || hovered)) {
            // Tint the card interior to mark selection or hover.
            graphics.fill(
                    x + 4,
                    y + 4,
                    x + width - 4,
                    y + height - 4,
                    UiTextureOpacity.multiplyAlpha(selected ? 0x663A7BFF : 0x332F6FA8, cleanAlpha)
            );
        }
        return true;
    }

    /**
     * Profile-scoped list card at full opacity.
     */
    public static boolean drawListCard(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean selected, boolean hovered) {
        return withRenderProfile(profile, style -> drawListCard(graphics, style, x, y, width, height, selected, hovered));
    }

    /**
     * Profile-scoped list card with an explicit alpha.
     */
    public static boolean drawListCard(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            boolean selected,
            boolean hovered,
            float textureAlpha
    ) {
        return withRenderProfile(profile, style -> drawListCard(
                graphics,
                style,
                x,
                y,
                width,
                height,
                selected,
                hovered,
                textureAlpha
        ));
    }

    /**
     * Full-opacity overload.
     */
    public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height) {
        return drawIconField(graphics, style, x, y, width, height, 1.0F);
    }

    /**
     * Nine-sliced icon well; it needs at least 8 x 8.
     */
    public static boolean drawIconField(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < 8
                || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, MinigamesUiAtlasLayout.ICON_FIELD, 1.0F, 1.0F, 1.0F, clampAlpha(textureAlpha));
        return true;
    }

    /**
     * Profile-scoped icon field at full opacity.
     */
    public static boolean drawIconField(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height) {
        return withRenderProfile(profile, style -> drawIconField(graphics, style, x, y, width, height));
    }

    /**
     * Profile-scoped icon field with an explicit alpha.
     */
    public static boolean drawIconField(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawIconField(graphics, style, x, y, width, height, textureAlpha)
        );
    }

    /**
     * Editor entries need a width of at least 14. Selected and hovered share the active sprite.
     */
    public static boolean drawClientEditorEntry(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean selected, boolean hovered) {
        if (!textureEnabled(graphics, MinigamesSkinSettings.current(), width, height)
                || width < 14 || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, selected || hovered
                ? MinigamesUiAtlasLayout.EDITOR_ENTRY_ACTIVE : MinigamesUiAtlasLayout.EDITOR_ENTRY);
        return true;
    }

    /**
     * NPC preview frame at full opacity; it needs 8 x 8.
     */
    public static boolean drawClientNpcPreviewPanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (!textureEnabled(graphics, MinigamesSkinSettings.current(), width, height)
                || width < 8 || height < 8) {
            return false;
        }
        drawNineSlice(graphics, x, y, width, height, MinigamesUiAtlasLayout.NPC_PREVIEW);
        return true;
    }

    public static boolean drawClientSwitch(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean on, boolean enabled) {
        return drawSwitch(graphics, MinigamesSkinSettings.current(), x, y, width, height, on, enabled);
    }

    /**
     * The switch needs 20 x 13. The knob size is the smaller of width-4 and height-4, clamped to
     * 8..11. A 30 x 14 switch gets a 10-unit knob at x+2 when off or x+18 when on, at y+2.
     */
    public static boolean drawSwitch(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean on, boolean enabled) {
        if (!textureEnabled(graphics, style, width, height) || width < 20 || height < 13) {
            return false;
        }
        // A disabled switch that is on keeps its knob on the right but uses the inactive frame and
        // the OFF knob sprite.
        boolean active = enabled && on;
        int knobSize = Math.min(11, Math.max(8, Math.min(width - 4, height - 4)));
        int knobX = on ? x + width - knobSize - 2 : x + 2;
        int knobY = y + (height - knobSize) / 2;
        // Both nine slices share one matrix and buffer. The knob is emitted after the frame so it
        // sits on top.
        Matrix4f matrix = PortGui.matrix(graphics);
        VertexConsumer buffer = atlasBuffer(graphics);
        addNineSliceQuads(buffer, matrix, x, y, width, height, active
                ? MinigamesUiAtlasLayout.SWITCH_FRAME : MinigamesUiAtlasLayout.SWITCH_FRAME_INACTIVE);
        addNineSliceQuads(buffer, matrix, knobX, knobY, knobSize, knobSize, active
                ? MinigamesUiAtlasLayout.SWITCH_KNOB_ON : MinigamesUiAtlasLayout.SWITCH_KNOB_OFF);
        return true;
    }

    public static boolean drawSwitch(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean on, boolean enabled) {
        return withRenderProfile(profile, style -> drawSwitch(graphics, style, x, y, width, height, on, enabled));
    }

    /**
     * Draws one toolbar glyph centered in the requested bounds at its native
     * 18 px square size.
     */
    public static boolean drawClientToolbarIcon(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            boolean enabled
    ) {
        // The public overload never requests the active sprite.
        return drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, false);
    }

    /**
     * The active flag carries the hovered state from drawClientToolbarButton; together with
     * enabled, it selects the active sprite.
     */
    private static boolean drawClientToolbarIcon(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            boolean enabled,
            boolean active
    ) {
        UiRenderStyle style = MinigamesSkinSettings.current();
        // A null icon, a disabled texture style, or bounds smaller than 18 x 18 return false
        // without drawing.
        if (icon == null || !textureEnabled(graphics, style, width, height)
                || width < TOOLBAR_ICON_NATIVE_SIZE || height < TOOLBAR_ICON_NATIVE_SIZE) {
            return false;
        }
        // Centres the 18-unit glyph: in a 24-wide box, drawX is x + 3.
        int drawX = x + (width - TOOLBAR_ICON_NATIVE_SIZE) / 2;
        int drawY = y + (height - TOOLBAR_ICON_NATIVE_SIZE) / 2;
        boolean activeSprite = enabled && active;
        // Navigation icons delegate to the arrow button, which has its own 16-unit size check and
        // ignores the active flag.
        if (icon == ToolbarIcon.BACK || icon == ToolbarIcon.FORWARD) {
            // Navigation icons reuse the arrow sprites.
            return drawClientArrowButton(graphics, x, y, width, height,
                    icon == ToolbarIcon.BACK ? ArrowDirection.LEFT : ArrowDirection.RIGHT,
                    enabled);
        }
        // The BACK and FORWARD cases are required for the switch to be exhaustive; the branch
        // above has already returned for them.
        MinigamesUiAtlasLayout.Sprite sprite = switch (icon) {
            case BACK -> throw new IllegalStateException("Navigation uses arrow atlas");
            case FORWARD -> throw new IllegalStateException("Navigation uses arrow atlas");
            case EDITORS -> activeSprite ? MinigamesUiAtlasLayout.EDITORS_ICON_ACTIVE : MinigamesUiAtlasLayout.EDITORS_ICON;
            case CREATE_NEW -> activeSprite ? MinigamesUiAtlasLayout.CREATE_NEW_ICON_ACTIVE : MinigamesUiAtlasLayout.CREATE_NEW_ICON;
            case LOAD -> activeSprite ? MinigamesUiAtlasLayout.LOAD_ICON_ACTIVE : MinigamesUiAtlasLayout.LOAD_ICON;
            case SAVE -> activeSprite ? MinigamesUiAtlasLayout.SAVE_ICON_ACTIVE : MinigamesUiAtlasLayout.SAVE_ICON;
            case SAVE_AS -> activeSprite ? MinigamesUiAtlasLayout.SAVE_AS_ICON_ACTIVE : MinigamesUiAtlasLayout.SAVE_AS_ICON;
            case RESET -> activeSprite ? MinigamesUiAtlasLayout.RESET_ICON_ACTIVE : MinigamesUiAtlasLayout.RESET_ICON;
            case CLONE -> activeSprite ? MinigamesUiAtlasLayout.CLONE_ICON_ACTIVE : MinigamesUiAtlasLayout.CLONE_ICON;
            case DELETE -> activeSprite ? MinigamesUiAtlasLayout.DELETE_ICON_ACTIVE : MinigamesUiAtlasLayout.DELETE_ICON;
            case APPLY_UI -> activeSprite ? MinigamesUiAtlasLayout.APPLY_UI_ICON_ACTIVE : MinigamesUiAtlasLayout.APPLY_UI_ICON;
            case HELP -> activeSprite ? MinigamesUiAtlasLayout.HELP_ICON_ACTIVE : MinigamesUiAtlasLayout.HELP_ICON;
        };
        blit(graphics, drawX, drawY, TOOLBAR_ICON_NATIVE_SIZE, TOOLBAR_ICON_NATIVE_SIZE, sprite);
        return true;
    }

    /**
     * Resolves the toolbar icon from the button's text label and draws it.
     */
    public static boolean drawClientToolbarButton(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean enabled,
            boolean hovered
    ) {
        // The label-based overload draws the tooltip by default.
        return drawClientToolbarButton(
                graphics,
                font,
                x,
                y,
                width,
                height,
                label,
                enabled,
                hovered,
                true
        );
    }

    public static boolean drawClientToolbarButton(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean enabled,
            boolean hovered,
            boolean drawTooltip
    ) {
        // The icon comes from the button's y position and label; see resolveToolbarIcon.
        ToolbarIcon icon = resolveToolbarIcon(y, label);
        return drawClientToolbarButton(
                graphics,
                font,
                x,
                y,
                width,
                height,
                icon,
                label,
                enabled,
                hovered,
                drawTooltip
        );
    }

    public static boolean drawClientToolbarButton(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            String label,
            boolean enabled,
            boolean hovered
    ) {
        // Explicit-icon overload that draws the tooltip by default.
        return drawClientToolbarButton(
                graphics,
                font,
                x,
                y,
                width,
                height,
                icon,
                label,
                enabled,
                hovered,
                true
        );
    }

    /**
     * Order: the Find action first; then a null icon returns false without drawing; then the
     * glyph; then the tooltip last so it sits on top.
     */
    public static boolean drawClientToolbarButton(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            String label,
            boolean enabled,
            boolean hovered,
            boolean drawTooltip
    ) {
        // Find is drawn as a text action in every style.
        if (SkinLabelUi.drawFindAction(graphics, font, x, y, width, height, label, enabled, hovered, drawTooltip)) {
            return true;
        }
        if (icon == null) {
            return false;
        }
        UiRenderStyle style = MinigamesSkinSettings.current();
        if (style == null || !style.texture()) {
            // In Drawing mode the button always draws a glyph, so this path never returns false.
            drawDrawingToolbarButton(graphics, font, x, y, width, height, icon, enabled, hovered);
        } else if (!drawClientToolbarIcon(graphics, x, y, width, height, icon, enabled, hovered)) {
            // In texture mode a box too small for the 18-unit glyph returns false and skips the
            // tooltip.
            return false;
        }
        if (drawTooltip) {
            drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
        }
        return true;
    }

    /**
     * Draws only the hover tooltip for a toolbar glyph.
     */
    public static boolean drawClientToolbarTooltip(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            String label,
            boolean enabled,
            boolean hovered
    ) {
        // Labels recognised as Find are left to SkinLabelUi, which draws its own tooltip.
        if (GameControlStyle.isFind(label)) {
            // Find draws its own tooltip.
            return false;
        }
        // Uses the same icon resolution as the button itself, including the y gate.
        ToolbarIcon icon = resolveToolbarIcon(y, label);
        return drawClientToolbarTooltip(graphics, font, x, y, width, height, icon, label, enabled, hovered);
    }

    public static boolean drawClientToolbarTooltip(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            String label,
            boolean enabled,
            boolean hovered
    ) {
        if (GameControlStyle.isFind(label)) {
            // Find draws its own tooltip.
            return false;
        }
        // A tooltip appears only while hovered, and only with a graphics target, a font and a
        // resolved icon.
        if (!hovered || graphics == null || font == null || icon == null) {
            return false;
        }
        String tooltip = toolbarTooltip(icon, label);
        Screen screen = Minecraft.getInstance().gui.screen();
        // With no screen open, the viewport is at least 960 x 540, or larger to fit the button
        // plus 6 units: a 20-wide button at x 1000 gives a width of 1026.
        int viewportWidth = screen == null ? Math.max(960, x + width + 6) : screen.width;
        int viewportHeight = screen == null ? Math.max(540, y + height + 6) : screen.height;
        SkinLabelUi.drawBelow(graphics, font, tooltip, x, y, width, height, viewportWidth, viewportHeight);
        return true;
    }

    /**
     * Draws legible glyphs in Drawing mode without depending on the raster
     * atlas.
     */
    private static void drawDrawingToolbarButton(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            boolean enabled,
            boolean hovered
    ) {
        // Fill and border follow the drawVanillaControl palette, with hovered in place of active;
        // the glyph colour depends only on enabled.
        int fill = !enabled ? 0xFF171B21 : hovered ? 0xFF2C3440 : 0xFF20252D;
        int border = !enabled ? 0xFF343B46 : hovered ? 0xFF9DC5FF : 0xFF48515F;
        int glyphColor = enabled ? 0xFFE8ECF5 : 0xFF707986;
        graphics.fill(x, y, x + width, y + height, fill);
        graphics.outline(x, y, width, height, border);
        // Load, Save and Save As are drawn as pixel icons; every other icon falls through to a
        // centred text symbol.
        if (drawDrawingFileActionIcon(graphics, x, y, width, height, icon, glyphColor, fill)) {
            return;
        }
        // Without a font, the non-file icons show only the box.
        if (font == null) {
            return;
        }
        String symbol = drawingToolbarSymbol(icon);
        int textX = x + (width - font.width(symbol)) / 2;
        // The symbol is centred vertically assuming 8 units of text height, at least 1 unit from
        // the top; a 20-tall box gives textY = y + 6.
        int textY = y + Math.max(1, (height - 8) / 2);
        graphics.text(font, symbol, textX, textY, glyphColor, false);
    }

    /**
     * Draws small pixel icons for the file actions; returns false for any
     * other icon.
     */
    private static boolean drawDrawingFileActionIcon(
			GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            ToolbarIcon icon,
            int color,
            int background
    ) {
        // Each pixel icon is centred on its own footprint: 12 x 10 for the folder, 12 x 12 for the
        // floppy, and 14 x 12 for Save As, which adds a mark to the right.
        return switch (icon) {
            case LOAD -> {
                drawDrawingFolderIcon(
                        graphics,
                        x + (width - 12) / 2,
                        y + (height - 10) / 2,
                        color,
                        background
                );
                yield true;
            }
            case SAVE -> {
                drawDrawingFloppyIcon(
                        graphics,
                        x + (width - 12) / 2,
                        y + (height - 12) / 2,
                        color,
                        background,
                        false
                );
                yield true;
            }
            case SAVE_AS -> {
                drawDrawingFloppyIcon(
                        graphics,
                        x + (width - 14) / 2,
                        y + (height - 12) / 2,
                        color,
                        background,
                        true
                );
                yield true;
            }
            default -> false;
        };
    }

    /**
     * A tab across the top, a 12 x 8 body, then a background-coloured cutout leaving a 2-unit
     * border.
     */
    private static void drawDrawingFolderIcon(
			GuiGraphicsExtractor graphics,
            int x,
            int y,
            int color,
            int background
    ) {
        graphics.fill(x + 1, y, x + 6, y + 2, color);
        graphics.fill(x, y + 2, x + 12, y + 10, color);
        graphics.fill(x + 2, y + 4, x + 10, y + 8, background);
    }

    /**
     * Fills an 11 x 12 body, cuts two background-coloured windows, then restores a one-unit bar
     * inside the upper window.
     */
    private static void drawDrawingFloppyIcon(
			GuiGraphicsExtractor graphics,
            int x,
            int y,
            int color,
            int background,
            boolean saveAs
    ) {
        graphics.fill(x, y, x + 11, y + 12, color);
        graphics.fill(x + 2, y + 1, x + 8, y + 5, background);
        graphics.fill(x + 3, y + 7, x + 9, y + 11, background);
        graphics.fill(x + 7, y + 1, x + 8, y + 4, color);
        // Save As adds a small cross to the right of the body, spanning x+11..x+14 horizontally
        // and y+6..y+9 vertically.
        if (saveAs) {
            graphics.fill(x + 11, y + 7, x + 14, y + 8, color);
            graphics.fill(x + 12, y + 6, x + 13, y + 9, color);
        }
    }

    /**
     * Load, Save and Save As already have pixel icons in drawDrawingFileActionIcon, so their
     * symbols are not reached from drawDrawingToolbarButton.
     */
    private static String drawingToolbarSymbol(ToolbarIcon icon) {
        return switch (icon) {
            case BACK -> "←";
            case FORWARD -> "→";
            case EDITORS -> "≡";
            case CREATE_NEW -> "＋";
            case LOAD -> "↑";
            case SAVE -> "↓";
            case SAVE_AS -> "⇩";
            case RESET -> "↻";
            case CLONE -> "◉";
            case DELETE -> "✕";
            case APPLY_UI -> "↩";
            case HELP -> "ℹ";
        };
    }

    /**
     * Translation keys whose raw key or translated text marks a Save As
     * action.
     */
    private static final String[] SAVE_AS_TRANSLATION_KEYS = {
            "lorvifen.editor.topbar.save_as",
            "lorvifen.editor.button.save_as",
            "lorvifen.hud_maker.button.save_as",
            "lorvifen.teleporter_editor.button.save_as",
            "lorvifen.faction_editor.button.save_as",
            "screen.lorvifen.quest_editor.save_as"
    };

    /**
     * Resolution order: a y gate, exact matches on translated Apply UI, Back and Forward, Save As
     * by raw key or translation, the remaining translated labels, and finally a compacted literal
     * match.
     */
    private static ToolbarIcon resolveToolbarIcon(int y, String label) {
        // Only buttons whose top edge lies between 0 and 42 can resolve an icon; a button at y 50
        // gets null, so drawClientToolbarButton returns false unless the label is Find.
        if (y < 0 || y > 42) {
            return null;
        }
        // Comparing from the translation side keeps a null label safe: equals(null) is false.
        if (I18n.get("lorvifen.editor.topbar.apply_ui").equals(label)) {
            return ToolbarIcon.APPLY_UI;
        }
        if (I18n.get("lorvifen.editor.button.back").equals(label)) {
            return ToolbarIcon.BACK;
        }
        if (I18n.get("lorvifen.editor.button.forward").equals(label)) {
            return ToolbarIcon.FORWARD;
        }
        if (label != null && !label.isBlank()) {
            // Raw translation keys count as well as their translations, so a label left
            // untranslated still resolves to SAVE_AS.
            for (String key : SAVE_AS_TRANSLATION_KEYS) {
                if (label.equals(key) || label.equals(I18n.get(key))) {
                    return ToolbarIcon.SAVE_AS;
                }
            }
        }
        if (I18n.get("lorvifen.editor.button.editors").equals(label)) {
            return ToolbarIcon.EDITORS;
        }
        if (I18n.get("lorvifen.editor.button.create_new").equals(label)) {
            return ToolbarIcon.CREATE_NEW;
        }
        if (I18n.get("lorvifen.editor.button.load").equals(label)) {
            return ToolbarIcon.LOAD;
        }
        if (I18n.get("lorvifen.editor.button.save").equals(label)) {
            return ToolbarIcon.SAVE;
        }
        if (I18n.get("lorvifen.editor.button.reset").equals(label)) {
            return ToolbarIcon.RESET;
        }
        if (I18n.get("lorvifen.editor.button.save_as").equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (I18n.get("lorvifen.hud_maker.button.save_as").equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (I18n.get("lorvifen.faction_editor.button.save_as").equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (I18n.get("lorvifen.teleporter_editor.button.save_as").equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        if (I18n.get("screen.lorvifen.quest_editor.save_as").equals(label)) {
            return ToolbarIcon.SAVE_AS;
        }
        // Compaction lowercases with Locale.ROOT, so the result does not depend on the default
        // locale, and removes spaces, underscores and hyphens. "Save As" and "save_as" both become
        // "saveas"; "Create-New" becomes "createnew".
        String compact = label == null ? "" : label.toLowerCase(Locale.ROOT)
                .replace(" ", "")
                .replace("_", "")
                .replace("-", "");
        // The non-Latin cases are compacted the same way, so spacing inside them is ignored. "?"
        // maps to HELP, and anything unmatched gives null.
        return switch (compact) {
            case "editors", "editor", "에디터" -> ToolbarIcon.EDITORS;
            case "createnew", "new", "새로만들기" -> ToolbarIcon.CREATE_NEW;
            case "load", "불러오기" -> ToolbarIcon.LOAD;
            case "save", "저장" -> ToolbarIcon.SAVE;
            case "saveas", "다른이름저장", "다른이름으로저장" -> ToolbarIcon.SAVE_AS;
            case "reset", "초기화" -> ToolbarIcon.RESET;
            case "clone", "복제" -> ToolbarIcon.CLONE;
            case "delete", "삭제" -> ToolbarIcon.DELETE;
            case "applyui", "apply", "ui적용" -> ToolbarIcon.APPLY_UI;
            case "?", "help", "도움말" -> ToolbarIcon.HELP;
            default -> null;
        };
    }

    /**
     * HELP always uses the editor-guide text. Other icons use the caller's label when it has
     * visible text, and fall back to English names, except Back and Forward, which are translated.
     */
    private static String toolbarTooltip(ToolbarIcon icon, String label) {
        if (icon == ToolbarIcon.HELP) {
            return I18n.get("lorvifen.editor.shortcut_help.editor_guide");
        }
        if (label != null && !label.isBlank()) {
            return label;
        }
        return switch (icon) {
            case BACK -> I18n.get("lorvifen.editor.button.back");
            case FORWARD -> I18n.get("lorvifen.editor.button.forward");
            case EDITORS -> "Editors";
            case CREATE_NEW -> "Create New";
            case LOAD -> "Load";
            case SAVE -> "Save";
            case SAVE_AS -> "Save As";
            case RESET -> "Reset";
            case CLONE -> "Clone";
            case DELETE -> "Delete";
            case APPLY_UI -> "Apply UI";
            case HELP -> "Help";
        };
    }

    /**
     * Global-style item slot at native size.
     */
    public static boolean drawClientItemSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        return drawItemSlot(graphics, MinigamesSkinSettings.current(), x, y, width, height);
    }

    /**
     * This profile overload stretches the slot sprite to the given bounds, with no minimum size,
     * unlike the style overload further down.
     */
    public static boolean drawScaledItemSlot(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height
    ) {
        return withRenderProfile(profile, style -> {
            if (!textureEnabled(graphics, style, width, height)) {
                return false;
            }
            blit(graphics, x, y, width, height, MinigamesUiAtlasLayout.EDITOR_ITEM_SLOT);
            return true;
        });
    }

    public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height) {
        return drawItemSlot(graphics, style, x, y, width, height, 1.0F);
    }

    /**
     * The slot sprite is blitted at 18 x 18, centred, and only when the bounds are at least that
     * large.
     */
    public static boolean drawItemSlot(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            float textureAlpha
    ) {
        if (!textureEnabled(graphics, style, width, height)
                || width < ITEM_SLOT_NATIVE_SIZE || height < ITEM_SLOT_NATIVE_SIZE) {
            return false;
        }
        int drawX = x + (width - ITEM_SLOT_NATIVE_SIZE) / 2;
        int drawY = y + (height - ITEM_SLOT_NATIVE_SIZE) / 2;
        blit(
                graphics,
                drawX,
                drawY,
                ITEM_SLOT_NATIVE_SIZE,
                ITEM_SLOT_NATIVE_SIZE,
                MinigamesUiAtlasLayout.EDITOR_ITEM_SLOT,
                clampAlpha(textureAlpha)
        );
        return true;
    }

    /**
     * Profile-scoped item slot at full opacity.
     */
    public static boolean drawItemSlot(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height) {
        return withRenderProfile(profile, style -> drawItemSlot(graphics, style, x, y, width, height));
    }

    /**
     * Profile-scoped item slot with an explicit alpha.
     */
    public static boolean drawItemSlot(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            float textureAlpha
    ) {
        return withRenderProfile(
                profile,
                style -> drawItemSlot(graphics, style, x, y, width, height, textureAlpha)
        );
    }

    /**
     * Global-style checkbox.
     */
    public static boolean drawClientCheckbox(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean checked) {
        return drawCheckbox(graphics, MinigamesSkinSettings.current(), x, y, width, height, checked);
    }

    /**
     * The 12-unit checkbox glyph is centred; bounds below 12 x 12 return false.
     */
    public static boolean drawCheckbox(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean checked) {
        if (!textureEnabled(graphics, style, width, height)
                || width < CHECKBOX_NATIVE_SIZE || height < CHECKBOX_NATIVE_SIZE) {
            return false;
        }
        int drawX = x + (width - CHECKBOX_NATIVE_SIZE) / 2;
        int drawY = y + (height - CHECKBOX_NATIVE_SIZE) / 2;
        blit(graphics, drawX, drawY, CHECKBOX_NATIVE_SIZE, CHECKBOX_NATIVE_SIZE,
                checked ? MinigamesUiAtlasLayout.CHECKBOX_ON : MinigamesUiAtlasLayout.CHECKBOX_OFF);
        return true;
    }

    /**
     * Profile-scoped checkbox.
     */
    public static boolean drawCheckbox(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean checked) {
        return withRenderProfile(profile, style -> drawCheckbox(graphics, style, x, y, width, height, checked));
    }

    /**
     * Draws the off/on states of a compact row close button at its native
     * 17 px size; returns false when the texture skin cannot be used.
     */
    public static boolean drawClientRowClose(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            boolean enabled,
            boolean hovered
    ) {
        // Reads the global style; the close glyph is centred at 17 x 17.
        UiRenderStyle style = MinigamesSkinSettings.current();
        if (!textureEnabled(graphics, style, width, height)
                || width < ROW_CLOSE_NATIVE_SIZE || height < ROW_CLOSE_NATIVE_SIZE) {
            return false;
        }
        int drawX = x + (width - ROW_CLOSE_NATIVE_SIZE) / 2;
        int drawY = y + (height - ROW_CLOSE_NATIVE_SIZE) / 2;
        // The active sprite needs both enabled and hovered; a hovered but disabled button stays
        // inactive.
        blit(graphics, drawX, drawY, ROW_CLOSE_NATIVE_SIZE, ROW_CLOSE_NATIVE_SIZE,
                enabled && hovered ? MinigamesUiAtlasLayout.ROW_CLOSE_ACTIVE
                        : MinigamesUiAtlasLayout.ROW_CLOSE_INACTIVE);
        return true;
    }

    /**
     * Parses a "[x]" or "[ ]" style marker out of the label, draws the box, then draws the
     * remaining text beside it.
     */
    public static boolean drawClientCheckboxContent(
            GuiGraphicsExtractor graphics,
            Font font,
            int x,
            int y,
            int width,
            int height,
            String label,
            int textColor
    ) {
        CheckboxLabel checkbox = checkboxLabel(label);
        // A label without a marker, a missing font, or a width under 24 returns false before
        // anything is drawn.
        if (checkbox == null || font == null || width < 24) {
            return false;
        }
        // The box is drawn at x+5, 12 wide and full height, so drawCheckbox centres it vertically.
        // If it cannot be drawn, no text is drawn either, so the caller can render the raw label.
        if (!drawClientCheckbox(graphics, x + 5, y, CHECKBOX_NATIVE_SIZE, height, checkbox.checked())) {
            return false;
        }
        // Text starts at x+23 and ends 4 units before the right edge: a 100-wide control gives 73
        // units of text width, and never less than 1.
        int textX = x + 5 + CHECKBOX_NATIVE_SIZE + 6;
        SkinLabelUi.drawControl(
                graphics,
                font,
                Component.literal(checkbox.text()),
                textX,
                y,
                Math.max(1, x + width - textX - 4),
                height,
                0,
                false,
                textColor,
                false
        );
        return true;
    }

    /**
     * Checked markers are tried before unchecked ones, and each marker as a prefix before as a
     * suffix. "[x] Sound" gives (true, "Sound"), "Music [ ]" gives (false, "Music"), and "[x]"
     * alone gives (true, ""). Labels without a marker give null.
     */
    private static CheckboxLabel checkboxLabel(String label) {
        String clean = label == null ? "" : label.trim();
        String[] checkedMarkers = {"[x]", "[X]", "[v]", "[V]", "[✓]", "[✔]"};
        for (String marker : checkedMarkers) {
            if (clean.startsWith(marker)) {
                return new CheckboxLabel(true, clean.substring(marker.length()).trim());
            }
            if (clean.endsWith(marker)) {
                return new CheckboxLabel(true, clean.substring(0, clean.length() - marker.length()).trim());
            }
        }
        String[] uncheckedMarkers = {"[ ]", "[-]"};
        for (String marker : uncheckedMarkers) {
            if (clean.startsWith(marker)) {
                return new CheckboxLabel(false, clean.substring(marker.length()).trim());
            }
            if (clean.endsWith(marker)) {
                return new CheckboxLabel(false, clean.substring(0, clean.length() - marker.length()).trim());
            }
        }
        return null;
    }

    /**
     * Parsed checkbox state plus the label text with its marker and surrounding spaces removed.
     */
    private record CheckboxLabel(boolean checked, String text) {
    }

    /**
     * A label card is a list card that is neither selected nor hovered.
     */
    public static boolean drawClientLabelCard(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        return drawClientListCard(graphics, x, y, width, height, false, false);
    }

    /**
     * Draws one of the directional arrow glyphs.
     */
    public static boolean drawClientArrowButton(GuiGraphicsExtractor graphics, int x, int y, int width, int height, ArrowDirection direction, boolean enabled) {
        // Global-style arrow glyph.
        return drawArrowButton(graphics, MinigamesSkinSettings.current(), x, y, width, height, direction, enabled);
    }

    /**
     * Full-opacity overload.
     */
    public static boolean drawArrowButton(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            ArrowDirection direction,
            boolean enabled
    ) {
        return drawArrowButton(graphics, style, x, y, width, height, direction, enabled, 1.0F);
    }

    public static boolean drawArrowButton(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height,
            ArrowDirection direction,
            boolean enabled,
            float textureAlpha
    ) {
        // Arrows need at least 16 x 16; the glyph is then centred at that size.
        if (!textureEnabled(graphics, style, width, height)
                || width < ARROW_NATIVE_SIZE || height < ARROW_NATIVE_SIZE) {
            return false;
        }
        // A null direction is drawn as UP.
        ArrowDirection safeDirection = direction == null ? ArrowDirection.UP : direction;
        // Vertical directions share the UP sprite and horizontal ones the RIGHT sprite; enabled
        // picks the active variant.
        MinigamesUiAtlasLayout.Sprite sprite = switch (safeDirection) {
            case UP, DOWN -> enabled ? MinigamesUiAtlasLayout.ARROW_UP_ACTIVE : MinigamesUiAtlasLayout.ARROW_UP_INACTIVE;
            case RIGHT, LEFT -> enabled ? MinigamesUiAtlasLayout.ARROW_RIGHT_ACTIVE : MinigamesUiAtlasLayout.ARROW_RIGHT_INACTIVE;
        };
        int drawX = x + (width - ARROW_NATIVE_SIZE) / 2;
        int drawY = y + (height - ARROW_NATIVE_SIZE) / 2;
        // DOWN is UP mirrored top to bottom and LEFT is RIGHT mirrored side to side; the alpha is
        // clamped inside the blit helpers.
        switch (safeDirection) {
            case DOWN -> blitFlippedVertically(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
            case LEFT -> blitFlippedHorizontally(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
            default -> blit(graphics, drawX, drawY, ARROW_NATIVE_SIZE, ARROW_NATIVE_SIZE, sprite, textureAlpha);
        }
        return true;
    }

    /**
     * Profile-scoped arrow at full opacity.
     */
    public static boolean drawArrowButton(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            ArrowDirection direction,
            boolean enabled
    ) {
        return withRenderProfile(profile, style -> drawArrowButton(graphics, style, x, y, width, height, direction, enabled));
    }

    /**
     * Profile-scoped arrow with an explicit alpha.
     */
    public static boolean drawArrowButton(
            GuiGraphicsExtractor graphics,
            UiRenderProfile profile,
            int x,
            int y,
            int width,
            int height,
            ArrowDirection direction,
            boolean enabled,
            float textureAlpha
    ) {
        return withRenderProfile(profile, style -> drawArrowButton(
                graphics,
                style,
                x,
                y,
                width,
                height,
                direction,
                enabled,
                textureAlpha
        ));
    }

    /**
     * Global-style lock glyph.
     */
    public static boolean drawClientLockIcon(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean locked) {
        return drawLockIcon(graphics, MinigamesSkinSettings.current(), x, y, width, height, locked);
    }

    /**
     * The lock glyph is 20 x 20, centred, and locked picks the closed sprite.
     */
    public static boolean drawLockIcon(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, boolean locked) {
        if (!textureEnabled(graphics, style, width, height)
                || width < LOCK_NATIVE_SIZE || height < LOCK_NATIVE_SIZE) {
            return false;
        }
        int drawX = x + (width - LOCK_NATIVE_SIZE) / 2;
        int drawY = y + (height - LOCK_NATIVE_SIZE) / 2;
        blit(graphics, drawX, drawY, LOCK_NATIVE_SIZE, LOCK_NATIVE_SIZE,
                locked ? MinigamesUiAtlasLayout.LOCKED : MinigamesUiAtlasLayout.UNLOCKED);
        return true;
    }

    /**
     * Profile-scoped lock glyph.
     */
    public static boolean drawLockIcon(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, boolean locked) {
        return withRenderProfile(profile, style -> drawLockIcon(graphics, style, x, y, width, height, locked));
    }

    /**
     * Global-style scrollbar.
     */
    public static boolean drawClientScrollbar(GuiGraphicsExtractor graphics, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
        return drawScrollbar(graphics, MinigamesSkinSettings.current(), x, y, width, height, handleY, handleHeight, barActive, handleActive);
    }

    public static boolean drawScrollbar(GuiGraphicsExtractor graphics, UiRenderStyle style, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
        if (!textureEnabled(graphics, style, width, height)) {
            return false;
        }
        // The visible bar is twice the logical width and grows to the left, keeping the right edge
        // fixed: x 200, width 6 gives visualX 194, visualWidth 12. A width of 1 still gives 2.
        int visualWidth = Math.max(2, width * 2);
        int visualX = x - (visualWidth - width);
        Matrix4f matrix = PortGui.matrix(graphics);
        VertexConsumer buffer = atlasBuffer(graphics);
        MinigamesUiAtlasLayout.ScrollbarSkin skin = MinigamesUiAtlasLayout.SCROLLBAR;
        // The bar caps are sized from the logical width (capBasisWidth) rather than the doubled
        // visual width.
        addScrollbarBarQuads(buffer, matrix, visualX, y, visualWidth, width, height, skin);
        if (handleHeight > 0) {
            // The handle start is clamped into the bar, and its height is kept between 1 and the
            // space left: bar y 0, height 100, handleY 95, handleHeight 20 gives a 5-unit handle
            // at 95.
            int cleanHandleY = Math.max(y, Math.min(y + height - 1, handleY));
            int cleanHandleHeight = Math.max(1, Math.min(handleHeight, y + height - cleanHandleY));
            // The handle uses the active look when either the bar or the handle is active.
            addScrollbarHandleQuads(buffer, matrix, visualX, cleanHandleY, visualWidth, cleanHandleHeight,
                    skin, barActive || handleActive);
        }
        return true;
    }

    /**
     * Profile-scoped scrollbar.
     */
    public static boolean drawScrollbar(GuiGraphicsExtractor graphics, UiRenderProfile profile, int x, int y, int width, int height, int handleY, int handleHeight, boolean barActive, boolean handleActive) {
        return withRenderProfile(profile, style -> drawScrollbar(graphics, style, x, y, width, height, handleY, handleHeight, barActive, handleActive));
    }

    /**
     * Reports whether the panel can be sliced into the four atlas corners plus
     * center fill. Tiny main panels keep using Drawing mode because the
     * thirteen-pixel corners would consume the whole shell.
     */
    public static boolean canDrawTexturePanel(int width, int height) {
        // This overload always checks against the MAIN role.
        return canDrawTexturePanel(FrameRole.MAIN, width, height);
    }

    public static boolean canDrawTexturePanel(FrameRole role, int width, int height) {
        FrameRole safeRole = role == null ? FrameRole.INNER : role;
        // Under a sprite policy, any positive size qualifies because the frame is scaled to fit.
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            return width > 0 && height > 0;
        }
        // Without a policy, MAIN needs 26 x 26 and INNER only 2 x 2: a 40 x 20 main panel fails
        // and is drawn flat.
        return safeRole == FrameRole.MAIN
                ? width >= MAIN_CORNER_SIZE * 2 && height >= MAIN_CORNER_SIZE * 2
                : width >= 2 && height >= 2;
    }

    /** Shared fail-closed entry criterion for all textured controls. */
    private static boolean textureEnabled(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int width,
            int height
    ) {
        // No minimum size is checked here; each control adds its own.
        return graphics != null && width > 0 && height > 0 && style != null && style.texture();
    }

    /** Draws the item slot sprite stretched to the given bounds. */
    public static boolean drawClientScaledItemSlot(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        // Global-style scaled item slot.
        return drawScaledItemSlot(graphics, MinigamesSkinSettings.current(), x, y, width, height);
    }

    public static boolean drawScaledItemSlot(
            GuiGraphicsExtractor graphics,
            UiRenderStyle style,
            int x,
            int y,
            int width,
            int height
    ) {
        // Unlike the profile overload, this one requires 18 x 18 before stretching the sprite over
        // the bounds.
        if (!textureEnabled(graphics, style, width, height)
                || width < ITEM_SLOT_NATIVE_SIZE
                || height < ITEM_SLOT_NATIVE_SIZE) {
            return false;
        }
        blit(graphics, x, y, width, height, MinigamesUiAtlasLayout.EDITOR_ITEM_SLOT);
        return true;
    }

    /** Clears the cached atlas availability. */
    public static void clearSpriteSheetCache() {
        // Resetting the stored manager makes the next availableAtlas call rebind the cache to the
        // current resource manager.
        ATLAS_AVAILABILITY.clear();
        atlasResourceManager = null;
    }

    /**
     * Routes a short group of skinned drawing calls to a particular atlas,
     * restoring the previous route afterwards.
     */
    static void withAtlas(Identifier atlas, Runnable draw) {
        // Both arguments are required; null throws instead of drawing.
        if (atlas == null || draw == null) {
            throw new IllegalArgumentException("Atlas and draw action are required");
        }
        // The previous value is restored, or the entry removed, in finally, so nested calls and
        // failures leave the thread's route as it was. Style and sprite policy are not touched.
        Identifier previous = ACTIVE_ATLAS.get();
        ACTIVE_ATLAS.set(atlas);
        try {
            draw.run();
        } finally {
            if (previous == null) {
                ACTIVE_ATLAS.remove();
            } else {
                ACTIVE_ATLAS.set(previous);
            }
        }
    }

    private static SpriteRenderPolicy effectiveSpritePolicy(SpriteRenderPolicy base) {
        SpriteRenderPolicy component = null;
        if (base == null || component == null) {
            return base;
        }
        return base.withTileRatio(component.tileWidthRatio(), component.tileHeightRatio());
    }

    /** Executes an action under one explicitly requested render profile. */
    private static <T> T withRenderProfile(UiRenderProfile profile, Function<UiRenderStyle, T> action) {
        // A null profile acts as the drawing profile, and a non-sprite profile runs the action
        // with DRAWING.
        UiRenderProfile safeProfile = profile == null ? UiRenderProfile.drawing() : profile;
        if (!safeProfile.sprite()) {
            return action.apply(UiRenderStyle.DRAWING);
        }
        Identifier atlas = availableAtlas(safeProfile.spriteLocation());
        // A missing atlas resource also falls back to DRAWING, so profile-based calls still
        // produce the flat look.
        if (atlas == null) {
            return action.apply(UiRenderStyle.DRAWING);
        }
        SpriteRenderPolicy previousPolicy = ACTIVE_SPRITE_POLICY.get();
        // The policy is cleared when this profile has none, so an outer profile's policy cannot
        // leak into this call.
        if (safeProfile.spritePolicy() == null) {
            ACTIVE_SPRITE_POLICY.remove();
        } else {
            ACTIVE_SPRITE_POLICY.set(effectiveSpritePolicy(safeProfile.spritePolicy()));
        }
        Identifier previous = ACTIVE_ATLAS.get();
        ACTIVE_ATLAS.set(atlas);
        try {
            // The action runs with the TEXTURE style; both thread-locals are restored in finally
            // even if the action fails.
            return action.apply(UiRenderStyle.TEXTURE);
        } finally {
            if (previousPolicy == null) {
                ACTIVE_SPRITE_POLICY.remove();
            } else {
                ACTIVE_SPRITE_POLICY.set(previousPolicy);
            }
            if (previous == null) {
                ACTIVE_ATLAS.remove();
            } else {
                ACTIVE_ATLAS.set(previous);
            }
        }
    }

    /**
     * Adapts a void action to withRenderProfile; the dummy return value is discarded.
     */
    private static void withRenderProfileVoid(UiRenderProfile profile, Consumer<UiRenderStyle> action) {
        withRenderProfile(profile, style -> {
            action.accept(style);
            return Boolean.TRUE;
        });
    }

    /**
     * Caches whether each atlas resource exists, so a missing atlas falls back
     * without probing the resource manager every frame. The cache is reset
     * when the resource manager changes.
     */
    private static Identifier availableAtlas(Identifier atlas) {
        // A null atlas means the default atlas.
        Identifier safeAtlas = atlas == null ? DEFAULT_ATLAS : atlas;
        Minecraft minecraft = Minecraft.getInstance();
        Object resourceManager = minecraft == null ? null : minecraft.getResourceManager();
        // The unsynchronised check keeps the common per-frame path lock-free. The recheck inside
        // the lock keeps two threads from both clearing the cache after a resource reload.
        if (resourceManager != atlasResourceManager) {
            synchronized (ATLAS_AVAILABILITY) {
                if (resourceManager != atlasResourceManager) {
                    ATLAS_AVAILABILITY.clear();
                    atlasResourceManager = resourceManager;
                }
            }
        }
        // computeIfAbsent queries the resource manager once per atlas until the next reset; a
        // missing resource is cached as false.
        boolean available = ATLAS_AVAILABILITY.computeIfAbsent(safeAtlas,
                id -> Minecraft.getInstance().getResourceManager().getResource(id).isPresent());
        return available ? safeAtlas : null;
    }

    private static void drawTexturePanel(GuiGraphicsExtractor graphics, FrameRole role, int x, int y, int width, int height) {
        drawTexturePanel(graphics, role, x, y, width, height, 1.0F, 1.0F);
    }

    private static void drawTexturePanel(
            GuiGraphicsExtractor graphics,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            float centerAlpha,
            float frameAlpha
    ) {
        // The center is drawn before the frame so the frame covers its edges; both use a white
        // tint with separately clamped alphas.
        drawTextureCenter(graphics, role, x, y, width, height, 1.0F, 1.0F, 1.0F, clampAlpha(centerAlpha));
        drawTextureFrame(graphics, role, x, y, width, height, 1.0F, 1.0F, 1.0F, clampAlpha(frameAlpha));
    }

    private static void drawTextureCenter(
            GuiGraphicsExtractor graphics,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = PortGui.matrix(graphics);
        VertexConsumer buffer = atlasBuffer(graphics);
        // The MAIN center uses the same pixel scale as the MAIN frame, so its inset always matches
        // the frame's edge thickness.
        if (role == FrameRole.MAIN) {
            addMainTextureCenterQuad(
                    buffer, matrix, x, y, width, height,
                    ACTIVE_SPRITE_POLICY.get() == null
                            ? nativeFramePixelScale(matrix)
                            : authoredMainScale(width, height),
                    red, green, blue, alpha
            );
        } else {
            // INNER panels draw only the middle cell of the INNER_PANEL nine slice here.
            addNineSliceCenterQuad(
                    buffer, matrix, x, y, width, height,
                    MinigamesUiAtlasLayout.INNER_PANEL,
                    red, green, blue, alpha
            );
        }
    }

    private static void drawTextureFrame(
            GuiGraphicsExtractor graphics,
            FrameRole role,
            int x,
            int y,
            int width,
            int height,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        if (role == FrameRole.MAIN) {
            // The MAIN frame is the ring of corners and tiled edges, with its center excluded.
            drawMainTextureQuads(graphics, x, y, width, height, false, red, green, blue, alpha);
        } else {
            Matrix4f matrix = PortGui.matrix(graphics);
            // The INNER frame is the nine slice with includeCenter false, so only edges and
            // corners are emitted.
            addNineSliceQuads(
                    atlasBuffer(graphics),
                    matrix,
                    x,
                    y,
                    width,
                    height,
                    MinigamesUiAtlasLayout.INNER_PANEL,
                    false,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    /**
     * Keeps alpha within 0..1 before it reaches the vertex colour.
     */
    private static float clampAlpha(float alpha) {
        return Math.max(0.0F, Math.min(1.0F, alpha));
    }

    private static void drawMainTexturePanel(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        drawTexturePanel(graphics, FrameRole.MAIN, x, y, width, height, 1.0F, 1.0F);
    }

    private static void drawMainTextureFrame(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        drawMainTextureQuads(graphics, x, y, width, height, false, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static void drawMainTextureQuads(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            boolean includeCenter,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = PortGui.matrix(graphics);
        // Without a sprite policy, the frame is sized in framebuffer pixels; under a policy, it is
        // scaled to the panel via authoredMainScale.
        drawMainTextureQuads(
                graphics,
                x,
                y,
                width,
                height,
                includeCenter,
                ACTIVE_SPRITE_POLICY.get() == null
                        ? nativeFramePixelScale(matrix)
                        : authoredMainScale(width, height),
                red,
                green,
                blue,
                alpha
        );
    }

    /**
     * Draws the main-frame ring, and optionally its center, at one pixel
     * scale.
     */
    private static void drawMainTextureQuads(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            boolean includeCenter,
            float pixelScale,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // All frame quads share one buffer for the current atlas.
        Matrix4f matrix = PortGui.matrix(graphics);
        VertexConsumer buffer = atlasBuffer(graphics);
        addMainTextureFrameQuads(buffer, matrix, x, y, width, height, includeCenter,
                pixelScale, red, green, blue, alpha);
    }

    /**
     * Builds the main frame from four thirteen-pixel source corners and tiled
     * three-pixel edge strips.
     */
    private static void addMainTextureFrameQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            boolean includeCenter,
            float pixelScale,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Corner and edge sizes scale with pixelScale: at 0.5, corners are 6.5 units and edges
        // 1.5. Lengths are at least one pixelScale so a tiny panel still gets an edge quad.
        float cornerSize = MAIN_CORNER_SIZE * pixelScale;
        float edgeSize = MAIN_EDGE_SIZE * pixelScale;
        float verticalLength = Math.max(pixelScale, height);
        float horizontalLength = Math.max(pixelScale, width);
        if (includeCenter) {
            addMainTextureCenterQuad(buffer, matrix, x, y, width, height, pixelScale,
                    red, green, blue, alpha);
        }
        // All four edges reuse the single right-edge sprite: normal on the right, flipped on the
        // left, and rotated for the bottom and top.
        addNativeMainEdgeQuads(
                buffer,
                matrix,
                x + width - edgeSize,
                y,
                verticalLength,
                pixelScale,
                AtlasTransform.NORMAL,
                red,
                green,
                blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
                matrix,
                x,
                y,
                verticalLength,
                pixelScale,
                AtlasTransform.FLIP_HORIZONTAL,
                red,
                green,
                blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
                matrix,
                x,
                y + height - edgeSize,
                horizontalLength,
                pixelScale,
                AtlasTransform.ROTATE_90,
                red,
                green,
                blue,
                alpha
        );
        addNativeMainEdgeQuads(
                buffer,
                matrix,
                x,
                y,
                horizontalLength,
                pixelScale,
                AtlasTransform.ROTATE_90_FLIP_VERTICAL,
                red,
                green,
                blue,
                alpha
        );
        // The corners are emitted after the edges, on top of the full-length edge strips, so they
        // cover the strip ends at each corner.
        addAtlasQuadExact(buffer, matrix, x, y, cornerSize, cornerSize,
                MinigamesUiAtlasLayout.MAIN_CORNER_TOP_LEFT, AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - cornerSize, y, cornerSize, cornerSize,
                MinigamesUiAtlasLayout.MAIN_CORNER_TOP_RIGHT, AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x, y + height - cornerSize, cornerSize, cornerSize,
                MinigamesUiAtlasLayout.MAIN_CORNER_BOTTOM_LEFT, AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - cornerSize, y + height - cornerSize,
                cornerSize, cornerSize, MinigamesUiAtlasLayout.MAIN_CORNER_BOTTOM_RIGHT,
                AtlasTransform.NORMAL, red, green, blue, alpha);
    }

    private static void addMainTextureCenterQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            float pixelScale,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // The center is inset by one edge thickness on every side: width 100 at pixelScale 1 gives
        // a 94-unit-wide center starting at x+3.
        float contentInset = MAIN_EDGE_SIZE * pixelScale;
        float innerWidth = Math.max(pixelScale, width - contentInset * 2.0F);
        float innerHeight = Math.max(pixelScale, height - contentInset * 2.0F);
        SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        // A tiled policy repeats the center texels at the frame's pixel scale; otherwise one
        // stretched quad with the GUIDED inset is used.
        if (policy != null && policy.tiled()) {
            addTiledAtlasQuads(
                    buffer,
                    matrix,
                    x + contentInset,
                    y + contentInset,
                    innerWidth,
                    innerHeight,
                    MinigamesUiAtlasLayout.MAIN_CENTER,
                    pixelScale,
                    true,
                    true,
                    red,
                    green,
                    blue,
                    alpha
            );
        } else {
            addAtlasQuad(buffer, matrix, x + contentInset, y + contentInset, innerWidth, innerHeight,
                    MinigamesUiAtlasLayout.MAIN_CENTER, AtlasTransform.NORMAL, red, green, blue, alpha);
        }
    }

    /**
     * Derives the frame pixel scale from the current GUI scale and the pose
     * matrix's horizontal scale.
     */
    private static float nativeFramePixelScale(Matrix4f matrix) {
        Minecraft minecraft = Minecraft.getInstance();
        // The GUI scale is treated as at least 1, and 1 when no window exists.
        double guiScale = minecraft == null || minecraft.getWindow() == null
                ? 1.0
                : Math.max(1.0, minecraft.getWindow().getGuiScale());
        // Only the absolute horizontal scale m00 of the pose counts, floored at 0.0001 so the
        // division later cannot blow up; at GUI scale 2 and pose 1, the unit is 1.0.
        float poseScale = matrix == null ? 1.0F : Math.max(0.0001F, Math.abs(matrix.m00()));
        return nativeMainFrameUnit(guiScale, poseScale);
    }

    /**
     * Tiles the three-pixel right edge strip along the given length, using the
     * transform to place it on each side of the frame.
     */
    private static void addNativeMainEdgeQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float length,
            float pixelScale,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // The two rotated transforms lay the strip along x with its thickness in y; the others run
        // along y.
        boolean horizontal = transform == AtlasTransform.ROTATE_90
                || transform == AtlasTransform.ROTATE_90_FLIP_VERTICAL;
        // Each segment is as long as the edge sprite's height at this pixel scale. The last
        // segment is shortened and its source height cut to match, so texels are cropped rather
        // than squeezed. If segments came to 40 units, a 100-unit edge would get 40, 40 and 20,
        // the last using half the source height.
        float nativeTargetLength = MinigamesUiAtlasLayout.MAIN_RIGHT_EDGE.height() * pixelScale;
        for (float offset = 0.0F; offset < length; offset += nativeTargetLength) {
            float chunk = Math.min(nativeTargetLength, length - offset);
            float sourceChunk = chunk / pixelScale;
            float targetX = horizontal ? x + offset : x;
            float targetY = horizontal ? y : y + offset;
            float targetWidth = horizontal ? chunk : MAIN_EDGE_SIZE * pixelScale;
            float targetHeight = horizontal ? MAIN_EDGE_SIZE * pixelScale : chunk;
            addAtlasQuadExact(
                    buffer,
                    matrix,
                    targetX,
                    targetY,
                    targetWidth,
                    targetHeight,
                    MinigamesUiAtlasLayout.MAIN_RIGHT_EDGE.x(),
                    MinigamesUiAtlasLayout.MAIN_RIGHT_EDGE.y(),
                    MinigamesUiAtlasLayout.MAIN_RIGHT_EDGE.width(),
                    sourceChunk,
                    transform,
                    red,
                    green,
                    blue,
                    alpha
            );
        }
    }

    /** Returns two framebuffer pixels expressed in GUI-space units. */
    static float nativeMainFrameUnit(double guiScale, float poseScale) {
        // 2 divided by GUI scale times pose scale: GUI scale 2 with pose 1 gives 1.0, GUI scale 3
        // gives about 0.667, and GUI scale 2 with pose 0.5 gives 2.0.
        double framebufferScale = Math.max(0.0001, Math.max(1.0, guiScale) * Math.abs(poseScale));
        return (float) (2.0 / framebufferScale);
    }

    /**
     * Returns the main frame edge thickness in GUI units.
     */
    static float nativeMainFrameThickness(double guiScale, float poseScale) {
        // Three units of the native frame unit: GUI scale 2 with pose 1 gives 3.0.
        return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
    }

    /**
     * Returns the main frame edge thickness of the horizontal edges in GUI
     * units.
     */
    static float nativeMainFrameVerticalThickness(double guiScale, float poseScale) {
        // Uses the same formula as nativeMainFrameThickness.
        return MAIN_EDGE_SIZE * nativeMainFrameUnit(guiScale, poseScale);
    }

    private static void addScrollbarBarQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int capBasisWidth,
            int height,
            MinigamesUiAtlasLayout.ScrollbarSkin skin
    ) {
        // Scale each cap by its atlas aspect ratio relative to the basis width.
        int sourceTopHeight = skin.upButton().height();
        // Each cap's height keeps the atlas aspect ratio of its sprite at the basis width, and is
        // never below 1.
        int sourceBottomHeight = skin.downButton().height();
        int targetTop = Math.max(1, Math.round(capBasisWidth
                * ((float) sourceTopHeight / skin.upButton().width())));
        int targetBottom = Math.max(1, Math.round(capBasisWidth
                * ((float) sourceBottomHeight / skin.downButton().width())));
        // When both caps do not fit, they are shrunk proportionally and the bottom cap takes the
        // rest: caps of 6 and 6 on an 8-tall bar become 4 and 4.
        if (targetTop + targetBottom > height) {
            float scale = (float) height / Math.max(1, targetTop + targetBottom);
            targetTop = Math.max(1, Math.round(targetTop * scale));
            targetBottom = Math.max(1, height - targetTop);
        }
        // A track is drawn only when space is left between the caps.
        int trackHeight = Math.max(0, height - targetTop - targetBottom);
        if (trackHeight > 0) {
            // The track overlaps each cap by one pixel so no seam shows between
            // them; the caps are drawn on top afterwards.
            int overlap = 1;
            addAtlasQuadExact(buffer, matrix, x, y + targetTop - overlap, width,
                    trackHeight + overlap * 2, skin.track(), AtlasTransform.NORMAL);
        }
        addAtlasQuadExact(buffer, matrix, x, y, width, targetTop, skin.upButton(), AtlasTransform.NORMAL);
        addAtlasQuadExact(buffer, matrix, x, y + height - targetBottom, width, targetBottom,
                skin.downButton(), AtlasTransform.NORMAL);
    }

    private static void addScrollbarHandleQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.ScrollbarSkin skin,
            boolean active
    ) {
        // The handle nine slice is chosen by the active flag and drawn with EXACT sampling.
        MinigamesUiAtlasLayout.NineSlice handle = active ? skin.activeHandle() : skin.inactiveHandle();
        addNineSliceQuadsExact(buffer, matrix, x, y, width, height, handle);
    }

    /**
     * Full-opacity overload that keeps the center.
     */
    private static void drawNineSlice(GuiGraphicsExtractor graphics, int x, int y, int width, int height, MinigamesUiAtlasLayout.NineSlice slices) {
        drawNineSlice(graphics, x, y, width, height, slices, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Builds one nine slice in the current atlas with the GUIDED inset.
     */
    private static void drawNineSlice(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = PortGui.matrix(graphics);
        addNineSliceQuads(atlasBuffer(graphics), matrix, x, y, width, height, slices, red, green, blue, alpha);
    }

    /**
     * Full-opacity, center-included shorthand.
     */
    private static void addNineSliceQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices
    ) {
        addNineSliceQuads(buffer, matrix, x, y, width, height, slices, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Includes the center and uses GUIDED sampling.
     */
    private static void addNineSliceQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addNineSliceQuads(buffer, matrix, x, y, width, height, slices, true, red, green, blue, alpha);
    }

    /**
     * Defaults the sampling to GUIDED.
     */
    private static void addNineSliceQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            boolean includeCenter,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addNineSliceQuads(buffer, matrix, x, y, width, height, slices, includeCenter,
                red, green, blue, alpha, AtlasSampling.GUIDED);
    }

    /**
     * Full-opacity nine slice with EXACT sampling; used for scrollbar handles.
     */
    private static void addNineSliceQuadsExact(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices
    ) {
        addNineSliceQuads(buffer, matrix, x, y, width, height, slices, true,
                1.0F, 1.0F, 1.0F, 1.0F, AtlasSampling.EXACT);
    }

    private static void addNineSliceQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            boolean includeCenter,
            float red,
            float green,
            float blue,
            float alpha,
            AtlasSampling sampling
    ) {
        // Under a sprite policy, the authored path takes over completely and the sampling argument
        // is ignored.
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            addAuthoredNineSlice(buffer, matrix, x, y, width, height,
                    slices, includeCenter, red, green, blue, alpha);
            return;
        }
        // Corners keep their texel size but are clamped so they never overlap: a 10-wide target
        // with 6-texel corners gets 5 and 5, leaving no middle, so no top, bottom or center bands
        // are drawn.
        int left = Math.min(slices.topLeft().width(), width / 2);
        int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        int top = Math.min(slices.topLeft().height(), height / 2);
        int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        int middleWidth = Math.max(0, width - left - right);
        int middleHeight = Math.max(0, height - top - bottom);
        // The center is emitted first, the edges next and the corners last, so the corners overlap
        // everything else.
        if (includeCenter && middleWidth > 0 && middleHeight > 0) {
            addNineSliceCenterQuad(buffer, matrix, x, y, width, height, slices,
                    red, green, blue, alpha, sampling);
        }
        if (middleWidth > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x + left, y, middleWidth, top, slices.top(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (middleWidth > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x + left, y + height - bottom, middleWidth, bottom,
                    slices.bottom(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (left > 0 && middleHeight > 0) {
            addAtlasQuad(buffer, matrix, x, y + top, left, middleHeight, slices.left(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && middleHeight > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y + top, right, middleHeight,
                    slices.right(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }

        if (left > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x, y, left, top, slices.topLeft(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && top > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y, right, top, slices.topRight(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (left > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
        if (right > 0 && bottom > 0) {
            addAtlasQuad(buffer, matrix, x + width - right, y + height - bottom, right, bottom,
                    slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
    }

    /**
     * GUIDED shorthand for the center-only nine slice.
     */
    private static void addNineSliceCenterQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addNineSliceCenterQuad(buffer, matrix, x, y, width, height, slices,
                red, green, blue, alpha, AtlasSampling.GUIDED);
    }

    /**
     * Emits only the middle cell, using the same clamped corner sizes as addNineSliceQuads so it
     * lines up with the edges drawn there.
     */
    private static void addNineSliceCenterQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            float red,
            float green,
            float blue,
            float alpha,
            AtlasSampling sampling
    ) {
        if (ACTIVE_SPRITE_POLICY.get() != null) {
            addAuthoredNineSliceCenter(buffer, matrix, x, y, width, height,
                    slices, red, green, blue, alpha);
            return;
        }
        int left = Math.min(slices.topLeft().width(), width / 2);
        int right = Math.min(slices.topRight().width(), Math.max(0, width - left));
        int top = Math.min(slices.topLeft().height(), height / 2);
        int bottom = Math.min(slices.bottomLeft().height(), Math.max(0, height - top));
        int middleWidth = Math.max(0, width - left - right);
        int middleHeight = Math.max(0, height - top - bottom);
        if (middleWidth > 0 && middleHeight > 0) {
            addAtlasQuad(buffer, matrix, x + left, y + top, middleWidth, middleHeight, slices.center(),
                    AtlasTransform.NORMAL, red, green, blue, alpha, sampling);
        }
    }

    /**
     * Scale of the 26 px main frame cell for the active sprite policy.
     */
    private static float authoredMainScale(int width, int height) {
        // Requires a sprite policy to be installed, because it reads the policy's pixel scale;
        // both callers check this first. SpriteTiling.frameScale receives the 26 x 26 main cell
        // and the target size.
        return (float) SpriteTiling.frameScale(
                width,
                height,
                MAIN_CORNER_SIZE * 2,
                MAIN_CORNER_SIZE * 2,
                ACTIVE_SPRITE_POLICY.get().pixelScale()
        );
    }

    /** Tiles one source rectangle over the target area. */
    private static void addTiledAtlasQuads(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            float pixelScale,
            boolean repeatX,
            boolean repeatY,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        // The per-axis tile scale is the pixel scale times the policy's tile ratio, or the plain
        // pixel scale when no policy is set.
        double scaleX = pixelScale * (policy == null ? 1.0 : policy.tileWidthRatio());
        double scaleY = pixelScale * (policy == null ? 1.0 : policy.tileHeightRatio());
        // SpriteTiling reports each tile's target rectangle and source size. The source origin
        // stays at the sprite's top-left, so partial tiles are cropped from that corner, and each
        // tile uses EXACT sampling.
        SpriteTiling.draw(x, y, width, height, sprite.width(), sprite.height(),
                scaleX, scaleY, repeatX, repeatY,
                (tx, ty, tw, th, sw, sh) -> addAtlasQuadExact(
                        buffer, matrix, (float) tx, (float) ty, (float) tw, (float) th,
                        sprite.x(), sprite.y(), (float) sw, (float) sh,
                        AtlasTransform.NORMAL, red, green, blue, alpha));
    }

    /**
     * Scale of the nine-slice corners for the active sprite policy.
     */
    private static float authoredNineSliceScale(
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices
    ) {
        // Like authoredMainScale, this requires an installed policy. The reference size is the
        // summed widths of the left and right corners and the summed heights of the top and bottom
        // corners.
        return (float) SpriteTiling.frameScale(
                width,
                height,
                slices.topLeft().width() + slices.topRight().width(),
                slices.topLeft().height() + slices.bottomLeft().height(),
                ACTIVE_SPRITE_POLICY.get().pixelScale()
        );
    }

    private static void addAuthoredNineSliceCenter(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Edge widths are the corner texel sizes times the authored scale; the center fills what
        // is left, never negative.
        float scale = authoredNineSliceScale(width, height, slices);
        float left = slices.topLeft().width() * scale;
        float right = slices.topRight().width() * scale;
        float top = slices.topLeft().height() * scale;
        float bottom = slices.bottomLeft().height() * scale;
        // The center repeats on both axes only when the policy is tiled.
        SpriteRenderPolicy policy = ACTIVE_SPRITE_POLICY.get();
        addTiledAtlasQuads(
                buffer,
                matrix,
                x + left,
                y + top,
                Math.max(0.0F, width - left - right),
                Math.max(0.0F, height - top - bottom),
                slices.center(),
                scale,
                policy.tiled(),
                policy.tiled(),
                red,
                green,
                blue,
                alpha
        );
    }

    private static void addAuthoredNineSlice(
            VertexConsumer buffer,
            Matrix4f matrix,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.NineSlice slices,
            boolean includeCenter,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Middle sizes are clamped at zero, so tiny targets get no edge bands while the corners
        // are still drawn.
        float scale = authoredNineSliceScale(width, height, slices);
        float left = slices.topLeft().width() * scale;
        float right = slices.topRight().width() * scale;
        float top = slices.topLeft().height() * scale;
        float bottom = slices.bottomLeft().height() * scale;
        float middleW = Math.max(0.0F, width - left - right);
        float middleH = Math.max(0.0F, height - top - bottom);

        if (includeCenter) {
            addAuthoredNineSliceCenter(buffer, matrix, x, y, width, height,
                    slices, red, green, blue, alpha);
        }
        // Tile only the edge bands; each corner is drawn once from its own
        // source texels.
        addTiledAtlasQuads(buffer, matrix, x + left, y, middleW, top, slices.top(),
                scale, true, false, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x + left, y + height - bottom, middleW, bottom,
                slices.bottom(), scale, true, false, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x, y + top, left, middleH, slices.left(),
                scale, false, true, red, green, blue, alpha);
        addTiledAtlasQuads(buffer, matrix, x + width - right, y + top, right, middleH,
                slices.right(), scale, false, true, red, green, blue, alpha);
        // Each corner is drawn once with EXACT sampling at the scaled size.
        addAtlasQuadExact(buffer, matrix, x, y, left, top, slices.topLeft(),
                AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - right, y, right, top, slices.topRight(),
                AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x, y + height - bottom, left, bottom, slices.bottomLeft(),
                AtlasTransform.NORMAL, red, green, blue, alpha);
        addAtlasQuadExact(buffer, matrix, x + width - right, y + height - bottom, right, bottom,
                slices.bottomRight(), AtlasTransform.NORMAL, red, green, blue, alpha);
    }

    /**
     * Full-opacity blit with a white tint and GUIDED sampling.
     */
    private static void blit(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.NORMAL);
    }

    /**
     * The alpha is clamped before reaching the vertex colour.
     */
    private static void blit(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            float alpha
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
    }

    /**
     * Mirrors the sprite left to right.
     */
    private static void blitFlippedHorizontally(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_HORIZONTAL);
    }

    private static void blitFlippedHorizontally(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            float alpha
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_HORIZONTAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
    }

    /**
     * Mirrors the sprite top to bottom.
     */
    private static void blitFlippedVertically(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_VERTICAL);
    }

    private static void blitFlippedVertically(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            float alpha
    ) {
        drawAtlasQuad(graphics, x, y, width, height, sprite, AtlasTransform.FLIP_VERTICAL, 1.0F, 1.0F, 1.0F, clampAlpha(alpha));
    }

    /**
     * Fetches the current pose matrix and atlas buffer, then emits one GUIDED quad.
     */
    private static void drawAtlasQuad(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform
    ) {
        Matrix4f matrix = PortGui.matrix(graphics);
        addAtlasQuad(atlasBuffer(graphics), matrix, x, y, width, height, sprite, transform);
    }

    private static void drawAtlasQuad(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        Matrix4f matrix = PortGui.matrix(graphics);
        addAtlasQuad(atlasBuffer(graphics), matrix, x, y, width, height, sprite, transform, red, green, blue, alpha);
    }

    /**
     * Uses the scoped atlas if one is active, otherwise the selected atlas
     * variant when it is available, and the default atlas as a last resort.
     */
    private static VertexConsumer atlasBuffer(GuiGraphicsExtractor graphics) {
        Identifier atlas = ACTIVE_ATLAS.get();
        if (atlas == null) {
            Identifier selected = MinigamesSkinSettings.atlasVariant().location();
            atlas = availableAtlas(selected) == null ? DEFAULT_ATLAS : selected;
        }
        // Vertices go to the GUI's buffer for whichever atlas was chosen. The availability check
        // hits the cache after the first lookup.
        return PortGui.vertices(graphics, atlas);
    }

    /**
     * Full-sprite, full-colour, GUIDED shorthand.
     */
    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height,
                sprite.x(),
                sprite.y(),
                sprite.width(),
                sprite.height(),
                transform,
                1.0F,
                1.0F,
                1.0F,
                1.0F);
    }

    /**
     * Adds colour, keeps GUIDED sampling.
     */
    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height, sprite,
                transform, red, green, blue, alpha, AtlasSampling.GUIDED);
    }

    /**
     * Expands a Sprite into its source rectangle.
     */
    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha,
            AtlasSampling sampling
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height,
                sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                transform, red, green, blue, alpha, sampling);
    }

    /**
     * Full-sprite EXACT quad with a white tint at full alpha.
     */
    private static void addAtlasQuadExact(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height,
                sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                transform, 1.0F, 1.0F, 1.0F, 1.0F, AtlasSampling.EXACT);
    }

    /**
     * Full-sprite EXACT quad with colour.
     */
    private static void addAtlasQuadExact(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            MinigamesUiAtlasLayout.Sprite sprite,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height,
                sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                transform, red, green, blue, alpha, AtlasSampling.EXACT);
    }

    /**
     * EXACT quad over an arbitrary source rectangle; the tiling and edge code use it to crop
     * partial chunks.
     */
    private static void addAtlasQuadExact(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            float sourceX,
            float sourceY,
            float sourceWidth,
            float sourceHeight,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height, sourceX, sourceY,
                sourceWidth, sourceHeight, transform, red, green, blue, alpha, AtlasSampling.EXACT);
    }

    /**
     * Sub-rectangle quad with a white tint and GUIDED sampling.
     */
    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            float sourceX,
            float sourceY,
            float sourceWidth,
            float sourceHeight,
            AtlasTransform transform
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height, sourceX, sourceY,
                sourceWidth, sourceHeight, transform, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Sub-rectangle quad with colour and GUIDED sampling.
     */
    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            float sourceX,
            float sourceY,
            float sourceWidth,
            float sourceHeight,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        addAtlasQuad(buffer, matrix, x, y, width, height, sourceX, sourceY,
                sourceWidth, sourceHeight, transform, red, green, blue, alpha, AtlasSampling.GUIDED);
    }

    private static void addAtlasQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            float sourceX,
            float sourceY,
            float sourceWidth,
            float sourceHeight,
            AtlasTransform transform,
            float red,
            float green,
            float blue,
            float alpha,
            AtlasSampling sampling
    ) {
        // Empty targets and empty source rectangles emit nothing.
        if (width <= 0.0F || height <= 0.0F || sourceWidth <= 0.0F || sourceHeight <= 0.0F) {
            return;
        }
        // GUIDED pulls every UV half a texel inward, or half the source size when that is smaller,
        // so edge samples stay off neighbouring atlas texels; EXACT uses the rectangle edges as
        // given.
        float insetX = sampling == AtlasSampling.GUIDED ? Math.min(0.5F, sourceWidth * 0.5F) : 0.0F;
        float insetY = sampling == AtlasSampling.GUIDED ? Math.min(0.5F, sourceHeight * 0.5F) : 0.0F;
        // UVs divide by 256, so source coordinates are texels of a 256 x 256 atlas: source x 16,
        // width 8 with GUIDED gives u0 = 16.5/256 and u1 = 23.5/256.
        float u0 = (sourceX + insetX) / 256.0F;
        float v0 = (sourceY + insetY) / 256.0F;
        float u1 = (sourceX + sourceWidth - insetX) / 256.0F;
        float v1 = (sourceY + sourceHeight - insetY) / 256.0F;
        // The transform only permutes which UV corner each vertex gets. For ROTATE_90, both bottom
        // vertices sample u1, so the source's right column runs along the target's bottom edge;
        // ROTATE_90_FLIP_VERTICAL puts it along the top instead.
        switch (transform) {
            case FLIP_HORIZONTAL -> addTexturedQuad(buffer, matrix, x, y, width, height,
                    u1, v1, u0, v1, u0, v0, u1, v0, red, green, blue, alpha);
            case FLIP_VERTICAL -> addTexturedQuad(buffer, matrix, x, y, width, height,
                    u0, v0, u1, v0, u1, v1, u0, v1, red, green, blue, alpha);
            case ROTATE_90 -> addTexturedQuad(buffer, matrix, x, y, width, height,
                    u1, v1, u1, v0, u0, v0, u0, v1, red, green, blue, alpha);
            case ROTATE_90_FLIP_VERTICAL -> addTexturedQuad(buffer, matrix, x, y, width, height,
                    u0, v1, u0, v0, u1, v0, u1, v1, red, green, blue, alpha);
            default -> addTexturedQuad(buffer, matrix, x, y, width, height,
                    u0, v1, u1, v1, u1, v0, u0, v0, red, green, blue, alpha);
        }
    }

    private static void addTexturedQuad(
            VertexConsumer buffer,
            Matrix4f matrix,
            float x,
            float y,
            float width,
            float height,
            float uBottomLeft,
            float vBottomLeft,
            float uBottomRight,
            float vBottomRight,
            float uTopRight,
            float vTopRight,
            float uTopLeft,
            float vTopLeft,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Vertices go out in a fixed order (bottom-left, bottom-right, top-right, top-left), with
        // y growing downward; only the UVs change per transform.
        skinVertex(buffer, matrix, x, y + height, uBottomLeft, vBottomLeft, red, green, blue, alpha);
        skinVertex(buffer, matrix, x + width, y + height, uBottomRight, vBottomRight, red, green, blue, alpha);
        skinVertex(buffer, matrix, x + width, y, uTopRight, vTopRight, red, green, blue, alpha);
        skinVertex(buffer, matrix, x, y, uTopLeft, vTopLeft, red, green, blue, alpha);
    }

    /**
     * Full-opacity overload.
     */
    private static void drawThreeSliceHorizontal(GuiGraphicsExtractor graphics, int x, int y, int width, int height, MinigamesUiAtlasLayout.Sprite sprite, int sourceCap) {
        drawThreeSliceHorizontal(graphics, x, y, width, height, sprite, sourceCap, 1.0F);
    }

    private static void drawThreeSliceHorizontal(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            int width,
            int height,
            MinigamesUiAtlasLayout.Sprite sprite,
            int sourceCap,
            float alpha
    ) {
        float cleanAlpha = clampAlpha(alpha);
        // Caps shrink to half the width when needed. If the width leaves no room for a middle, the
        // whole sprite is squeezed into one quad: with caps of 8, a 16-wide target uses the single
        // quad.
        int targetCap = Math.min(sourceCap, width / 2);
        if (targetCap <= 0 || width <= targetCap * 2) {
            Matrix4f matrix = PortGui.matrix(graphics);
            addAtlasQuadExact(atlasBuffer(graphics), matrix, x, y, width, height,
                    sprite.x(), sprite.y(), sprite.width(), sprite.height(),
                    AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
            return;
        }
        // A 60-wide target with caps of 8 stretches the sprite's middle texels (its width minus
        // both caps, at least 1) across 44 units. Caps keep their width but stretch to the full
        // height.
        int sourceMiddleWidth = Math.max(1, sprite.width() - sourceCap * 2);
        Matrix4f matrix = PortGui.matrix(graphics);
        VertexConsumer buffer = atlasBuffer(graphics);
        addAtlasQuadExact(buffer, matrix, x + targetCap, y, width - targetCap * 2, height,
                sprite.x() + sourceCap, sprite.y(), sourceMiddleWidth, sprite.height(),
                AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
        addAtlasQuadExact(buffer, matrix, x, y, targetCap, height,
                sprite.x(), sprite.y(), sourceCap, sprite.height(),
                AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
        addAtlasQuadExact(buffer, matrix, x + width - targetCap, y, targetCap, height,
                sprite.x() + sprite.width() - sourceCap, sprite.y(), sourceCap, sprite.height(),
                AtlasTransform.NORMAL, 1.0F, 1.0F, 1.0F, cleanAlpha);
    }

    /**
     * Orientations applied to a source rectangle; the two rotations turn a vertical strip into a
     * horizontal one.
     */
    private enum AtlasTransform {
        NORMAL,
        FLIP_HORIZONTAL,
        FLIP_VERTICAL,
        ROTATE_90,
        ROTATE_90_FLIP_VERTICAL
    }

    /**
     * GUIDED insets UVs by up to half a texel; EXACT samples the rectangle edges as given.
     */
    private enum AtlasSampling {
        GUIDED,
        EXACT
    }

    private static void skinVertex(VertexConsumer buffer, Matrix4f matrix, float x, float y,
                                   float u, float v, float red, float green, float blue, float alpha) {
        // Position goes through the pose matrix at depth 0, then UV and a float RGBA colour are
        // set.
        buffer.addVertex(matrix, x, y, 0.0F).setUv(u, v).setColor(red, green, blue, alpha);
    }

    /**
     * Static-only utility; it is never instantiated.
     */
    private MinigamesUiSkinRenderer() {
    }
}
