/*
 * Works out each animation frame for russian roulette from the view's phase and a progress value.
 * sample() moves the gun between three keyframe poses with smoothstep easing and sine arcs. It
 * then places the right hand either on the gun's grip or at a rest point that tilts as the avatar
 * collapses. It also reports focus, collapse, clip name and clip progress for the renderer.
 */
package net.lorvifen.minigames.model;

import net.lorvifen.minigames.engine.GameView;

/** Gun pose, grip point and clip timing for the russian roulette animation phases. */
public final class RussianRoulettePresentation {
    public record Point(double x, double y, double z) {
        public Point add(Point p) { return new Point(x + p.x, y + p.y, z + p.z); }
        public Point subtract(Point p) { return new Point(x - p.x, y - p.y, z - p.z); }
        public Point multiply(double n) { return new Point(x * n, y * n, z * n); }
        public double length() { return Math.sqrt(x * x + y * y + z * z); }
    }

    public record Gun(Point position, double pitch, double roll) {
        /** Source-space point at scale 0.3, rotated by pitch and roll and offset by the gun position. */
        public Point source(Point p) {
            var ax = Math.toRadians(pitch); var az = Math.toRadians(roll);
            // Pitch rotates about the x axis, leaving x alone.
            var x = p.x * 0.3; var y = (p.y * Math.cos(ax) - p.z * Math.sin(ax)) * 0.3;
            var z = (p.y * Math.sin(ax) + p.z * Math.cos(ax)) * 0.3;
            // Roll then rotates in the x-y plane and leaves z unchanged.
            return position.add(new Point(x * Math.cos(az) - y * Math.sin(az),
                    x * Math.sin(az) + y * Math.cos(az), z));
        }
    }

    /**
     * focus and collapse come from smoothstep values and stay between 0 and 1. clip is empty
     * outside the four animation phases.
     */
    public record Frame(Gun gun, Point grip, boolean holding, float focus, float collapse,
                      String clip, float clipProgress) {}

    public static final Point HEAD = new Point(0, 20, -3);
    public static final Point TEMPLE = new Point(-4, 20, -3);
    public static final Point RIGHT_SHOULDER = new Point(-5, 14, -3);
    public static final Point LEFT_SHOULDER = new Point(5, 14, -3);
    public static final Point RIGHT_REST = new Point(-7, 8, 7);
    public static final Point LEFT_REST = new Point(7, 8, 7);
    /**
     * Both points are in the gun's own model space and are mapped to avatar space through
     * Gun.source.
     */
    public static final Point GRIP_SOURCE = new Point(-11.678, -6.467, 1.5);
    public static final Point MUZZLE_SOURCE = new Point(26, 6.5, 0);

    /**
     * At rest the gun is pitched 90 degrees. Lift and aim are level.
     */
    private static final Gun REST = new Gun(new Point(0, 7.12, 11), 90, 0);
    private static final Gun LIFT = new Gun(new Point(1, 11, 9), 0, 0);
    private static final Gun AIM = new Gun(new Point(-11.95, 18.05, -3), 0, 0);

