/*
 * Runs the announcement shown when a mob battle finishes. update compares the previous and current
 * GameView: when a result first becomes visible it resets a clock-based timer, and when the result
 * goes away it stops any sounds. tick is called repeatedly and plays timed sound cues as elapsed
 * time passes them. draw renders the banner, title, subtitle and score summary, each animated from
 * the same elapsed time. skip and the DURATION limit both move the sequence into a settled state,
 * where age reports DURATION and the announcement counts as finished. The clock can be injected so
 * the timing can be driven from outside.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.LongSupplier;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Result announcement shown when a mob battle ends: a banner with sound cues,
 * followed by a skippable score breakdown.
 */
final class MobBattleOutcome implements AutoCloseable {
    /**
     * Length of the announcement in milliseconds. Once settled, age always reports this value.
     */
    static final int DURATION = 1_600;

    private final LongSupplier clock;
    private final List<SoundInstance> sounds = new ArrayList<>();
    private Kind kind;
    private long birth;
    /**
     * Starting settled means a result already showing when this object is built is not replayed:
     * age returns DURATION, so announcing is false.
     */
    private boolean settled = true;
    /**
     * Index of the next cue in tones() that has not been played or skipped.
     */
    private int tone;
    /**
     * Counts announcements started and sounds actually played. Both are exposed through accessors.
     */
    private int starts;
    private int soundsPlayed;

    MobBattleOutcome(GameView initial) {
        this(initial, Util::getMillis);
    }

    MobBattleOutcome(GameView initial, LongSupplier clock) {
        this.clock = clock;
        kind = kind(initial);
    }

    static boolean visible(GameView view) {
        // A result is shown only outside tutorials, once the game is done, with battle data
        // present, and with one of three result messages.
        return view.tutorial == null && view.done && view.battle != null
                && Set.of("win", "lose", "battle_draw").contains(view.message);
    }

    private static Kind kind(GameView view) {
        if (!visible(view)) {
            return null;
        }
        if (view.message.equals("battle_draw")) {
            return Kind.DRAW;
        }
        // Spectators always get victory styling unless the battle is a draw.
        return view.spectator || view.message.equals("win") ? Kind.VICTORY : Kind.DEFEAT;
    }

    void update(GameView previous, GameView current) {
        // When the result disappears, any cue sounds still playing are stopped.
        if (!visible(current)) {
            if (kind != null) {
                close();
            }
            kind = null;
            settled = true;
            return;
        }
        // The kind is recomputed on every visible update, but the timer restarts only on the
        // switch from not visible to visible.
        kind = kind(current);
        if (!visible(previous)) {
            close();
            birth = clock.getAsLong();
            settled = false;
            tone = 0;
            starts++;
        }
    }

    long age() {
        // The Math.max clamp keeps age at 0 or above if the clock reads earlier than birth.
        return settled ? DURATION : Math.max(0L, clock.getAsLong() - birth);
    }

    boolean announcing() {
        return kind != null && age() < DURATION;
    }

    boolean ready() {
        return !announcing();
    }

    void skip() {
        settled = true;
        // Moving the index past the last cue stops tick from playing any remaining sounds.
        tone = tones().size();
        close();
    }

    void tick() {
        if (kind == null || settled) {
            return;
        }
        long elapsed = age();
        List<Tone> cue = tones();
        // All cues whose time has passed are handled in one call. A cue more than 220 ms late is
        // skipped silently but still consumed. For example, a cue at 460 ms reached at elapsed 700
        // is 240 ms late and gets no sound.
        while (tone < cue.size() && cue.get(tone).at <= elapsed) {
            Tone next = cue.get(tone++);
            if (elapsed - next.at <= 220L) {
                SoundInstance sound = MobBattleSounds.play("minecraft:" + next.id, next.volume,
                        next.pitch, false, SoundSource.PLAYERS);
                // Only sounds that MobBattleSounds actually returned are kept, so close can stop
                // them and soundCount reflects them.
                if (sound != null) {
                    sounds.add(sound);
                    soundsPlayed++;
                }
            }
        }
        if (elapsed >= DURATION) {
            settled = true;
        }
    }

