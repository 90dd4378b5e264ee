/*
 * Animates packs flying from one origin box into their target boxes. begin records the origin's
 * center and width as fractions of the screen plus a start time, and pose scales them back by the
 * current screen size. Each pack follows a cubic ease-out with an upward arc and a tilt that
 * shrinks as it lands. Until begin is called, or after clear, progress is 1 and packs sit at their
 * targets.
 */
package net.lorvifen.minigames.client;

/** Timing and poses for packs flying from an origin box into their target boxes. */
final class CardPackChoiceFx {
    /** Flight duration and per-index start delay. */
    private static final int TRAVEL = 540;
    private static final int STAGGER = 65;

    record Pose(double cx, double cy, float scale, float angle) {}

    private long birth = -1;
    private double cx, cy, width;

    void clear() {
        birth = -1;
    }

    void begin(MobBattleControls.Box origin, int screenWidth, int screenHeight, long time) {
        birth = time;
        cx = origin.cx() / (double) screenWidth;
        cy = origin.cy() / (double) screenHeight;
        width = origin.w() / (double) screenWidth;
    }

    double progress(int index, long time) {
        // Example: index 2 starts 130 ms after begin and arrives at 670 ms.
        return birth < 0 ? 1
            : Math.max(0, Math.min(1, (time - birth - index * STAGGER) / (double) TRAVEL));
    }

    boolean active(int count, long time) {
        // The last index starts latest, so its progress alone tells whether any pack is still
        // moving.
        return progress(count - 1, time) < 1;
    }

    Pose pose(MobBattleControls.Box target, int index, int count,
              int screenWidth, int screenHeight, long time) {
        double p = progress(index, time);
        double e = 1 - Math.pow(1 - p, 3);
        double x = cx * screenWidth, y = cy * screenHeight;
        // Scale eases from the origin-to-target width ratio to 1. The arc peaks 20 px up at p =
        // 0.5. Tilt fans out at 12 degrees per index from the middle, so three packs start at -12,
        // 0 and 12.
        return new Pose(x + (target.cx() - x) * e,
            y + (target.cy() - y) * e - Math.sin(p * Math.PI) * 20,
            (float) ((width * screenWidth / target.w()) * (1 - e) + e),
            (float) ((index - (count - 1) / 2.0) * 12 * (1 - e)));
    }
}
