/*
 * Lays out targets as bottom-anchored rectangles in a near-square grid on a 1000×1000 board,
 * shrinks them by a size percentage, and animates their rise and fall over a timed run.
 */
package net.lorvifen.minigames.model;

/**
 * Target rectangles laid out in a grid on a 1000×1000 board.
 */
public final class ShootingGeometry {
  public record Rect(int x, int y, int w, int h) {
    public boolean contains(int otherX, int otherY) {
      return w > 0 && h > 0 && otherX >= x && otherX < x + w && otherY >= y && otherY < y + h;
    }
  }

  public static Rect fullTarget(int targetCount, int target) {
    // Columns = ceil(√n) and rows = ceil(n / columns); n must be at least 1. For 5 targets there
    // are 3 columns and 2 rows with 333×500 cells, so target 4 sits at (399, 562) with size
    // 199×375.
    var columns = (int) Math.ceil(Math.sqrt(targetCount));
    var rows = (targetCount + columns - 1) / columns;
    var cell = 1000 / columns;
    var row = 1000 / rows;
    return new Rect((target % columns) * cell + cell / 5, (target / columns) * row + row / 8, cell * 3 / 5, row * 3 / 4);
  }

  public static Rect fullTarget(int targetCount, int target, int sizePercent) {
    var full = fullTarget(targetCount, target);
    var percent = Math.max(10, Math.min(100, sizePercent));
    var width = full.w() * percent / 100;
    var height = full.h() * percent / 100;
    // The scaled rectangle stays centred horizontally with its bottom edge fixed, and the
    // percentage is clamped to 10..100.
    return new Rect(full.x() + (full.w() - width) / 2, full.y() + full.h() - height, width, height);
  }

  public static Rect target(int targetCount, int target, int animationTick, int totalTicks) {
    return target(targetCount, target, animationTick, totalTicks, 100);
  }

  public static Rect target(int targetCount, int target, int animationTick, int totalTicks, int sizePercent) {
    var full = fullTarget(targetCount, target, sizePercent);
    // Height grows in quarters over the first 4 ticks and sinks over the last 4, always from the
    // bottom edge.
    var rise = Math.max(0, Math.min(4, Math.min(animationTick, totalTicks - animationTick)));
    var height = full.h() * rise / 4;
    return new Rect(full.x(), full.y() + full.h() - height, full.w(), height);
  }

  public static int encode(int x, int y) {
    // A row stride of 1001 keeps every x in 0..1000 distinct within a row.
    return y * 1001 + x;
  }
}
