package net.lorvifen.minigames.ui;

/**
 * Derives texture opacity from the alpha of the matching drawing-mode colors,
 * scaled by an opacity multiplier clamped to [0, 1].
 */
public final class UiTextureOpacity {
    private UiTextureOpacity() {
    }

    /** Returns the alpha channel of an ARGB color as a value in [0, 1]. */
    public static float colorAlpha(int argb) {
        return ((argb >>> 24) & 0xFF) / 255.0F;
    }

    public static float centerAlpha(int drawingFill, float retainedOpacity) {
        return clamp(colorAlpha(drawingFill) * clamp(retainedOpacity));
    }

    public static float frameAlpha(int drawingBorder, float retainedOpacity) {
        return clamp(colorAlpha(drawingBorder) * clamp(retainedOpacity));
    }

    public static int multiplyAlpha(int argb, float multiplier) {
        // RGB bits are kept. Alpha 200 with multiplier 0.5 becomes 100. A NaN multiplier counts as
        // 1 and leaves alpha unchanged.
        int alpha = Math.round(((argb >>> 24) & 0xFF) * clamp(multiplier));
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }

    private static float clamp(float value) {
        // Non-finite input counts as full opacity, not zero.
        if (!Float.isFinite(value)) return 1.0F;
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
