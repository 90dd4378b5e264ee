/*
 * Holds one component's tile width and height ratio, read from and written to a JSON object under
 * tileWidthRatio and tileHeightRatio. Reading falls back key by key to a given ratio, and apply
 * stamps the pair onto a sprite policy.
 */
package net.lorvifen.minigames.ui;

import com.google.gson.JsonObject;

public record ComponentTileRatio(
        double width,
        double height
) {
    /**
     * Each instance is clamped to 0.1..8.0, and any non-finite value becomes 1.0, so 20.0 becomes
     * 8.0 and NaN becomes 1.0.
     */
    public ComponentTileRatio {
        width = sanitize(width);
        height = sanitize(height);
    }

    private static double sanitize(double value) {
        if (!Double.isFinite(value)) {
            return 1.0;
        }
        return Math.max(0.1, Math.min(8.0, value));
    }

    public static ComponentTileRatio defaults() {
        return new ComponentTileRatio(1.0, 1.0);
    }

    public static ComponentTileRatio from(JsonObject source) {
        return from(source, defaults());
    }

    public static ComponentTileRatio from(JsonObject source, ComponentTileRatio fallback) {
        ComponentTileRatio safe = fallback == null ? defaults() : fallback;
        return new ComponentTileRatio(
                read(source, "tileWidthRatio", safe.width),
                read(source, "tileHeightRatio", safe.height));
    }

    /**
     * A null source, a missing key (get returns null) or a non-numeric value all throw here, and
     * each yields the fallback for that key alone.
     */
    private static double read(JsonObject source, String key, double fallback) {
        try {
            return source.get(key).getAsDouble();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public void write(JsonObject source) {
        source.addProperty("tileWidthRatio", width);
        source.addProperty("tileHeightRatio", height);
    }

    public SpriteRenderPolicy apply(SpriteRenderPolicy profile) {
        return (profile == null ? SpriteRenderPolicy.defaults() : profile)
                .withTileRatio(width, height);
    }
}