    /**
     * Each Tone gives its start time in ms after birth, a sound id without its namespace, a volume
     * and a pitch.
     */
    private List<Tone> tones() {
        if (kind == Kind.VICTORY) {
            return List.of(new Tone(0, "block.anvil.land", 0.22F, 1.3F),
                    new Tone(280, "block.note_block.chime", 0.50F, 1.0F),
                    new Tone(460, "block.note_block.chime", 0.40F, 1.25F),
                    new Tone(640, "block.note_block.chime", 0.40F, 1.5F),
                    new Tone(700, "entity.firework_rocket.twinkle", 0.24F, 1.1F));
        }
        if (kind == Kind.DEFEAT) {
            return List.of(new Tone(0, "block.anvil.land", 0.28F, 0.65F),
                    new Tone(240, "block.chain.break", 0.35F, 0.70F),
                    new Tone(480, "block.note_block.bass", 0.50F, 0.60F));
        }
        return List.of(new Tone(0, "block.note_block.bell", 0.35F, 1.0F),
                new Tone(260, "block.note_block.bell", 0.25F, 1.0F));
    }

    Layout layout(MobBattleRenderer.Layout field, MobBattleParticipants participants,
            boolean pvp) {
        // The panel is at most 540 px wide and keeps at least 24 px of margin on each side of the
        // field.
        int width = Math.min(540, field.w() - 48);
        int nameWidth = width / 2 - 28;
        Font font = Minecraft.getInstance().font;
        // The taller of the two wrapped names sets the line count. The right name only counts in
        // pvp.
        int lines = Math.max(font.split(participants.name(false), nameWidth).size(),
                pvp ? font.split(participants.name(true), nameWidth).size() : 0);
        // For example, two name lines give a body of 116 + 22 = 138 px and a total height of 180 +
        // 138 + 42 = 360 px. The panel is centred vertically, but never placed less than 6 px
        // below the field top.
        int bodyHeight = 116 + lines * 11;
        int height = 180 + bodyHeight + 42;
        int y = field.y() + Math.max(6, (field.h() - height) / 2);
        return new Layout(field.x() + (field.w() - width) / 2, y, width, y + 180,
                bodyHeight, y + 180 + bodyHeight + 14);
    }

    void draw(GuiGraphicsExtractor graphics, GameView game, MobBattleRenderer.Layout field,
            MobBattleParticipants participants) {
        if (!visible(game)) {
            return;
        }
        Layout layout = layout(field, participants, game.pvp);
        Font font = Minecraft.getInstance().font;
        long elapsed = age();
        int accent = kind == Kind.VICTORY ? 0xffe4bd62 : kind == Kind.DEFEAT ? 0xffb0b4bc : 0xffd2d7d6;
        graphics.fill(field.x(), field.y(), field.x() + field.w(), field.y() + field.h(), 0xb0080c12);
        // Between 1080 and 1440 ms, the banner centre eases from the middle of the field up to 84
        // px below the panel top.
        double enter = ease((elapsed - 1_080.0) / 360.0);
        double fieldMiddle = field.y() + field.h() / 2.0;
        double panelMiddle = layout.y + 84.0;
        int cy = (int) Math.round(fieldMiddle + (panelMiddle - fieldMiddle) * enter);
        int centerX = layout.x + layout.w / 2;

        sparks(graphics, centerX, cy, elapsed, accent);
        int bannerWidth = Math.min(layout.w - 32, 440);
        // Over the first 420 ms, the clip opens outward from the centre. The clip is allowed up to
        // w-24 while the banner uses w-32, so a fully open clip never cuts the banner edges. The
        // (visibleWidth + 1) / 2 keeps odd widths covered on the right.
        int visibleWidth = (int) (Math.min(layout.w - 24, 440) * ease(elapsed / 420.0));
        if (visibleWidth > 0) {
            GameRenderer.scissor(graphics, centerX - visibleWidth / 2, cy - 90,
                    centerX + (visibleWidth + 1) / 2, cy + 62);
            try {
                banner(graphics, centerX, cy, bannerWidth, accent, elapsed);
            } finally {
                graphics.nextStratum();
                GameRenderer.endScissor(graphics);
            }
        }

        // The title and subtitle appear 180 ms in.
        if (elapsed >= 180L) {
            // Spectators see a neutral match-result title for any result except a draw.
            Component title = MobBattleRenderer.text(game.spectator && kind != Kind.DRAW
                    ? "battle_match_result"
                    : kind == Kind.VICTORY
                    ? "battle_outcome_win" : kind == Kind.DEFEAT ? "battle_outcome_lose"
                    : "battle_outcome_draw");
            // The title is scaled to fit w-112, up to a maximum of 3. For example, with w 540 and
            // a 120 px title, 428 / 120 is about 3.57, so the scale is capped at 3.
            float scale = Math.min(3.0F, (float) (layout.w - 112)
                    / Math.max(1, font.width(title)));
            graphics.pose().pushMatrix();
            PortGui.translate(graphics, centerX, cy - 9);
            PortGui.scale(graphics, scale, scale);
            GameText.centered(graphics, font, title, 0, 0,
                    kind == Kind.VICTORY ? 0xffffe9ae : 0xfff1e7e1);
            graphics.nextStratum();
            graphics.pose().popMatrix();

            boolean othersWon = game.message.equals("lose");
            // A non-pvp loss uses generic opponent-winner text. Otherwise the winner is named,
            // using the right-side participant when the message is lose.
            Component subtitle = kind == Kind.DRAW
                    ? MobBattleRenderer.text("battle_outcome_draw_detail")
                    : othersWon && !game.pvp
                    ? MobBattleRenderer.text("battle_match_opponent_winner")
                    : MobBattleRenderer.text("battle_match_winner",
                            participants.name(othersWon));
            int sy = cy + 70;
            for (FormattedCharSequence line : font.split(subtitle, layout.w - 24)) {
                graphics.text(font, line, centerX - font.width(line) / 2, sy, accent, false);
                sy += 11;
            }
        }

        if (elapsed >= 1_200L) {
            // The summary clip grows downward from 1200 ms over 350 ms, up to 28 px past the body
            // height.
            int panelHeight = (int) ((layout.bodyH + 28) * ease((elapsed - 1_200L) / 350.0));
            if (panelHeight > 0) {
                GameRenderer.scissor(graphics, layout.x, layout.bodyY, layout.x + layout.w,
                        layout.bodyY + panelHeight);
                try {
                    summary(graphics, game, participants, layout, accent);
                } finally {
                    graphics.nextStratum();
                    GameRenderer.endScissor(graphics);
                }
            }
        }

        // The skip hint is shown only while the timed announcement is running.
        if (announcing()) {
            GameText.centered(graphics, font, MobBattleRenderer.text("battle_outcome_skip"),
                    centerX, field.y() + field.h() - 17, 0xffd3d2ce);
        }
    }

