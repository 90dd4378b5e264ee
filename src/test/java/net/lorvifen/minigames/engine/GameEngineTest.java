/*
 * Plays each preset game in GameEngine with a fixed seed to its end, sending inputs and then
 * tick(false) the way a session does. Each test then checks the final GameView: done flag, phase,
 * message and score. Outcomes such as a bank at round 3 or a reload can depend on the seeds given,
 * so changing a seed can change which branch a test takes. Some tests loop over seeds and require
 * both outcomes to appear at least once. Loop limits bound a game that never ends, and run()
 * asserts done once its limit is reached.
 */
package net.lorvifen.minigames.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GamePresets;
import net.lorvifen.minigames.model.RewardPolicy;
import net.lorvifen.minigames.model.RussianRouletteConfig;
import net.lorvifen.minigames.model.ShootingGeometry;
import net.lorvifen.minigames.model.WorkstationView;

/** Each game played to its end the way GameServer drives a session: input, then tick(false). */
class GameEngineTest {
    private static GameEngine start(String preset, long seed) { return new GameEngine(GamePresets.load(preset), seed); }

    /** Ticks until done, failing past the limit. */
    private static GameView run(GameEngine engine, int limit) {
        // The loop stops as soon as done is set, so the returned view is the final one; the limit
        // counts ticks, not inputs.
        for (int i = 0; i < limit && !engine.done(); i++) engine.tick(false);
        assertTrue(engine.done(), "game did not end");
        return engine.view();
    }

    @Test
    void montyOpensOneGoatThenRevealsThePrize() {
        GameEngine engine = start("monty", 3);
        engine.input("choose", 0);
        GameView view = engine.view();
        assertEquals("switch", view.phase);
        // After door 0 is chosen, one of doors 1 and 2 shows 1 and the other 0, so their sum is 1;
        // the one still at 0 is the door to switch to.
        assertEquals(1, view.visible[1] + view.visible[2]);
        int other = view.visible[1] == 0 ? 1 : 2;
        engine.input("choose", other);
        view = engine.view();
        // A value of 2 at the switched door marks a win, scored 100; otherwise the score is 0 and
        // the message is lose.
        boolean won = view.visible[other] == 2;
        assertTrue(view.done);
        assertEquals(won ? 100 : 0, view.score);
        assertEquals(won ? "win" : "lose", view.message);
    }

    @Test
    void slotsSettleByTimerOrByManualStops() {
        GameEngine auto = start("slots", 5);
        auto.input("pull", 0);
        GameView view = run(auto, 200);
        // Three equal reels win and report that symbol, otherwise symbol is -1; for example, reels
        // 4,4,4 give symbol 4 and score 100, while 4,4,1 give -1 and 0.
        boolean win = view.visible[0] == view.visible[1] && view.visible[1] == view.visible[2];
        assertEquals(win ? view.visible[0] : -1, view.symbol);
        assertEquals(win ? 100 : 0, view.score);

        GameEngine manual = start("slots_manual", 5);
        manual.input("pull", 0);
        // Twelve ticks into a manual pull the game is still in spin, waiting for stop inputs.
        for (int i = 0; i < 12; i++) manual.tick(false);
        assertEquals("spin", manual.phase());
        // done must stay false until the third reel has been stopped.
        for (int reel = 0; reel < 3; reel++) { assertFalse(manual.done()); manual.input("stop", reel); }
        assertTrue(manual.done());
    }

    @Test
    void memoryHidesAMismatchAndWinsOnTheLastPair() {
        GameEngine engine = start("memory", 9);
        // The faces are read before the reveal phase ends, and the pairing loop below relies on
        // these values.
        int[] cards = engine.view().visible;
        while (engine.phase().equals("reveal")) engine.tick(false);
        int a = 0, b = 1;
        while (cards[b] == cards[a]) b++;
        engine.input("flip", a);
        engine.input("flip", b);
        assertEquals("mismatch", engine.phase());
        while (engine.phase().equals("mismatch")) engine.tick(false);
        // Once the mismatch phase ends, the first flipped card reads -1 again.
        assertEquals(-1, engine.view().visible[a]);
        for (int i = 0; i < cards.length; i++) for (int j = i + 1; j < cards.length; j++)
            if (cards[i] == cards[j] && !engine.view().matched[i]) { engine.input("flip", i); engine.input("flip", j); }
        assertTrue(engine.done());
        assertEquals(100, engine.view().score);
        assertEquals("win", engine.view().message);
    }

