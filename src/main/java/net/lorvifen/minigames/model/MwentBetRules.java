/*
 * Settles a bet: a negative winner refunds the stake, the chosen side winning pays double (10
 * gives 20), otherwise nothing.
 */
package net.lorvifen.minigames.model;

public final class MwentBetRules {
	public static int payout(int stake, int side, int winner) {
		if (stake < 1 || stake > 1024 || side < 0 || side > 1 || winner < -2 || winner > 1) throw new IllegalArgumentException("mwent_bet");
		return winner < 0 ? stake : winner == side ? Math.multiplyExact(stake, 2) : 0;
	}
	private MwentBetRules() {}
}