    private void summary(GuiGraphicsExtractor graphics, GameView game,
            MobBattleParticipants participants, Layout layout, int accent) {
        Font font = Minecraft.getInstance().font;
        MobBattleView battle = game.battle;
        int centerX = layout.x + layout.w / 2;
        GameUiSkin.drawClientPanel(graphics, layout.x, layout.bodyY, layout.w, layout.bodyH,
                0xff141c24, 0xff6b7176);
        graphics.fill(centerX, layout.bodyY + 14, centerX + 1, layout.bodyY + layout.bodyH - 14,
                0xff414850);
        // Uses the same line count as layout, so both score columns start at the same height.
        int nameLines = Math.max(font.split(participants.name(false), layout.w / 2 - 28).size(),
                game.pvp ? font.split(participants.name(true), layout.w / 2 - 28).size() : 0);
        for (boolean right : new boolean[]{false, true}) {
            // In non-pvp matches the right column has no name, but it still shows its scores.
            Component name = right && !game.pvp ? Component.empty() : participants.name(right);
            // The two columns are centred at one quarter and three quarters of the panel width.
            int tx = layout.x + layout.w * (right ? 3 : 1) / 4;
            int y = layout.bodyY + 12;
            for (FormattedCharSequence line : font.split(name, layout.w / 2 - 28)) {
                graphics.text(font, line, tx - font.width(line) / 2, y, 0xffe5e7e9, false);
                y += 11;
            }
            int wins = right ? battle.enemyWins : battle.wins;
            // The right column is the winner when the message is lose, and the left column
            // otherwise. In a draw neither score is highlighted.
            boolean matchWinner = kind != Kind.DRAW && right == game.message.equals("lose");
            graphics.pose().pushMatrix();
            PortGui.translate(graphics, tx, layout.bodyY + 19 + nameLines * 11);
            PortGui.scale(graphics, 2.6F, 2.6F);
            GameText.centered(graphics, font, "" + wins, 0, 0,
                    matchWinner ? accent : 0xffe1e3e5);
            graphics.nextStratum();
            graphics.pose().popMatrix();
            GameText.centered(graphics, font, MobBattleRenderer.text("battle_outcome_rounds"),
                    tx, layout.bodyY + 49 + nameLines * 11, 0xffafbac4);
            GameText.centered(graphics, font,
                    MobBattleRenderer.text("battle_outcome_power",
                            right ? battle.lastEnemyScore : battle.lastPlayerScore),
                    tx, layout.bodyY + 75 + nameLines * 11, 0xffcbd1d6);
            int markerY = layout.bodyY + 96 + nameLines * 11;
            if (right ? battle.enemyGoodGame : battle.goodGame) {
                GameText.centered(graphics, font, MobBattleRenderer.text("battle_good_game_badge"),
                        tx, markerY, 0xffffd77a);
            }
        }
    }