    @Test
    void whackScoresEveryTargetHitAcrossAllWaves() {
        GameEngine engine = start("whack", 2);
        for (int i = 0; i < 2000 && !engine.done(); i++) {
            int[] holes = engine.view().visible;
            // A hole value of 1 is a raised target; hitting every raised one on each tick is what
            // reaches a score of 100.
            for (int h = 0; h < holes.length; h++) if (holes[h] == 1) engine.input("hit", h);
            engine.tick(false);
        }
        assertTrue(engine.done());
        assertEquals("whack_complete", engine.view().message);
        assertEquals(100, engine.view().score);
    }

    @Test
    void timingWinsWhenEveryStopLandsInTheZone() {
        GameEngine engine = start("timing", 4);
        for (int i = 0; i < 2000 && !engine.done(); i++) {
            GameView view = engine.view();
            // stop is sent only in the aim phase and only while the cursor lies inside the
            // inclusive zone bounds.
            if (view.phase.equals("aim") && view.cursor >= view.zoneStart && view.cursor <= view.zoneEnd) engine.input("stop", 0);
            engine.tick(false);
        }
        assertEquals("win", engine.view().message);
        assertEquals(100, engine.view().score);
    }

    @Test
    void highLowBanksProgressOrBustsToZero() {
        boolean banked = false;
        for (long seed = 1; seed <= 20; seed++) {
            GameEngine engine = start("highlow", seed);
            int correct = 0;
            for (int i = 0; i < 2000 && !engine.done(); i++) {
                GameView view = engine.view();
                if (view.phase.equals("guess")) {
                    // The player banks from round 3 on, and otherwise guesses lower on 7 or more
                    // and higher below 7. Any banked run must score 40, a bust must score 0, and
                    // at least one of the 20 seeds has to bank.
                    if (view.round > 2) engine.input("bank", 0);
                    else engine.input(view.visible[0] >= 7 ? "lower" : "higher", 0);
                }
                engine.tick(false);
            }
            GameView view = engine.view();
            assertTrue(view.done);
            if (view.message.equals("banked")) { banked = true; assertEquals(40, view.score); }
            else assertEquals("highlow_bust", view.message);
            if (view.message.equals("highlow_bust")) assertEquals(0, view.score);
        }
        assertTrue(banked);
    }

    @Test
    void shootingScoresEachHitAndReloadsAnEmptyMagazine() {
        GameDocument document = GamePresets.load("shooting");
        GameEngine engine = new GameEngine(document, 8);
        int expected = 0, reloads = 0;
        for (int i = 0; i < 5000 && !engine.done(); i++) {
            GameView view = engine.view();
            // An empty magazine with no reload running triggers a reload. Shots are fired only
            // when roundTicks is 4, the same 4 passed to target below, and only while no reload is
            // in progress.
            if (view.ammo == 0 && view.reloadTicks == 0) { engine.input("reload", 0); reloads++; }
            else if (view.roundTicks == 4 && view.reloadTicks == 0) for (int h = 0; h < view.visible.length; h++) if (view.visible[h] == 1) {
                ShootingGeometry.Rect r = ShootingGeometry.target(document.arcade.holes, h, 4, document.arcade.exposure, view.targetSizes[h]);
                // The shot packs a point as y * 1001 + x at the rect's centre; for example, a rect
                // at x 100, y 200, w 40, h 20 gives (200 + 10) * 1001 + 120 = 210330.
                engine.input("shoot", (r.y() + r.h() / 2) * 1001 + r.x() + r.w() / 2);
                // Each hit adds that target size's points, so the final score must equal the sum
                // of every shot fired.
                expected += document.arcade.targetPoints(view.targetSizes[h]);
            }
            engine.tick(false);
        }
        assertEquals("shooting_complete", engine.view().message);
        assertTrue(reloads > 0);
        assertEquals(expected, engine.view().score);
    }

