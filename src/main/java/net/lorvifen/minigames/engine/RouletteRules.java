/*
 * Picks a weighted prize up front and then animates a wheel that slows down onto it over
 * config.durationTicks ticks. The constructor draws the prize and the final angle. Each tick
 * advances elapsed by one, writes the eased angle and the remaining ticks into the shared
 * GameView, and finishes once elapsed reaches the duration.
 */
package net.lorvifen.minigames.engine;

import java.util.Random;

import net.lorvifen.minigames.model.RouletteConfig;

public final class RouletteRules {
	private final RouletteConfig config;
	private final GameView view;
	private final int selected;
	private final double target;
	private int elapsed;

	public RouletteRules(RouletteConfig config, GameView view, Random random) {
		this.config = config;
		this.view = view;
		// Weighted draw, e.g. with weights 5, 3, 2 and value 6: 6-5=1 is not below zero, then
		// 1-3<0 selects index 1; the last index is the default if the loop selects none.
		int value = random.nextInt(config.totalWeight()), selected = config.prizes.size() - 1;
		for (int i = 0; i < config.prizes.size(); i++) {
			value -= config.weight(i);
			if (value < 0) { selected = i; break; }
		}
		double inside = config.startDegrees(selected)
			+ 360 * config.probability(selected) * (0.2 + 0.6 * random.nextDouble());
		this.selected = selected;
		target = 360 * 6 - inside;
		view.phase = "spin";
		view.message = "roulette_spinning";
		view.ticksLeft = config.durationTicks;
	}

	public int selected() {
		return selected;
	}

	public void tick() {
		if (view.done) return;
		elapsed = Math.min(config.durationTicks, elapsed + 1);
		double t = elapsed / (double) config.durationTicks;
		// Quartic ease-out, which reaches target exactly at t=1.
		view.rouletteAngle = target * (1 - Math.pow(1 - t, 4));
		view.ticksLeft = config.durationTicks - elapsed;
		view.animationTicks = elapsed;
		if (elapsed == config.durationTicks) {
			view.roulettePrize = selected;
			view.phase = "finished";
			view.message = "roulette_won";
			view.done = true;
		}
	}
}
