/*
 * Computes the gun, avatar and camera pose for each Russian roulette view and animation progress.
 * The active seat is chosen from a six-seat ring according to the player count. sample wraps the
 * seat-local animation from RussianRoulettePresentation.sample with the gun's trip between table
 * and hand. camera then reads the resulting frame's focus to blend from the table overview to a
 * close-up.
 */
package net.lorvifen.minigames.model;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;

/**
 * Table layout for Russian roulette: seat positions and facing, the gun's path between table and shooter, and the
 * camera that moves from the overview to the active seat.
 */
public final class RussianRouletteTablePresentation {
  private static final double SQRT_HALF = Math.sqrt(0.5);
  private static final double DIAGONAL = 8.0 * SQRT_HALF;
  /**
   * Six-seat ring in table space where each yaw faces the table: seat 0 at z = 18 uses 180°, and
   * seat 3 opposite it uses 0°.
   */
  private static final Seat[] SEATS = {
      new Seat(0.0, 18.0, 180.0), new Seat(13.0 + DIAGONAL, 5.0 + DIAGONAL, 225.0),
      new Seat(13.0 + DIAGONAL, -5.0 - DIAGONAL, 315.0), new Seat(0.0, -18.0, 0.0),
      new Seat(-13.0 - DIAGONAL, -5.0 - DIAGONAL, 45.0), new Seat(-13.0 - DIAGONAL, 5.0 + DIAGONAL, 135.0)
  };

  public record Seat(double x, double z, double yaw) {
    public RussianRoulettePresentation.Point point(RussianRoulettePresentation.Point local) {
      return rotate(local, yaw).add(new RussianRoulettePresentation.Point(x, 0.0, z));
    }
  }

  public record Camera(RussianRoulettePresentation.Point center, double pitch, double yaw, double zoom) {
    /**
     * Shifts the point by center, turns it by yaw about the vertical axis, tilts it by pitch about
     * the x axis, then scales every coordinate by zoom.
     */
    public RussianRoulettePresentation.Point project(RussianRoulettePresentation.Point point) {
      var relative = rotate(point.subtract(center), yaw);
      var radians = Math.toRadians(pitch);
      return new RussianRoulettePresentation.Point(relative.x() * zoom,
          (relative.y() * Math.cos(radians) - relative.z() * Math.sin(radians)) * zoom,
          (relative.y() * Math.sin(radians) + relative.z() * Math.cos(radians)) * zoom);
    }
  }

  public static Seat seat(int index) {
    // floorMod wraps any index, so -1 gives seat 5. Only x and z are scaled by 1.25 and yaw is
    // kept, so seat 0 lands at (0, 22.5).
    var value = SEATS[Math.floorMod(index, SEATS.length)];
    return new Seat(value.x * 1.25, value.z * 1.25, value.yaw);
  }

  public static Seat seat(int index, int playerCount) {
    // The player count, clamped to 1..6, picks spread-out ring positions: two players sit opposite
    // at 0 and 3, three players at 0, 2 and 4.
    var layouts = new int[][] {{0}, {0, 3}, {0, 2, 4}, {0, 1, 3, 4}, {0, 1, 2, 3, 4}, {0, 1, 2, 3, 4, 5}};
    var seats = layouts[Math.max(1, Math.min(6, playerCount)) - 1];
    return seat(seats[Math.floorMod(index, seats.length)]);
  }

  public static RussianRoulettePresentation.Point rotate(RussianRoulettePresentation.Point point, double degrees) {
    // Turns about the y axis, so at 90° the point (1, 0, 0) becomes (0, 0, -1) and y is unchanged.
    var radians = Math.toRadians(degrees);
    return new RussianRoulettePresentation.Point(
        point.x() * Math.cos(radians) + point.z() * Math.sin(radians), point.y(),
        -point.x() * Math.sin(radians) + point.z() * Math.cos(radians));
  }

  /**
   * Returns the seat to focus on, or -1 when there is no state, in the lobby, or when the seat is
   * outside the names array. rr_ready uses the turn seat; other phases prefer the shooter seat
   * when it is set.
   */
  public static int active(GameView view) {
    var state = view.russianRoulette;
    if (state == null || view.phase.equals("rr_lobby")) {
      return -1;
    }
    var active = view.phase.equals("rr_ready") ? state.turnSeat
        : state.shooterSeat >= 0 ? state.shooterSeat : state.turnSeat;
    return active >= 0 && active < state.names.length ? active : -1;
  }

  public static RussianRoulettePresentation.Frame resting(boolean collapsed) {
    var ready = new GameView();
    ready.phase = "rr_ready";
    var frame = RussianRoulettePresentation.sample(ready, 0.0f);
    var collapse = collapsed ? 1.0f : 0.0f;
    return new RussianRoulettePresentation.Frame(frame.gun(),
        RussianRoulettePresentation.avatar(RussianRoulettePresentation.RIGHT_REST, collapse), false, 0.0f,
        collapse, "", 0.0f);
  }

