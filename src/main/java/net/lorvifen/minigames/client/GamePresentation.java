/*
 * Turns game-state changes into short-lived client feedback: queued UI sounds, GUI particle
 * bursts, mallet impact animations, a bolt trail and floating score captions. The owner calls
 * layout to set the panel size, start with the first view, update with each old/new view pair,
 * tick every client tick to release queued sounds, and draw each frame. GameCues.between yields
 * the cues, cue maps each one to sounds and bursts, and anchor places them in panel-local pixels.
 * A position recorded by whackClick overrides the anchor for the next whack hit or trap at that
 * hole in the same round, and close drops everything pending.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameCues;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.ShootingGeometry;
import net.lorvifen.minigames.model.WeaponAim;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;

/** Non-persistent client feedback: sound cues, GUI particles and score captions. */
final class GamePresentation {
    /**
     * at is an absolute tick count (ticks + delay at queue time), compared against ticks in tick.
     */
    private record SoundCue(String id, float volume, float pitch, int at) { }
    /**
     * birth is a System.nanoTime stamp; draw fades and removes the caption 900 ms after it.
     */
    private record Caption(String text, double x, double y, int color, long birth) { }

    private final GameDocument d;
    private final GuiParticles particles = new GuiParticles();
    /**
     * Sounds waiting for their tick; tick plays and removes every entry whose tick has come.
     */
    private final ArrayList<SoundCue> queued = new ArrayList<>();
    /**
     * Instances handed to the sound manager; pruned once inactive and stopped by close.
     */
    private final ArrayList<SoundInstance> playing = new ArrayList<>();
    private final ArrayList<Caption> captions = new ArrayList<>();

    /**
     * w and h are the panel size from layout and stay zero until it is called; bursts, anchors and
     * strike fractions all scale by them.
     */
    private int w, h, cardSize, ticks, soundsPlayed;
    private int cuesPlayed, peakActiveSounds;
    /**
     * started makes start run once; wasInZone holds the previous tick's in-zone state, so the zone
     * sound plays only on entry.
     */
    private boolean started, wasInZone;
    private long shotTime;
    /**
     * Set by shot; MISS bursts at shotX/shotY, and draw runs the trail from the muzzle to the shot
     * point.
     */
    private double shotX, shotY, muzzleX, muzzleY;
    private final ArrayList<Impact> impacts = new ArrayList<>();
    private record Strike(int round, double x, double y) { }
    /**
     * Keyed by hole index; the click is stored as a fraction of the panel size so it maps back
     * with the current w and h.
     */
    private final Map<Integer, Strike> pendingStrikes = new HashMap<>();

    GamePresentation(GameDocument d) { this.d = d; }

    void layout(int w, int h, int cardSize) { this.w = w; this.h = h; this.cardSize = cardSize; }

    /**
     * Plays a two-note opening; for whack and shooting it emits a POP for each hole showing state
     * 1 or 2, passing v as both views so no score caption appears.
     */
    void start(GameView v) {
        if (started) return;
        started = true;
        sound("block.note_block.pling", 0.22f, 0.8f, 0);
        sound("block.note_block.pling", 0.22f, 1.2f, 4);
        if (d.type.equals("slots") && v.phase.equals("pull")) sound("block.lever.click", 0.6f, 0.85f, 0);
        if (d.type.equals("memory")) sound("item.book.page_turn", 0.6f, 0.8f, 0);
        if (d.type.equals("whack") || d.type.equals("shooting"))
            for (int i = 0; i < v.visible.length; i++)
                if (v.visible[i] == 1 || v.visible[i] == 2)
                    cue(new GameCues.Cue(GameCues.Kind.POP, i), v, v);
    }

    void update(GameView old, GameView next) {
        for (GameCues.Cue cue : GameCues.between(d.type, old, next)) cue(cue, old, next);
        // Runs after the cues so a hit in this update can still use its click; strikes from other
        // rounds are then discarded.
        pendingStrikes.values().removeIf(strike -> strike.round != next.round);
    }

