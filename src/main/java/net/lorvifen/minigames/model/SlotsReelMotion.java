/*
 * Derives each slot reel's drum angle from its start and stop ticks: an exponential spin-up, then
 * a cubic brake onto a whole step chosen by landingStep. That landing step's symbol is forced to
 * the reel's result.
 */
package net.lorvifen.minigames.model;

/** Reel drum angles: eased spin-up, then a smooth brake onto the landing step. */
public final class SlotsReelMotion {
  public static final double STEP = 360.0 / 8.0;
  public static final double BRAKE_TICKS = 12.0;
  private static final double SPEED = 30.0;
  private static final double RAMP_TICKS = 4.0;

  /** Absolute drum angle in degrees at the given tick. */
  public static double angle(WorkstationView view, int reel, double now) {
    // Outside a spin or its aftermath, or before a start tick, the drum sits still on a step taken
    // from the view's value.
    if (view.reelStart < 0 || !(view.phase.equals("spin") || view.done || view.phase.equals("finished")
        || view.phase.equals("abandoned"))) {
      return Math.max(0, view.value(reel, reel)) * STEP;
    }
    var stopped = view.reelStops[reel];
    if (stopped < 0 || now <= stopped) return spinning(view, reel, now);
    var from = spinning(view, reel, stopped);
    var to = landingStep(view, reel) * STEP;
    var t = Math.min(1.0, (now - stopped) / BRAKE_TICKS);
    var t2 = t * t;
    var t3 = t2 * t;
    // Cubic Hermite curve from the stop angle to the landing angle. The start slope equals the
    // speed at the stop (times BRAKE_TICKS, since t is normalised) and the end slope is zero. The
    // reel therefore slows without a jump and sits exactly on the step after 12 ticks.
    return (2.0 * t3 - 3.0 * t2 + 1.0) * from + (t3 - 2.0 * t2 + t) * BRAKE_TICKS * speed(stopped - view.reelStart)
        + (-2.0 * t3 + 3.0 * t2) * to;
  }

  /** Absolute step the reel comes to rest on after braking. */
  public static long landingStep(WorkstationView view, int reel) {
    var stopped = view.reelStops[reel];
    if (view.reelStart < 0 || stopped < 0) return Math.max(0, view.value(reel, reel));
    // Braking covers at least three 45° steps, or half of speed × 12 ticks if that is more (180°
    // at full speed 30). ceil then rounds up to the next whole step ahead.
    var brakeTravel = Math.max(3.0 * STEP, speed(stopped - view.reelStart) * BRAKE_TICKS / 2.0);
    var travelled = spinning(view, reel, stopped) + brakeTravel;
    return (long) Math.ceil(travelled / STEP);
  }

  /** Symbol shown at a step; the landing step shows the reel's result. */
  public static int symbol(WorkstationView view, int reel, long absoluteStep, int symbolCount) {
    if (symbolCount < 1) return -1;
    if (view.reelStops[reel] >= 0 && absoluteStep == landingStep(view, reel)) {
      return Math.floorMod(view.value(reel, 0), symbolCount);
    }
    return (int) Math.floorMod(absoluteStep, (long) symbolCount);
  }

  public static boolean settled(WorkstationView view, int reel, double now) {
    return view.reelStops[reel] >= 0 && now >= view.reelStops[reel] + BRAKE_TICKS;
  }

  private static double spinning(WorkstationView view, int reel, double now) {
    var elapsed = Math.max(0.0, now - view.reelStart);
    // Integral of speed(): SPEED·(t - R(1 - e^(-t/R))) with R = 4 ticks, starting from the reel's
    // initial step.
    return view.reelInitial[reel] * STEP + SPEED * (elapsed - RAMP_TICKS * (1.0 - Math.exp(-elapsed / RAMP_TICKS)));
  }

  private static double speed(double elapsed) {
    return SPEED * (1.0 - Math.exp(-Math.max(0.0, elapsed) / RAMP_TICKS));
  }

  private SlotsReelMotion() {
  }
}
