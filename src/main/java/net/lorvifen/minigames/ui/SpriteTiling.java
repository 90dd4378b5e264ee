/*
 * Splits a target rectangle into sprite tiles and hands each tile, clipped to the rectangle, to a
 * caller's consumer together with the source extent to sample. The tile count is capped by
 * enlarging the tiles. frameScale separately computes a scale at which a whole source fits inside
 * a frame.
 */
package net.lorvifen.minigames.ui;

/**
 * Computes the rectangles of a repeated sprite, clipped to the target area,
 * without drawing them.
 */
public final class SpriteTiling {
    public static final int MAX_TILES = 65_536;

    /**
     * Receives a destination rectangle and the width and height of the source region to sample, in
     * source units.
     */
    @FunctionalInterface
    public interface TileConsumer {
        void draw(double x, double y, double width, double height, double sourceWidth, double sourceHeight);
    }

    private SpriteTiling() {
    }

    public static void draw(double x, double y, double width, double height,
                            double sourceWidth, double sourceHeight, double scale,
                            boolean repeatX, boolean repeatY, TileConsumer consumer) {
        draw(x, y, width, height, sourceWidth, sourceHeight, scale, scale,
                repeatX, repeatY, consumer);
    }

    public static void draw(double x, double y, double width, double height,
                            double sourceWidth, double sourceHeight,
                            double scaleX, double scaleY,
                            boolean repeatX, boolean repeatY, TileConsumer consumer) {
        // Any non-finite or non-positive size or scale, or a null consumer, draws nothing.
        if (consumer == null || !Double.isFinite(x) || !Double.isFinite(y)
                || !Double.isFinite(width) || !Double.isFinite(height)
                || !Double.isFinite(sourceWidth) || !Double.isFinite(sourceHeight)
                || !Double.isFinite(scaleX) || !Double.isFinite(scaleY)
                || width <= 0.0 || height <= 0.0
                || sourceWidth <= 0.0 || sourceHeight <= 0.0
                || scaleX <= 0.0 || scaleY <= 0.0) return;

        // An axis that does not repeat gets one tile spanning the whole target, so its scale has
        // no effect there.
        double drawWidth = repeatX ? sourceWidth * scaleX : width;
        double drawHeight = repeatY ? sourceHeight * scaleY : height;
        if (drawWidth <= 0.0 || drawHeight <= 0.0) return;
        // Enlarge the tiles until the tile count fits under MAX_TILES.
        double requested = Math.ceil(width / drawWidth) * Math.ceil(height / drawHeight);
        while (requested > MAX_TILES) {
            // With both axes repeating, the count shrinks by about factor squared, hence the
            // square root, and a minimum of 1.01 keeps the loop moving. Example: a 1000x1000
            // target with a 1x1 source at scale 1 asks for 1,000,000 tiles; the factor is 3.90625,
            // giving 256 by 256 tiles, exactly 65,536.
            double factor = repeatX && repeatY
                    ? Math.max(1.01, Math.sqrt(requested / MAX_TILES))
                    : Math.max(1.01, requested / MAX_TILES);
            scaleX *= factor;
            scaleY *= factor;
            drawWidth = repeatX ? sourceWidth * scaleX : width;
            drawHeight = repeatY ? sourceHeight * scaleY : height;
            requested = Math.ceil(width / drawWidth) * Math.ceil(height / drawHeight);
        }

        int columns = (int) Math.ceil(width / drawWidth);
        int rows = (int) Math.ceil(height / drawHeight);

        for (int row = 0; row < rows; row++) {
            double tileY = row * drawHeight;
            double clippedHeight = Math.min(drawHeight, height - tileY);
            for (int column = 0; column < columns; column++) {
                double tileX = column * drawWidth;
                // The last column and row are cut to what remains, and their source extent is cut
                // by the same share, so the sprite is cropped, not squashed: a width of 10 with
                // 4-wide tiles gives widths 4, 4 and 2.
                double clippedWidth = Math.min(drawWidth, width - tileX);
                if (clippedWidth <= 0.0 || clippedHeight <= 0.0) continue;
                consumer.draw(
                        x + tileX,
                        y + tileY,
                        clippedWidth,
                        clippedHeight,
                        repeatX ? clippedWidth / scaleX : sourceWidth,
                        repeatY ? clippedHeight / scaleY : sourceHeight);
            }
        }
    }

    /** Caps the requested scale so the whole source fits inside the frame on both axes. */
    public static double frameScale(double width, double height,
                                    double sourceWidth, double sourceHeight,
                                    double preferredScale) {
        if (!Double.isFinite(width) || !Double.isFinite(height)
                || !Double.isFinite(sourceWidth) || !Double.isFinite(sourceHeight)
                || !Double.isFinite(preferredScale)
                || width <= 0.0 || height <= 0.0
                || sourceWidth <= 0.0 || sourceHeight <= 0.0
                || preferredScale <= 0.0) return 0.0;
        // A 100x50 frame, a 40x40 source and a preferred scale of 2 give min(2, 2.5, 1.25) = 1.25;
        // invalid input returns 0.0.
        return Math.min(preferredScale, Math.min(width / sourceWidth, height / sourceHeight));
    }
}