    private void cue(GameCues.Cue cue, GameView old, GameView v) {
        cuesPlayed++;
        var p = anchor(cue.index(), v);
        double x = p[0], y = p[1];
        // The strike is removed even when its round differs, so a stale click is never reused.
        // Example: a click at (120, 90) on a 400x300 panel is stored as (0.3, 0.3) and restored as
        // 0.3*w, 0.3*h.
        if (d.type.equals("whack") && (cue.kind() == GameCues.Kind.HIT || cue.kind() == GameCues.Kind.TRAP)) {
            Strike strike = pendingStrikes.remove(cue.index());
            if (strike != null && strike.round == v.round) { x = strike.x * w; y = strike.y * h; }
        }
        switch (cue.kind()) {
            case POP -> { if (d.type.equals("whack")) {
                    // Pitch rises per hole: index 4 gives 1.1 + 0.1 = 1.2.
                    sound("block.rooted_dirt.break", 0.22f, 1.1f + cue.index() * 0.025f, 0);
                    particles.burst("block/dirt", x, y + 10, 9, 1.5f, 0.16f, 4, 0xffffff);
                } else {
                    sound("block.piston.extend", 0.16f, 1.5f, 0);
                    particles.burst("particle/generic_2", x, y + 10, 5, 0.7f, -0.01f, 5, 0xad8f65);
                } }
            case HIT -> { sound(d.type.equals("whack") ? "entity.player.attack.knockback" : "entity.arrow.hit_player", 0.5f,
                        d.type.equals("whack") ? 1.2f : 1.45f, 0);
                    particles.burst("particle/critical_hit", x, y, 18, 2.3f, 0.10f, 7, 0xffe5a0);
                    particles.burst("particle/glitter_3", x, y, 8, 1.25f, -0.035f, 5, 0xb9ff80);
                    impacts.add(new Impact(x, y, d.type.equals("whack"), System.nanoTime()));
                    // Shows the score change; caption skips a zero change.
                    caption(v.score - old.score, x, y, 0xb9ff80); }
            case TRAP -> { if (d.type.equals("whack")) impacts.add(new Impact(x, y, true, System.nanoTime()));
                    sound("entity.creeper.hurt", 0.5f, 0.8f, 0);
                    particles.burst("particle/big_smoke_3", x, y, 15, 1.7f, -0.04f, 12, 0x998b85);
                    particles.burst("particle/lava", x, y, 7, 1.5f, 0.12f, 5, 0xff9a62);
                    caption(v.score - old.score, x, y, 0xff8d75); }
            case FLIP -> { sound("item.book.page_turn", 0.4f, 1.05f, 0);
                    particles.burst("particle/generic_0", x, y, 4, 0.7f, 0.04f, 3, 0xe6d4a3); }
            case MATCH -> { sound("block.note_block.chime", 0.4f, 1.4f, 0);
                    particles.burst("particle/glitter_3", x, y, 12, 1.3f, -0.025f, 6, 0x91efff); }
            case MISMATCH -> { sound("block.note_block.bass", 0.35f, 0.7f, 0);
                    // Puffs over every card that is shown (visible >= 0) but not yet matched.
                    for (int i = 0; i < v.visible.length; i++)
                        if (v.visible[i] >= 0 && !v.matched[i]) {
                            var a = anchor(i, v);
                            particles.burst("particle/generic_3", a[0], a[1], 6, 0.8f, -0.04f, 7, 0xad918a);
                        } }
            case DOOR -> { sound("block.wooden_door.open", 0.5f, 0.9f, 0);
                    particles.burst("block/oak_planks", x, y + 15, 10, 1.2f, 0.13f, 4, 0xffffff); }
            case LEVER -> { sound("block.lever.click", 0.7f, 0.8f, 0);
                    sound("block.piston.contract", 0.25f, 1.2f, 3); }
            case REEL -> { sound("block.stone_button.click_on", 0.6f, 0.8f + cue.index() * 0.25f, 0);
                    particles.burst("particle/spark_2", x, y - 22, 10, 1.8f, 0.07f, 5, 0xffd775); }
            case REVEAL -> { sound("item.book.page_turn", 0.55f, 0.9f, 0);
                    particles.burst("particle/generic_0", x, y, 7, 1.0f, 0.05f, 4, 0xf4dfb2);
                    // The chime plays only when the score rose, its pitch climbing 0.006 per
                    // point: score 50 gives 1.4.
                    if (v.score > old.score) { sound("block.note_block.chime", 0.35f, 1.1f + v.score * 0.006f, 3);
                        particles.burst("particle/glitter_3", x, y, 12, 1.4f, -0.02f, 6, 0xffd775); } }
            case TIMING_HIT -> { sound("block.note_block.bell", 0.45f, 1.1f + v.score * 0.006f, 0);
                    particles.burst("particle/spark_2", x, y, 22, 2.4f, 0.04f, 6, 0xb4ff78);
                    caption(v.score - old.score, x, y, 0xb4ff78); }
            case RELOAD -> { sound("item.crossbow.loading_start", 0.55f, 0.85f, 0);
                    // The middle sound lands halfway through the reload, at least one tick later:
                    // reloadTicks 9 gives 4.
                    sound("item.crossbow.loading_middle", 0.45f, 1.0f, Math.max(1, d.arcade.reloadTicks / 2)); }
            case LOADED -> { sound("item.crossbow.loading_end", 0.65f, 1.1f, 0);
                    // Fixed spot centred 74 px above the bottom edge, not the cue anchor.
                    particles.burst("particle/spark_2", w / 2.0, h - 74, 6, 1.0f, 0.08f, 4, 0xe2e6e9); }
            case MISS -> { sound("block.wood.hit", 0.22f, 1.5f, 0);
                    // Uses the last shot position instead of the anchor.
                    particles.burst("block/oak_planks", shotX, shotY, 7, 1.2f, 0.12f, 3, 0xffffff); }
            case VICTORY -> { sound("entity.firework_rocket.twinkle", 0.22f, 1.2f, 5);
                    sound("entity.player.levelup", 0.35f, 1.2f, 0);
                    sound("block.note_block.chime", 0.4f, 1.0f, 0);
                    sound("block.note_block.chime", 0.4f, 1.25f, 4);
                    sound("block.note_block.chime", 0.45f, 1.5f, 8);
                    // Mirrored bursts at 24% and 76% of the width, 35% down.
                    for (int side = 0; side < 2; side++) {
                        particles.burst("particle/glitter_3", w * (side == 0 ? 0.24 : 0.76), h * 0.35,
                                30, 3.6f, 0.07f, 7, 0xffe190);
                        particles.burst("particle/spark_2", w * (side == 0 ? 0.24 : 0.76), h * 0.35,
                                14, 2.7f, 0.10f, 5, 0xa9f5dd);
                    }
                    particles.burst("particle/glitter_3", w * 0.5, h * 0.27,
                            28, 3.0f, 0.065f, 8, 0xc1f9ff, 5); }
            case DEFEAT -> { sound("block.note_block.bass", 0.4f, 0.8f, 0);
                    sound("block.note_block.bass", 0.3f, 0.55f, 5);
                    particles.burst("particle/big_smoke_3", x, y, 12, 1.5f, -0.04f, 10, 0x817c79); }
            case COUNTDOWN -> sound("block.note_block.hat", 0.3f, 1.3f, 0);
        }
    }

