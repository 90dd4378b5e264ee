/*
 * Maps pad indices to field coordinates and a point back to a socket index, for two rows of nine
 * pads per side; near rows use positive z and far rows mirror them to negative z.
 */
package net.lorvifen.minigames.field;

/**
 * Mob-battlefield geometry.
 * Socket index is row * SLOTS + slot.
 */
public final class MobFieldLayout {
    public static final int SLOTS = 9;
    public static final float PITCH = 2f;
    public static final float PAD_WIDTH = 1.7f;
    public static final float PAD_DEPTH = 2.65f;
    public static final float FLOOR = 0.24f;

    private MobFieldLayout() {}

    /**
     * SLOTS / 2 is the integer 4, so slot 0 gives x -8 and slot 8 gives 8.
     */
    public static float slotX(int slot) { return (slot - SLOTS / 2) * PITCH; }

    public static float rowZ(int laneY, boolean far) {
        float front = laneY == 0 ? 2.1f : 5.7f;
        return (far ? -1 : 1) * front;
    }

    /**
     * Centres count units across the slots: count 3 starts at slot 3, so tileX 0 gives -2.
     */
    public static float unitX(int tileX, int count) {
        return slotX((SLOTS - count) / 2 + tileX);
    }

    public static int rowAt(float rx, float rz) {
        if (Math.abs(rx) > 8.85f) return -1;
        for (int y = 0; y < 2; y++) if (Math.abs(rz - rowZ(y, false)) <= 1.325f) return y;
        return -1;
    }

    public static int socketAt(float rx, float rz) {
        int y = rowAt(rx, rz);
        int x = Math.round(rx / PITCH + SLOTS / 2);
        // A point must also lie within half a pad width of its nearest slot centre.
        if (y < 0 || x < 0 || x >= SLOTS || Math.abs(rx - slotX(x)) > PAD_WIDTH / 2f) return -1;
        return y * SLOTS + x;
    }

    public static int socketAt(float wx, float wz, boolean mirrored) { return socketAt(wx, mirrored ? -wz : wz); }

    public static boolean deploymentArea(float rx, float rz) {
        return Math.abs(rx) < 9.25f && Math.abs(rz) > 0.65f && Math.abs(rz) < 7.35f;
    }
}