    public static Frame sample(GameView view, float progress) {
        // A non-finite progress counts as 0, and anything else is clamped to 0..1. Outside the
        // animation phases clip progress just follows this value.
        var p = Float.isFinite(progress) ? clamp(progress) : 0;
        float focus = 0, collapse = 0, t = p, reach = 0;
        var phase = view.phase;

        var gun = REST; var holding = false; var release = 1f; var clip = "";
        // The hand reaches for the gun during the first 35% and lifts it during the rest, with an
        // arc added on top. Clip progress starts at 25% and eases out as 1-(1-t)². For example,
        // p=0.625 gives t=0.5, then 0.75.
        if (phase.equals("rr_spin")) {
            reach = smooth(p / 0.35f);
            var lift = smooth((p - .35f) / .65f);
            gun = between(REST, LIFT, lift, 1.5 * Math.sin(Math.PI * lift)
                    + .9 * reach * (1 - lift));
            holding = p >= .35f; clip = "spin"; t = clamp((p - .25f) / .75f);
            t = 1 - (1 - t) * (1 - t);
        } else if (phase.equals("rr_aim")) {
            // Focus builds over the first 60%, while the pull clip advances only in the final 25%.
            focus = smooth(p / .6f);
            gun = between(LIFT, AIM, focus, 1.4 * Math.sin(Math.PI * focus));
            holding = true; reach = 1; clip = "pull"; t = clamp((p - .75f) / .25f);
        } else if (phase.equals("rr_click")) {
            // The gun stays at aim until halfway, then lowers. The hand lets go during the last
            // 10% of the lowering.
            var lower = smooth((p - .5f) / .5f);
            focus = 1 - lower;
            gun = between(AIM, REST, lower, 1.2 * Math.sin(Math.PI * lower));
            holding = lower < .9f; release = smooth((lower - .9f) / .1f);
            reach = 1; clip = "click";
        } else if (phase.equals("rr_pop")) {
            // The gun drops from 30% on and the avatar collapses between 15% and 90%. Roll swings
            // up to 22 degrees mid-drop and returns to 0. The hand releases once the drop passes
            // 0.25.
            var drop = smooth((p - .3f) / .7f);
            focus = 1 - .65f * drop; collapse = smooth((p - .15f) / .75f);
            gun = between(AIM, REST, drop, 2 * Math.sin(Math.PI * drop));
            gun = new Gun(gun.position, gun.pitch, 22 * Math.sin(Math.PI * drop));
            holding = drop < .25f; release = smooth((drop - .25f) / .75f);
            reach = 1; clip = "pop";
        } else if (view.done && view.russianRoulette != null
                && view.russianRoulette.outcome.equals("pop")) {
            collapse = 1; focus = .35f;
        }
        // While holding, the hand sits on the gun's grip. During the spin it moves from its rest
        // point to the grip by reach. After a click or pop it moves from the grip back to the
        // collapse-tilted rest point by release. Otherwise it stays at that rest point.
        var grip = holding ? gun.source(GRIP_SOURCE)
                : phase.equals("rr_spin")
                    ? mix(RIGHT_REST, gun.source(GRIP_SOURCE), reach)
                    : phase.equals("rr_click") || phase.equals("rr_pop")
                        ? mix(gun.source(GRIP_SOURCE), avatar(RIGHT_REST, collapse), release)
                        : avatar(RIGHT_REST, collapse);
        return new Frame(gun, grip, holding, focus, collapse, clip, t);
    }

    /** Tilts a point around the avatar's base pivot by up to 28 degrees as it collapses. */
    public static Point avatar(Point p, float collapse) {
        // The pivot is at y=4, z=-3 and the rotation is about the x axis. Full collapse gives -28
        // degrees.
        var a = Math.toRadians(-28f * collapse);
        var y = p.y - 4;
        var z = p.z + 3;
        return new Point(p.x, 4 + y * Math.cos(a) - z * Math.sin(a),
                -3 + y * Math.sin(a) + z * Math.cos(a));
    }

    /**
     * Position and angles change linearly in t, and lift is added to y only. For example, REST to
     * LIFT at t=0.5 gives pitch 45.
     */
    private static Gun between(Gun a, Gun b, float t, double lift) {
        var p = mix(a.position, b.position, t);
        return new Gun(new Point(p.x, p.y + lift, p.z),
                a.pitch + (b.pitch - a.pitch) * t, a.roll + (b.roll - a.roll) * t);
    }

    /**
     * t is not clamped, so values outside 0..1 extrapolate.
     */
    public static Point mix(Point a, Point b, double t) {
        return a.add(b.subtract(a).multiply(t));
    }

    private static float clamp(float x) { return Math.max(0, Math.min(1, x)); }
    /**
     * Smoothstep 3x² − 2x³ on the clamped input: 0.25 maps to 0.15625 and 0.5 to 0.5, with zero
     * slope at both ends.
     */
    private static float smooth(float x) {
        x = clamp(x);
        return x * x * (3 - 2 * x);
    }

    private RussianRoulettePresentation() {}
}