    /**
     * Non-negative indices map to a board cell centre; negative ones map to the timing cursor or
     * the panel centre. Shooting targets live in 0..1000 units scaled into the aim rectangle, with
     * size 100 used when targetSizes has no entry; a target centred at 300 in a 500-px-wide area
     * lands 150 px in.
     */
    private double[] anchor(int index, GameView v) {
        if (index >= 0) {
            if (d.type.equals("shooting")) {
                var area = ShootingRenderer.aimRect(0, 0, w, h);
                int size = index < v.targetSizes.length ? v.targetSizes[index] : 100;
                var t = ShootingGeometry.fullTarget(d.arcade.holes, index, size);
                return new double[]{area.x() + (t.x() + t.w() / 2.0) * area.w() / 1000.0,
                        area.y() + (t.y() + t.h() / 2.0) * area.h() / 1000.0};
            }
            if (d.type.equals("highlow")) {
                // panelTop is at least 64, otherwise the smaller of h/2-54 and h-180: h=400 gives
                // 146, so the anchor is (w/2+56, 194).
                int panelTop = Math.max(64, Math.min(h / 2 - 54, h - 180));
                return new double[]{w / 2.0 + 56, panelTop + 48};
            }
            BoardGeometry.Grid g = switch (d.type) {
                case "whack" -> BoardGeometry.whack(d, 0, 0, w, h);
                case "memory" -> BoardGeometry.memory(d, 0, 0, w, h, cardSize);
                case "monty" -> BoardGeometry.monty(d, 0, 0, w, h);
                default -> BoardGeometry.slots(0, 0, w, h);
            };
            // Row-major cell centre: index 5 with 3 columns and size 40 is column 2, row 1, giving
            // (g.x+100, g.y+60).
            return new double[]{g.x() + index % g.columns() * g.size() + g.size() / 2.0,
                    g.y() + index / g.columns() * g.size() + g.size() / 2.0};
        }
        if (d.type.equals("timing"))
            return new double[]{28 + (w - 56) * v.cursor / 1000.0, Math.max(88, Math.min(h / 2 - 12, h - 144)) + 16};
        return new double[]{w / 2.0, h / 2.0};
    }

