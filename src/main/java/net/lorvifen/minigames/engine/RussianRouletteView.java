/*
 * Mutable table state filled in by RussianRouletteRules; the per-seat arrays are parallel and
 * indexed by seat, and -1 in shooterSeat or winner means none.
 */
package net.lorvifen.minigames.engine;

/** Russian Roulette table state carried in the game view. */
public final class RussianRouletteView {
	public String[] names = new String[0], playerIds = new String[0];
	public boolean[] readySeats = new boolean[0];
	public boolean[] alive = new boolean[0];
	public int[] safePulls = new int[0], stakes = new int[0];
	public int localSeat, turnSeat, shooterSeat = -1, winner = -1, shots;
	public int stageTicks, stageDuration, turnTicks;
	public String outcome = "";
	public boolean multiplayer;
}
