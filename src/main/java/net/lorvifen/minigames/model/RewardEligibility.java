/*
 * Rules for each game type that decide whether a finished result may receive rewards at all.
 */
package net.lorvifen.minigames.model;

import net.lorvifen.minigames.engine.GameView;

public final class RewardEligibility {
    private RewardEligibility() {}

    /**
     * russian_roulette needs a finished win with a positive score. mob_battle needs a finished win
     * with a score of exactly 100. Every other type passes.
     */
    public static boolean mayGrant(GameDocument d, GameView v) {
        if (d.type.equals("russian_roulette"))
            return v.done && v.message.equals("win") && v.score > 0;
        return !d.type.equals("mob_battle")
                || (v.done && v.phase.equals("finished") && v.message.equals("win") && v.score == 100);
    }

    /**
     * Also admits a finished mob_battle that was not won, when either the document or this
     * reward's conditions ask for the outcome "lose".
     */
    public static boolean mayGrant(GameDocument d, GameView v, RewardDefinition reward) {
        if (mayGrant(d, v)) return true;
        return d.type.equals("mob_battle") && v.done && v.phase.equals("finished") && !v.message.equals("win")
                && (d.rewardConditions.outcome.equals("lose") || reward.conditions.outcome.equals("lose"));
    }
}