    /**
     * Records the target, gets the muzzle from WeaponAim.solve and stamps the time that starts the
     * trail.
     */
    void shot(double x, double y) {
        shotX = x; shotY = y;
        var pose = WeaponAim.solve(0, 0, w, h, x, y, 0);
        muzzleX = pose.muzzleX(); muzzleY = pose.muzzleY();
        shotTime = System.nanoTime();
        sound("item.crossbow.shoot", 0.65f, 1.0f, 0);
        particles.burst("particle/generic_3", muzzleX, muzzleY, 6, 0.8f, -0.035f, 5, 0xc0b9a9);
        particles.burst("particle/spark_2", muzzleX, muzzleY, 6, 1.5f, 0.04f, 4, 0xffe2a3);
    }

    void whackClick(int index, int round, double x, double y) {
        // putIfAbsent keeps the first click per hole until a cue consumes it or the round changes.
        pendingStrikes.putIfAbsent(index, new Strike(round, x / w, y / h));
    }

    void tick(GameView v) {
        ticks++;
        // During a slots spin a hat sounds every 6 ticks, its pitch cycling 0.8, 1.0, 1.2.
        if (!v.done && d.type.equals("slots") && v.phase.equals("spin") && ticks % 6 == 0)
            sound("block.note_block.hat", 0.13f, 0.8f + (ticks / 6 % 3) * 0.20f, 0);
        boolean z = d.type.equals("timing") && v.phase.equals("aim") && v.cursor >= v.zoneStart && v.cursor <= v.zoneEnd;
        if (z && !wasInZone) sound("block.note_block.hat", 0.18f, 1.6f, 0);
        wasInZone = z;
        var manager = Minecraft.getInstance().getSoundManager();
        // Finished sounds are pruned before the peak is measured, so it counts only sounds still
        // active.
        playing.removeIf(s -> !manager.isActive(s));
        peakActiveSounds = Math.max(peakActiveSounds, playing.size());
        // Removal goes through the iterator because the list is changed while it is walked.
        for (var it = queued.iterator(); it.hasNext();) { var c = it.next();
            if (c.at() <= ticks) { play(c); it.remove(); } }
    }

    private void caption(int value, double x, double y, int color) {
        if (value == 0) return;
        // At most 12 captions; the oldest is dropped first.
        if (captions.size() >= 12) captions.remove(0);
        // Only positive values need the '+'; negatives already carry their sign.
        captions.add(new Caption((value > 0 ? "+" : "") + value, x, y, color, System.nanoTime()));
    }

    private void sound(String id, float volume, float pitch, int delay) {
        // A sound with the same id and target tick is dropped even if volume or pitch differ, so
        // two hits in one update give one knockback sound.
        if (queued.stream().anyMatch(c -> c.id().equals(id) && c.at() == ticks + delay)) return;
        queued.add(new SoundCue(id, volume, pitch, ticks + delay));
    }

