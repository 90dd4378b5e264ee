package net.lorvifen.minigames.client;

import net.lorvifen.minigames.field.MobFieldSettings;

/**
 * The "showcase" camera motion of a battle field. A player gets one sweep around the field that
 * settles on the default view (yaw 10, pitch 48, distance 26); a spectator gets a slow endless
 * orbit. Any camera input cancels it for the rest of the screen.
 */
final class MobShowcaseCamera {
    record Angles(float yaw, float pitch, float distance) {}
    private static final long SWEEP = 9_000L, ORBIT = 60_000L;
    private boolean enabled;
    private long start = -1;

    /** Manual or unset camera motion turns the showcase off; reconfiguring restarts it. */
    void configure(MobFieldSettings settings) { enabled = "showcase".equals(settings.cameraMotion); start = -1; }
    void cancel() { enabled = false; }

    /** The angles for this frame, or null when the camera is the player's. The clock starts at the first sample. */
    Angles sample(long now, boolean spectator) {
        if (!enabled) return null;
        if (start < 0) start = now;
        long age = now - start;
        if (spectator) {
            double turn = (double) (age % ORBIT) / ORBIT;
            return new Angles(10 + (float) (turn * 360), 40 + 8 * (float) Math.sin(turn * Math.PI * 4), 28);
        }
        // The last frame lands exactly on the default view and hands the camera back.
        if (age >= SWEEP) { enabled = false; return new Angles(10, 48, 26); }
        // Smoothstep from a low, wide start one full turn around to the default view.
        float p = (float) age / SWEEP, e = p * p * (3 - 2 * p);
        return new Angles(10 - 360 * (1 - e), 28 + 20 * e, 38 - 12 * e);
    }
}