    @Test
    void rouletteLandsOnTheDrawnPrizeAndShowsIt() {
        GameDocument document = GamePresets.load("roulette");
        // Turning on weighting and raising prize 3's weight changes the draw; rouletteIndex is
        // read before any tick, so the prize is already chosen once the engine is built.
        document.roulette.weighted = true;
        document.roulette.prizes.get(3).weight = 5;
        GameEngine engine = new GameEngine(document, 11);
        int prize = engine.rouletteIndex();
        assertTrue(engine.roulette());
        engine.tick(false);
        // One tick into the spin, WorkstationView shows no winner yet (-1).
        assertEquals(-1, WorkstationView.of(document, engine.view(), 0, "", 0).rouletteWinner);
        GameView view = run(engine, document.roulette.durationTicks);
        assertEquals(prize, view.roulettePrize);
        assertEquals("roulette_won", view.message);
        assertEquals(prize, WorkstationView.of(document, view, 0, "", 0).rouletteWinner);
        // The pointer mirrors the wheel angle: an angle of 450 gives 450 % 360 = 90 and then (360
        // - 90) % 360 = 270, and the outer % 360 maps an angle of 0 to 0 rather than 360.
        double pointer = (360 - view.rouletteAngle % 360) % 360;
        // A prize's slice starts at startDegrees and spans 360 times its probability; for example,
        // a probability of 0.25 covers 90 degrees.
        assertTrue(pointer >= document.roulette.startDegrees(prize)
                && pointer < document.roulette.startDegrees(prize) + 360 * document.roulette.probability(prize));
        // With a filter that accepts every reward, RewardPolicy must yield exactly the landed
        // prize.
        assertEquals(List.of(document.roulette.prizes.get(prize)),
                RewardPolicy.select(document, view, new Random(), reward -> true));
    }

    @Test
    void snakeEatsAndEndsOnACollisionOrTheClock() {
        GameEngine engine = start("snake", 6);
        int[] dx = {0, 1, 0, -1}, dy = {-1, 0, 1, 0};
        for (int i = 0; i < 4000 && !engine.done(); i++) {
            SnakeView s = engine.view().snake;
            int head = s.body[0], x = head % s.columns, y = head / s.columns;
            int fx = s.food % s.columns, fy = s.food / s.columns;
            // The direction codes index dx and dy as 0 up, 1 right, 2 down and 3 left, with y
            // growing downward; the snake closes the x gap before the y gap.
            int want = fx > x ? 1 : fx < x ? 3 : fy > y ? 2 : 0;
            // A reverse turn, (direction + 2) % 4, is replaced by the next code clockwise; for
            // example, moving right (1) with food to the left (3) turns to 2.
            if (want == (s.direction + 2) % 4) want = (s.direction + 1) % 4;
            int nx = x + dx[want], ny = y + dy[want];
            // A turn that would step off the grid is not sent, so the snake keeps its course.
            if (nx >= 0 && ny >= 0 && nx < s.columns && ny < s.rows) engine.input("snake_turn", want);
            engine.tick(false);
        }
        GameView view = engine.view();
        assertTrue(view.done);
        assertTrue(view.snake.foods > 0);
        // The score must be the food eaten times pointsPerFood from a freshly loaded preset.
        assertEquals(view.snake.foods * GamePresets.load("snake").snake.pointsPerFood, view.score);
        assertEquals(view.snake.steps, engine.snakeSteps());
    }

    @Test
    void russianRouletteSoloBanksAStakeOrLosesItOnAPop() {
        RussianRouletteConfig config = GamePresets.load("russian_roulette").russianRoulette;
        boolean banked = false, popped = false;
        for (long seed = 1; seed <= 30; seed++) {
            GameEngine engine = start("russian_roulette", seed);
            for (int i = 0; i < 6000 && !engine.done(); i++) {
                GameView view = engine.view();
                // The player banks once the first seat has at least 2 safe pulls, and pulls
                // otherwise. A bank must score config.score(2), a pop must score 0, and across the
                // 30 seeds both outcomes must occur.
                if (view.phase.equals("rr_ready")) engine.input(view.russianRoulette.safePulls[0] >= 2 ? "rr_bank" : "rr_pull", 0);
                engine.tick(false);
            }
            GameView view = engine.view();
            assertTrue(view.done);
            if (view.message.equals("win")) { banked = true; assertEquals(config.score(2), view.score); }
            else { popped = true; assertEquals("lose", view.message); assertEquals("pop", view.russianRoulette.outcome); assertEquals(0, view.score); }
        }
        assertTrue(banked && popped);
    }
}
