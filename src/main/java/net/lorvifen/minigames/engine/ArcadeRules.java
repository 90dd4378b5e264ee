/*
 * Runs the whack, timing and highlow games as phase machines that write everything the player sees
 * into a shared GameView. The constructor sets up the first round for the document's type, input
 * applies a player action to the current phase, and tick advances timers and moves between phases.
 * All randomness comes from the Random passed in, so a fixed seed replays the same targets, zones
 * and cards. finish sets the phase to finished, and no input branch accepts actions in that phase.
 */
package net.lorvifen.minigames.engine;

import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import net.lorvifen.minigames.model.ArcadeConfig;
import net.lorvifen.minigames.model.GameDocument;

/** Phase machines for the arcade games, written into the shared view. */
final class ArcadeRules {
    private final GameDocument document;
    private final ArcadeConfig config;
    private final GameView view;
    private final Random random;
    /**
     * Counts ticks since the current whack wave or timing round began; spawn and nextTiming reset
     * it.
     */
    private int age;
    /**
     * Counts down the timing_hit and card_reveal pauses.
     */
    private int delay;
    private int hits;
    private int penalties;
    /**
     * Counts correct timing stops or correct highlow guesses; highlow ties don't count.
     */
    private int successes;
    private int currentCard;

    static boolean supports(String type) {
        return Set.of("whack", "timing", "highlow").contains(type);
    }

    ArcadeRules(GameDocument document, GameView view, Random random) {
        this.document = document;
        config = document.arcade;
        this.view = view;
        this.random = random;
        switch (document.type) {
            // Visible cells use 0 for empty, 1 for a target, 2 for a trap, 3 for a hit target and
            // 4 for a hit trap.
            case "whack" -> { view.visible = new int[config.holes]; spawn(); }
            case "timing" -> nextTiming();
            case "highlow" -> {
                currentCard = card();
                view.visible = new int[]{currentCard};
                view.round = 1;
                view.phase = "guess";
                view.message = "highlow_guess";
            }
            default -> { /* non-arcade rules */ }
        }
    }

    void input(String action, int index) {
        switch (document.type) {
            case "whack" -> {
                // Hits are accepted only while targets are shown, that is, before age reaches
                // exposure.
                if (!action.equals("hit") || !view.phase.equals("targets")
                        || age >= config.exposure || index < 0 || index >= view.visible.length) return;
                if (view.visible[index] == 1) {
                    hits++;
                    view.visible[index] = 3;
                    view.message = "whack_hit";
                } else if (view.visible[index] == 2) {
                    penalties++;
                    view.visible[index] = 4;
                    view.message = "whack_trap";
                } else return;
                // Example: 10 waves, 7 hits and 2 traps give 100*5/10 = 50; traps can't push the
                // score below 0.
                view.score = Math.max(0, 100 * (hits - penalties) / config.waves);
            }
            case "timing" -> {
                if (!action.equals("stop") || !view.phase.equals("aim")) return;
                // Both zone edges count as hits; a miss ends the game with the score earned so
                // far.
                if (view.cursor < view.zoneStart || view.cursor > view.zoneEnd) {
                    finish(view.score, "timing_miss");
                    return;
                }
                successes++;
                view.score = 100 * successes / config.timingRounds;
                if (successes == config.timingRounds) finish(100, "win");
                else { view.phase = "timing_hit"; view.message = "timing_hit"; delay = 12; }
            }
            case "highlow" -> {
                if (!view.phase.equals("guess")) return;
                if (action.equals("bank")) {
                    if (successes > 0) finish(view.score, "banked");
                    return;
                }
                if (!action.equals("higher") && !action.equals("lower")) return;
                int next = card();
                view.visible = new int[]{currentCard, next};
                // A tie keeps the streak without counting a success and becomes the new base card;
                // a guess whose direction disagrees with the new card busts with 0.
                if (next == currentCard) { view.message = "highlow_tie"; }
                else if ((next > currentCard) != action.equals("higher")) {
                    finish(0, "highlow_bust");
                    return;
                } else {
                    successes++;
                    view.score = 100 * successes / config.highlowGoal;
                    view.message = "highlow_correct";
                }
                currentCard = next;
                if (successes == config.highlowGoal) finish(100, "win");
                else { view.phase = "card_reveal"; delay = 16; }
            }
            default -> { /* non-arcade rules */ }
        }
    }

    void tick() {
        switch (document.type) {
            case "whack" -> {
                age++;
                view.roundTicks = age;
                // Targets disappear at exposure, but the next wave waits until interval.
                if (age == config.exposure) Arrays.fill(view.visible, 0);
                if (age >= config.interval) {
                    // spawn has already raised round, so the game ends once the last wave's
                    // interval runs out.
                    if (view.round >= config.waves) finish(view.score, "whack_complete");
                    else spawn();
                }
            }
            case "timing" -> {
                if (view.phase.equals("timing_hit")) {
                    // After a hit the cursor freezes for 12 ticks before a new zone is drawn.
                    if (--delay <= 0) nextTiming();
                    return;
                }
                age++;
                view.roundTicks = age;
                view.cursor = cursor(age, config.cycleTicks);
            }
            case "highlow" -> {
                if (view.phase.equals("card_reveal") && --delay <= 0) {
                    view.visible = new int[]{currentCard};
                    view.phase = "guess";
                    view.message = "highlow_guess";
                    // round shows the guess number, one past the successes so far.
                    view.round = successes + 1;
                }
            }
            default -> { /* non-arcade rules */ }
        }
    }

    /** Converts elapsed ticks into a triangular cursor in the 0–1000 range. */
    static int cursor(int ticks, int cycle) {
        int step = Math.floorMod(ticks, cycle);
        // Example with a cycle of 40: tick 10 gives 500, tick 20 gives 1000, tick 30 gives 500
        // again, and tick 40 gives 0.
        return Math.min(1000, (int) Math.round((step <= cycle / 2.0 ? step : cycle - step) * 2000.0 / cycle));
    }

    private void spawn() {
        age = 0;
        view.roundTicks = 0;
        view.round++;
        view.phase = "targets";
        view.message = "whack_play";
        Arrays.fill(view.visible, 0);
        int target = random.nextInt(config.holes);
        view.visible[target] = 1;
        if (random.nextInt(100) < config.trapChance) {
            // Draws from the other holes-1 holes and shifts past the target, so the trap never
            // shares the target's hole and each other hole is equally likely.
            int trap = random.nextInt(config.holes - 1);
            if (trap >= target) trap++;
            view.visible[trap] = 2;
        }
    }

    private void nextTiming() {
        age = 0;
        view.roundTicks = 0;
        view.round = successes + 1;
        view.cursor = 0;
        // The zone narrows by zoneShrink per success, down to a minimum of 60.
        int width = Math.max(60, config.zoneWidth - successes * config.zoneShrink);
        // zoneStart falls in 80..920-width, so the zone stays within 80..920 of the 0..1000 track;
        // for example, width 200 gives a start in 80..720.
        view.zoneStart = 80 + random.nextInt(841 - width);
        view.zoneEnd = view.zoneStart + width;
        view.phase = "aim";
        view.message = "timing_aim";
    }

    private int card() {
        // Returns a value from 1 to 13 inclusive.
        return 1 + random.nextInt(13);
    }

    private void finish(int score, String message) {
        view.score = score;
        view.done = true;
        view.phase = "finished";
        view.message = message;
    }
}
