package net.lorvifen.minigames.model;

/** Weapon pose aimed from a pivot near the bottom of its box toward a target point. */
public final class WeaponAim {
  public record Pose(double x, double y, double angle, double scale,
      double muzzleX, double muzzleY) {
  }

  private static final double PIVOT_Y = 66.0;
  private static final double REST_WIDTH = 54.0;
  private static final float MAX_RECOIL = 7.0f;

  /**
   * The pivot is centred horizontally, 66 px above the box bottom.
   */
  public static Pose solve(int x, int y, int width, int height, double targetX, double targetY, float recoil) {
    var centerX = x + width / 2.0;
    var centerY = y + height - PIVOT_Y;
    var dx = targetX - centerX;
    var dy = targetY - centerY;
    // The floor of 1 avoids dividing by zero when the target lies on the pivot.
    var distance = Math.max(1.0, Math.hypot(dx, dy));
    var ux = dx / distance;
    var uy = dy / distance;
    double kick = Math.max(0f, Math.min(1f, recoil)) * MAX_RECOIL;
    // Recoil pulls the anchor back along the aim direction.
    var anchorX = centerX - ux * kick;
    var anchorY = centerY - uy * kick;
    // Shrinks the weapon so its 54 px length stays short of the target. At distance 30 with no
    // recoil the scale is 26/54, about 0.48.
    var scale = Math.min(1.0, Math.max(0.01, (distance + kick - 4.0) / REST_WIDTH));
    // Angle from the pivot toward the target, turned a quarter circle.
    var continuousAngle = Math.atan2(dy, dx) + Math.PI / 2.0;
    // The muzzle is the tip of the scaled weapon from the recoiled anchor.
    return new Pose(anchorX, anchorY, continuousAngle, scale,
        anchorX + ux * REST_WIDTH * scale, anchorY + uy * REST_WIDTH * scale);
  }

  private WeaponAim() {
  }
}
