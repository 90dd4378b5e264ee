/*
 * Tracks when each card of an opened pack began flipping, with -1 meaning not yet revealed. reveal
 * sets a start only once, flip turns age into 0 to 1 over 360 time units, and done needs every
 * card fully flipped.
 */
package net.lorvifen.minigames.cards;

import java.util.Arrays;

/** Owns one independent fold-out start time for every physical card in a pack. */
public final class CardPackFlips {
    private final long[] starts;

    public CardPackFlips(int count) {
        if (count < 1 || count > 512) throw new IllegalArgumentException("pack flips");
        starts = new long[count];
        Arrays.fill(starts, -1L);
    }

    public int size() { return starts.length; }

    public boolean reveal(int index, long now) {
        if (index < 0 || index >= starts.length || starts[index] >= 0) return false;
        // Clamping to 0 keeps a negative now from reading as unrevealed.
        starts[index] = Math.max(0L, now); return true;
    }

    public void revealAll(long now) {
        int delay = 0;
        // Only newly revealed cards add 80 to the stagger: three hidden cards revealed at 1000
        // start at 1000, 1080 and 1160.
        for (int i = 0; i < starts.length; i++) if (reveal(i, now + delay)) delay += 80;
    }

    public boolean revealed(int index) { return starts[index] >= 0; }

    public long age(int index, long now) { return starts[index] < 0 ? -1 : now - starts[index]; }

    public double flip(int index, long now) { return Math.max(0.0, Math.min(1.0, age(index, now) / 360.0)); }

    public boolean done(long now) {
        for (int i = 0; i < starts.length; i++) if (flip(i, now) < 1.0) return false;
        return true;
    }
}