    private void banner(GuiGraphicsExtractor graphics, int cx, int cy, int width, int accent,
            long elapsed) {
        int half = width / 2;
        int core = kind == Kind.VICTORY ? 0xff182f46
                : kind == Kind.DEFEAT ? 0xff33252c : 0xff29363c;
        for (int y = -31; y <= 57; y++) {
            // Rows from -31 to 23 are full width. Below that, each side tapers inward to form a
            // point. With half 220, row 57 is inset 34 * 220 / 35 = 213 px per side.
            int inset = y < 23 ? 0 : (y - 23) * half / 35;
            graphics.fill(cx - half + inset, cy + y, cx + half - inset, cy + y + 1, accent);
            // The core colour is drawn inside an accent border. The outer rows, the narrowest
            // tapered rows, and the trim on each side stay accent-coloured.
            if (y > -29 && y < 55) {
                int trim = y < 23 ? 3 : Math.max(3, half / 18);
                if (half - inset > trim) {
                    graphics.fill(cx - half + inset + trim, cy + y,
                            cx + half - inset - trim, cy + y + 1, core);
                }
            }
        }
        graphics.fill(cx - half + 3, cy - 28, cx + half - 3, cy - 25, 0xff616166);
    }

    private void sparks(GuiGraphicsExtractor graphics, int cx, int cy, long elapsed,
            int accent) {
        // Sparks show from 180 ms until 420 ms before the end. Draws set count to 0, so they have
        // none.
        if (elapsed < 180L || elapsed > DURATION - 420L) {
            return;
        }
        int count = kind == Kind.VICTORY ? 42 : kind == Kind.DEFEAT ? 16 : 0;
        double travel = (elapsed - 180L) / 1_000.0;
        for (int i = 0; i < count; i++) {
            // Sparks start in seven groups, each 25 ms behind the previous one, and each spark is
            // turned by a fixed angle step from the last so they spread around the centre.
            double local = Math.max(0.0, travel - (i % 7) * 0.025);
            double angle = i * 2.399963;
            int x = cx + (int) (Math.cos(angle) * (28.0 + local * 170.0));
            // Victory sparks start 42 px above the centre and rise at 100 px per second. Defeat
            // sparks start 34 px below the centre and fall with a quadratic drop.
            int y = cy + (kind == Kind.VICTORY ? -42 : 34)
                    + (int) (Math.sin(angle) * local * 45.0
                    + (kind == Kind.VICTORY ? -local * 100.0 : local * local * 110.0));
            if (kind == Kind.VICTORY) {
                graphics.fill(x, y, x + 2, y + 3, i % 3 == 0 ? 0xffffebc2 : accent);
                if (i % 4 == 0) {
                    graphics.fill(x, y + 4, x + 1, y + 9, 0xff93602f);
                }
            } else {
                graphics.fill(x, y, x + 3, y + 2, 0xff847d7e);
            }
        }
    }

    private static double ease(double value) {
        value = Math.max(0.0, Math.min(1.0, value));
        // A cubic ease-out clamped to 0..1. For example, an input of 0.5 gives 1 - 0.125 = 0.875.
        return 1.0 - Math.pow(1.0 - value, 3.0);
    }

    int starts() {
        return starts;
    }

    int soundCount() {
        return soundsPlayed;
    }

    @Override
    public void close() {
        // Stops every cue sound tracked so far. This runs on skip and whenever a result starts or
        // ends.
        sounds.forEach(MobBattleSounds::stop);
        sounds.clear();
    }

    private enum Kind { VICTORY, DEFEAT, DRAW }

    private record Tone(int at, String id, float volume, float pitch) { }

    record Layout(int x, int y, int w, int bodyY, int bodyH, int footerY) { }
}