  public static RussianRoulettePresentation.Frame sample(GameView view, float rawProgress) {
    var progress = Float.isFinite(rawProgress) ? Math.max(0f, Math.min(1f, rawProgress)) : 0f;
    var local = RussianRoulettePresentation.sample(view, progress);
    var active = active(view);
    if (active < 0) {
      return resting(false);
    }
    var target = seat(active, view.russianRoulette.names.length);
    // Table centre expressed in the active seat's local space, the inverse of Seat.point, so the
    // gun on the table shares the hand-held gun's coordinates.
    var toHome = rotate(new RussianRoulettePresentation.Point(-target.x, 0.0, -target.z), -target.yaw);
    var onTable = new RussianRoulettePresentation.Gun(new RussianRoulettePresentation.Point(toHome.x(), 7.12, toHome.z()), 90.0, 0.0);
    // Between turns and after the game the gun lies on the table, and a seat past the end of the
    // alive array counts as alive.
    if (view.phase.equals("rr_ready") || view.done) {
      var alive = view.russianRoulette == null || active >= view.russianRoulette.alive.length
          || view.russianRoulette.alive[active];
      var resting = resting(!alive);
      return new RussianRoulettePresentation.Frame(onTable, resting.grip(), false, 0.0f, resting.collapse(), "", 0.0f);
    }
    if (view.phase.equals("rr_spin")) {
      // The first 30% of a spin lifts the gun from table to hand with smoothstep. The rest replays
      // the local spin rescaled, so progress 0.65 becomes (0.65 - 0.30) / 0.70 = 0.5.
      if (progress < 0.30f) {
        var resting = resting(false);
        var lift = smooth(progress / 0.30f);
        var point = RussianRoulettePresentation.mix(onTable.position(), resting.gun().position(), lift);
        return new RussianRoulettePresentation.Frame(new RussianRoulettePresentation.Gun(point, 90.0, 0.0), resting.grip(),
            false, 0.0f, 0.0f, "spin", 0.0f);
      }
      return RussianRoulettePresentation.sample(view, (progress - 0.30f) / 0.70f);
    }
    if (view.phase.equals("rr_click") || view.phase.equals("rr_pop")) {
      var gunDuration = view.phase.equals("rr_pop") ? 0.78f : 0.70f;
      if (progress < gunDuration) {
        var aiming = RussianRoulettePresentation.sample(view, progress / gunDuration);
        // A pop holds the aim for 78% of the phase and a click for 70%. Focus stays 1 through the
        // first 35% of the aim, then eases to 0. For a click at progress 0.35: aim progress is
        // 0.5, (0.5 - 0.35) / 0.65 ≈ 0.231, smoothstep ≈ 0.135, so focus ≈ 0.865.
        var focus = 1.0f - smooth((progress / gunDuration - 0.35f) / 0.65f);
        return new RussianRoulettePresentation.Frame(aiming.gun(), aiming.grip(), aiming.holding(), focus,
            aiming.collapse(), aiming.clip(), aiming.clipProgress());
      }
      // After the aim, the gun eases from its fired pose back to the table, keeping the fired
      // collapse and clip with clip progress held at 1.
      var fired = RussianRoulettePresentation.sample(view, 1.0f);
      var lower = smooth((progress - gunDuration) / (1.0f - gunDuration));
      var point = RussianRoulettePresentation.mix(fired.gun().position(), onTable.position(), lower);
      return new RussianRoulettePresentation.Frame(new RussianRoulettePresentation.Gun(point, 90.0, 0.0),
          RussianRoulettePresentation.avatar(RussianRoulettePresentation.RIGHT_REST, fired.collapse()),
          false, 0.0f, fired.collapse(), fired.clip(), 1.0f);
    }
    return local;
  }

  public static Camera camera(GameView view, RussianRoulettePresentation.Frame frame) {
    var active = active(view);
    var localSeat = view.russianRoulette == null ? 0 : Math.max(0, Math.min(5, view.russianRoulette.localSeat));
    var count = view.russianRoulette == null ? 6 : view.russianRoulette.names.length;
    // The overview yaw is derived from the local seat's layout position, which gives 0° for seat 0
    // (yaw 180°).
    var overviewYaw = 180.0 - seat(localSeat, count).yaw;
    var focus = active < 0 ? 0.0 : frame.focus();
    var seat = seat(Math.max(0, active), count);
    var targetYaw = -28.0 - seat.yaw;
    // Java's % keeps the sign of the left side, so the two checks fold the turn into [-180, 180].
    // From overview 0° toward seat 1 (yaw 225°), the target is -253°, which becomes a 107° turn.
    var shortestTurn = (targetYaw - overviewYaw) % 360.0;
    if (shortestTurn > 180.0) shortestTurn -= 360.0;
    if (shortestTurn < -180.0) shortestTurn += 360.0;
    // Close-up aim point, in the active seat's local space.
    var aim = seat.point(new RussianRoulettePresentation.Point(-5.0, 18.0, -3.0));
    var center = RussianRoulettePresentation.mix(new RussianRoulettePresentation.Point(0.0, 9.0, 0.0), aim, focus);
    // Focus 0 gives centre (0, 9, 0), pitch 28° and zoom 1. Focus 1 gives the aim point, pitch
    // 16°, zoom 2.55 and the yaw fully turned.
    return new Camera(center, 28.0 - 12.0 * focus, overviewYaw + shortestTurn * focus, 1.0 + 1.55 * focus);
  }

  /**
   * Clamped smoothstep 3t² - 2t³, so 0.5 stays 0.5 and inputs outside [0, 1] are pinned to the
   * ends.
   */
  private static float smooth(float value) {
    value = Math.max(0f, Math.min(1f, value));
    return value * value * (3.0f - 2.0f * value);
  }

  private RussianRouletteTablePresentation() {
  }
}