    private void play(SoundCue c) {
        // Ids resolve in the default namespace; an unknown id is skipped without playing or
        // counting.
        var event = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.withDefaultNamespace(c.id()));
        if (event == null) return;
        var sound = SimpleSoundInstance.forUI(event, c.pitch(), c.volume());
        Minecraft.getInstance().getSoundManager().play(sound);
        playing.add(sound);
        soundsPlayed++;
    }

    /**
     * Clips to the panel and lifts effects to depth 360 in panel-local coordinates.
     */
    void draw(GuiGraphicsExtractor g, int x, int y) {
        GameRenderer.scissor(g, x, y, x + w, y + h);
        g.pose().pushMatrix();
        PortGui.translate(g, x, y, 360.0);
        particles.draw(g);
        // Mallet impacts: a brief sweep flash, then the hammer swing.
        long impactNow = System.nanoTime();
        // Impacts live 300 ms; t runs from 0 to 1 over that span.
        impacts.removeIf(imp -> impactNow - imp.birth > 300_000_000L);
        for (var imp : impacts) {
            float t = (impactNow - imp.birth) / 300_000_000f;
            // The sweep flash covers only the first half, its alpha falling from 230 to 0 as it
            // grows from 24 to 42 px.
            if (t < 0.5f)
                GuiParticles.sprite(g, "particle/sweep_3", imp.x, imp.y, 24 + 36 * t,
                        ((int) (230 * (1 - t * 2)) << 24) | 0xfff2b6, 0);
            if (imp.hammer) {
                g.pose().pushMatrix();
                PortGui.translate(g, imp.x, imp.y, 5.0);
                // The mallet swings from -0.8 to 1.0 radians over the impact's life.
                PortGui.mulPose(g, new Quaternionf().rotateZ(-0.8f + t * 1.8f));
                var mallet = d.assets.get(d.type, "mallet");
                // Offsetting by the asset's anchor fraction of the 32-px icon puts its pivot on
                // the impact point.
                GameAssetArt.item(g, d, "mallet", -(int) Math.round(mallet.anchorU * 32),
                        -(int) Math.round(mallet.anchorV * 32), 32);
                g.nextStratum();
                g.pose().popMatrix();
            }
        }
        // flight is the fraction of a 120 ms bolt flight; the trail shows only while it is in [0,
        // 1).
        double flight = (System.nanoTime() - shotTime) / 120_000_000.0;
        if (flight >= 0 && flight < 1)
            for (int i = 0; i < 5; i++) {
                // Each of the five sparks trails by 0.06 of the flight, shrinking by 0.4 and
                // losing 35 alpha per step.
                double t = Math.max(0, flight - i * 0.06);
                GuiParticles.sprite(g, "particle/spark_2", muzzleX + (shotX - muzzleX) * t,
                        muzzleY + (shotY - muzzleY) * t, 3.5f - i * 0.4f, (220 - i * 35) << 24 | 0xfff0b4, 0);
            }
        // Score captions: float upward from the hit point and fade out.
        long now = System.nanoTime();
        captions.removeIf(c -> now - c.birth > 900_000_000L);
        for (var cap : captions) {
            float t = (now - cap.birth) / 900_000_000f;
            // Fully opaque for the first two thirds, then fading: t=0.8 gives alpha 153.
            int alpha = (int) (255 * Math.min(1, (1 - t) * 3));
            GameText.centered(g, Minecraft.getInstance().font, cap.text,
                    (int) cap.x, (int) (cap.y - 18 - t * 22), (alpha << 24) | cap.color);
        }
        g.nextStratum();
        g.pose().popMatrix();
        GameRenderer.endScissor(g);
    }

    /**
     * Counters the owner can read; none of them are reset by close.
     */
    int activeParticles() { return particles.count(); }
    int soundCount() { return soundsPlayed; }
    int peakActiveSounds() { return peakActiveSounds; }
    int cueCount() { return cuesPlayed; }

    /**
     * Stops only sounds still tracked in playing; queued ones are discarded before they play.
     */
    void close() {
        queued.clear();
        playing.forEach(s -> Minecraft.getInstance().getSoundManager().stop(s));
        playing.clear(); particles.clear(); captions.clear(); impacts.clear(); pendingStrikes.clear();
    }
    /**
     * hammer is true only for whack hits and traps; shooting hits get the flash alone.
     */
    private record Impact(double x, double y, boolean hammer, long birth) { }
}
