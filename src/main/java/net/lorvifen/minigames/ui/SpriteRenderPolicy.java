/*
 * Describes how a sprite is filled (tiled or stretched), its user scale, a coordinate scale and
 * tile ratios, all clamped at construction so that JSON input and the with and atScale copies stay
 * in range. from reads the document keys with a default for each key, and pixelScale is the
 * product of the two scales.
 */
package net.lorvifen.minigames.ui;

import com.google.gson.JsonObject;

public record SpriteRenderPolicy(
        boolean tiled,
        double scale,
        double coordinateScale,
        double tileWidthRatio,
        double tileHeightRatio
) {
    public SpriteRenderPolicy(boolean tiled, double scale, double coordinateScale) {
        this(tiled, scale, coordinateScale, 1.0, 1.0);
    }

    /**
     * Ratios go to 0.1..8.0, scale to 0.5..4.0 and coordinateScale to 0.001..64.0, and each
     * non-finite value becomes 1.0. A spriteScale of 10 therefore reads back as 4.0.
     */
    public SpriteRenderPolicy {
        tileWidthRatio = sanitizeRatio(tileWidthRatio);
        tileHeightRatio = sanitizeRatio(tileHeightRatio);
        scale = Double.isFinite(scale) ? Math.max(0.5, Math.min(4.0, scale)) : 1.0;
        coordinateScale = Double.isFinite(coordinateScale) ? Math.max(0.001, Math.min(64.0, coordinateScale)) : 1.0;
    }

    public static SpriteRenderPolicy defaults() {
        return new SpriteRenderPolicy(true, 1.0, 1.0);
    }

    public static SpriteRenderPolicy from(JsonObject root) {
        boolean tiled = true;
        double scale = 1.0;
        if (root != null) {
            try {
                // Only the word stretch, in any letter case, turns tiling off; any other string
                // keeps tiling.
                tiled = !"stretch".equalsIgnoreCase(root.get("spriteFillMode").getAsString());
            } catch (RuntimeException ignored) {
                // A missing or malformed fill mode keeps tiling.
            }
            try {
                scale = root.get("spriteScale").getAsDouble();
            } catch (RuntimeException ignored) {
                // Keep the default when the key is missing or malformed.
            }
        }
        // The coordinate scale is not read from JSON and starts at 1.0 until atScale is called.
        // readRatio returns 1.0 even for a null root, because the NullPointerException is caught.
        return new SpriteRenderPolicy(
                tiled,
                scale,
                1.0,
                readRatio(root, "tileWidthRatio"),
                readRatio(root, "tileHeightRatio"));
    }

    public double pixelScale() {
        return scale * coordinateScale;
    }

    public SpriteRenderPolicy atScale(double coordinateScale) {
        return new SpriteRenderPolicy(tiled, scale, coordinateScale, tileWidthRatio, tileHeightRatio);
    }

    private static double sanitizeRatio(double value) {
        return Double.isFinite(value) ? Math.max(0.1, Math.min(8.0, value)) : 1.0;
    }

    private static double readRatio(JsonObject root, String key) {
        try {
            return sanitizeRatio(root.get(key).getAsDouble());
        } catch (RuntimeException ignored) {
            return 1.0;
        }
    }

    public SpriteRenderPolicy withFill(boolean tiled) {
        return new SpriteRenderPolicy(tiled, scale, coordinateScale, tileWidthRatio, tileHeightRatio);
    }

    public SpriteRenderPolicy withSpriteScale(double scale) {
        return new SpriteRenderPolicy(tiled, scale, coordinateScale, tileWidthRatio, tileHeightRatio);
    }

    public SpriteRenderPolicy withTileRatio(double width, double height) {
        return new SpriteRenderPolicy(tiled, scale, coordinateScale, width, height);
    }

    public void write(JsonObject root) {
        root.addProperty("spriteFillMode", tiled ? "tile" : "stretch");
        root.addProperty("spriteScale", scale);
        // The ratio keys are removed rather than written, so calling from on a written root gives
        // ratios of 1.0; ComponentTileRatio.write writes these same keys.
        root.remove("tileWidthRatio");
        root.remove("tileHeightRatio");
    }
}
