/*
 * Clears a dark backdrop in place by flood-filling inward from the image edge, with the darkness
 * threshold taken from the border's own brightness.
 */
package net.lorvifen.minigames.ui;

import java.util.Arrays;

public final class ItemIconBackground {
    // Makes the dark backdrop of a fully opaque icon transparent: every pixel
    // connected to the border whose luminance is at or below a threshold derived
    // from the border pixels loses its alpha.
    public static void clear(int width, int height, int[] pixels) {
        // An image smaller than 2x2, or an array whose length is not width times height, is left
        // as it is.
        if (width < 2 || height < 2 || pixels.length != width * height) return;
        // If any pixel is not fully opaque, the icon already has transparency and nothing is
        // changed.
        for (int rgba : pixels) if ((rgba >>> 24) != 0xFF) return;
        int[] border = new int[(width * 2) + (height * 2)];
        int n = 0;
        for (int x = 0; x < width; x++) {
            border[n++] = light(pixels[x]);
            border[n++] = light(pixels[(height - 1) * width + x]);
        }
        for (int y = 0; y < height; y++) {
            border[n++] = light(pixels[y * width]);
            border[n++] = light(pixels[y * width + width - 1]);
        }
        Arrays.sort(border);
        // The threshold is the 90th-percentile border luminance plus 8, held to 48..80. For a 4x4
        // icon n is 16 and index 14 is read, so a value of 30 gives 48 and a value of 100 gives
        // 80.
        int limit = Math.max(48, Math.min(80, border[(n * 9) / 10] + 8));
        // Each pixel is queued at most once, so the stack never needs more than one slot per
        // pixel.
        boolean[] queued = new boolean[pixels.length];
        int[] stack = new int[pixels.length];
        int top = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((i < width || i >= pixels.length - width
                    || i % width == 0 || i % width == width - 1)
                    && light(pixels[i]) <= limit) {
                queued[i] = true;
                stack[top++] = i;
            }
        }
        while (top > 0) {
            int i = stack[--top];
            int x = i % width;
            int y = i / width;
            pixels[i] &= 0x00FFFFFF;
            for (int yy = -1; yy <= 1; yy++) {
                for (int xx = -1; xx <= 1; xx++) {
                    int nx = x + xx;
                    int ny = y + yy;
                    if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                    int next = ny * width + nx;
                    // light reads only the low 24 bits, so clearing alpha does not change this
                    // test, and only queued stops a pixel from being revisited.
                    if (queued[next] || light(pixels[next]) > limit) continue;
                    queued[next] = true;
                    stack[top++] = next;
                }
            }
        }
    }

    private static int light(int rgba) {
        return ((rgba & 0xFF) * 77
                + ((rgba >>> 8) & 0xFF) * 150
                + ((rgba >>> 16) & 0xFF) * 29) >>> 8;
    }

    private ItemIconBackground() {
    }
}
