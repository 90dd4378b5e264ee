/*
 * Runs timed shooting waves on a GameView. The constructor fills the magazine, sizes the hole
 * arrays and spawns the first wave. tick drives age, cooldown, reload, hiding the targets and the
 * next wave, and input resolves shots against the holes visible at the current age.
 */
package net.lorvifen.minigames.engine;

import java.util.Arrays;
import java.util.Random;

import net.lorvifen.minigames.model.ArcadeConfig;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.ShootingGeometry;

final class ShootingRules {
    private final ArcadeConfig c;
    private final GameView v;
    private final Random random;
    /**
     * age counts ticks since the wave spawned; shotAge counts ticks since the last shot.
     */
    private int age;
    private int shotAge;

    ShootingRules(GameDocument d, GameView view, Random random) {
        c = d.arcade;
        v = view;
        this.random = random;
        v.ammo = c.magazine;
        v.visible = new int[c.holes];
        v.targetSizes = new int[c.holes];
        spawn();
    }

    void input(String action, int encoded) {
        if (action.equals("reload")) {
            reload();
            return;
        }
        // The largest packed value is 1000 * 1001 + 1000 = 1,002,000. Shots during reload or
        // cooldown are dropped.
        if (!action.equals("shoot") || encoded < 0 || encoded > 1_002_000 || v.reloadTicks > 0 || v.shotCooldown > 0) return;
        // Shot position is packed as y * 1001 + x
        int x = encoded % 1001;
        int y = encoded / 1001;
        if (x > 1000 || y > 1000) return;
        // With an empty magazine a shot becomes a reload request and uses no ammo.
        if (v.ammo == 0) {
            reload();
            return;
        }
        // Ammo and cooldown are spent before the hit test, and once exposure has passed every shot
        // misses.
        v.ammo--;
        v.shotCooldown = c.shotCooldown;
        v.shotResult = -1;
        shotAge = 0;
        v.message = "shooting_miss";
        if (age >= c.exposure) return;
        // The first hole containing the point decides the shot, so one shot scores at most once.
        for (int i = 0; i < v.visible.length; i++) {
            // 1 = target, 2 = trap, 3 = target hit, 4 = trap hit
            if (v.visible[i] != 1 && v.visible[i] != 2) continue;
            if (!ShootingGeometry.target(c.holes, i, age, c.exposure, v.targetSizes[i]).contains(x, y)) continue;
            int points = c.targetPoints(v.targetSizes[i]);
            if (v.visible[i] == 1) {
                v.score += points;
                v.visible[i] = 3;
                v.shotResult = 1;
                v.message = "shooting_hit";
            } else {
                // A trap hit takes points away, but the score never goes below 0.
                v.score = Math.max(0, v.score - points);
                v.visible[i] = 4;
                v.shotResult = 2;
                v.message = "shooting_trap";
            }
            return;
        }
    }

    private void reload() {
        // Ignored while already reloading or with a full magazine.
        if (v.reloadTicks != 0 || v.ammo >= c.magazine) return;
        v.reloadTicks = c.reloadTicks;
        v.phase = "reloading";
        v.message = "shooting_reload";
    }

    void tick() {
        age++;
        v.roundTicks = age;
        if (v.shotCooldown > 0) v.shotCooldown--;
        // A shot's result stays visible for 8 ticks.
        if (++shotAge >= 8) v.shotResult = 0;
        if (v.reloadTicks > 0 && --v.reloadTicks == 0) {
            v.ammo = c.magazine;
            v.phase = "range";
            v.message = "shooting_play";
        }
        if (age == c.exposure) Arrays.fill(v.visible, 0);
        // The wave ends at interval; once round reaches waves the game finishes instead of
        // spawning.
        if (age >= c.interval) {
            if (v.round >= c.waves) {
                v.done = true;
                v.phase = "finished";
                v.message = "shooting_complete";
            } else spawn();
        }
    }

    private void spawn() {
        age = 0;
        v.roundTicks = 0;
        v.round++;
        // A reload in progress carries over into the new wave.
        v.phase = v.reloadTicks > 0 ? "reloading" : "range";
        v.message = v.reloadTicks > 0 ? "shooting_reload" : "shooting_play";
        Arrays.fill(v.visible, 0);
        Arrays.fill(v.targetSizes, 100);
        int target = random.nextInt(c.holes);
        v.visible[target] = 1;
        v.targetSizes[target] = c.targetSize(random.nextInt(3));
        if (random.nextInt(100) < c.trapChance) {
            // Drawing from holes - 1 and skipping past the target keeps the trap off it: with 5
            // holes and target 2, a draw of 2 becomes 3.
            int trap = random.nextInt(c.holes - 1);
            if (trap >= target) trap++;
            v.visible[trap] = 2;
            v.targetSizes[trap] = c.targetSize(random.nextInt(3));
        }
    }
}
