/*
 * Keeps a single emote bubble at a time, for either the player or the enemy, and drives its text,
 * portrait scaling, participant animation and sound. update reads new emote cues from the battle
 * view and starts each one through show, which stamps the start time and end time and restarts the
 * sound. visible, emoting, portraitScale, present and draw all read the same [started, until)
 * millisecond window. muted and close end the window early by zeroing it.
 */
package net.lorvifen.minigames.client;

import java.util.List;

import net.lorvifen.minigames.engine.MobBattleCue;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

final class MobBattleSocial {
    /**
     * The highest cue sequence already handled; only cues above it are acted on.
     */
    private int sequence;
    private Component line = Component.empty();
    private String id = "";
    private boolean enemy;
    /**
     * Wall-clock milliseconds; zero in both hides the bubble because Util.getMillis() is never
     * below zero.
     */
    private long started, until;
    /**
     * Goes up on every show call and is passed to participants.emote, so repeats of the same emote
     * id carry different values.
     */
    private int motionSequence;
    private SoundInstance sound;

    void update(MobBattleView next, boolean muted) {
        // A cue sequence that goes backwards resets the counter, which stops cues from the new
        // stream being ignored; for example, a count of 40 followed by a view at 3 drops back to
        // 3.
        if (next.cueSequence < sequence) { sequence = next.cueSequence; until = started = 0; MobBattleSounds.stop(sound); sound = null; }
        // When several new emote cues arrive together, each later show overwrites the earlier one.
        // Enemy emotes are dropped while muted.
        for (MobBattleCue cue : next.cues)
            if (cue.sequence() > sequence && cue.kind().startsWith("emote_")) {
                String id = cue.kind().substring("emote_".length());
                if (MobBattleEmotes.IDS.contains(id) && !(cue.enemy() && muted)) show(cue.enemy(), id);
            }
        // Taking the max keeps the counter from moving backwards when a view's cue list is older
        // than what has been handled.
        sequence = Math.max(sequence, next.cueSequence);
    }

    void show(boolean enemy, String id) {
        // Unknown ids leave the current emote running untouched.
        if (!MobBattleEmotes.IDS.contains(id)) return;
        this.enemy = enemy; this.id = id; this.line = MobBattleRenderer.text("battle_emote_" + id + "_line");
        // For "taunt", until is started + 2800 + 500, so the bubble lasts 3300 ms.
        started = Util.getMillis(); until = started + motionDuration(id) + 500L;
        motionSequence++; MobBattleSounds.stop(sound);
        sound = MobBattleEmoteSounds.play(id);
    }

    /**
     * Clears only an enemy emote; the player's own emote keeps playing.
     */
    void muted() {
        if (enemy) { until = started = 0; MobBattleSounds.stop(sound); sound = null; }
    }

    boolean visible() { return Util.getMillis() < until; }
    boolean emoting(boolean enemy) { return visible() && this.enemy == enemy; }
    float portraitScale(boolean enemy) {
        long now = Util.getMillis();
        return now < until && this.enemy == enemy ? scaleEnvelope(id, now - started) : 1;
    }

    /**
     * Holds the portrait at 1.26x for the motion time, then smoothsteps back to 1 over 500 ms; for
     * taunt at age 3050, t is 0.5, smoothstep stays at 0.5, and the scale is 1.13.
     */
    static float scaleEnvelope(String emote, long age) {
        long motion = motionDuration(emote);
        if (age < 0 || age >= motion + 500L) return 1;
        if (age <= motion) return 1.26f;
        float t = (age - motion) / 500f;
        t = t * t * (3 - 2 * t);
        return 1.26f * (1 - t) + t;
    }

    static long motionDuration(String emote) {
        return switch (emote) {
            case "greeting" -> 2600; case "taunt" -> 2800; case "surprised" -> 2400;
            case "well_played" -> 2500; case "hurry" -> 2400; case "farewell" -> 3000;
            // Other ids get 0, so they only have the 500 ms ease-out.
            default -> 0; };
    }

    void present(MobBattleParticipants participants) {
        if (visible()) participants.emote(enemy, id, motionSequence);
    }

    void draw(GuiGraphicsExtractor graphics, MobBattleRenderer.Layout field, MobBattleParticipants participants,
            boolean showEnemyName) {
        if (!visible()) return;
        Font font = Minecraft.getInstance().font;
        boolean showName = !enemy || showEnemyName;
        Component name = showName ? participants.name(enemy) : Component.empty();
        List<FormattedCharSequence> lines = font.split(line, 184);
        int width = Math.max(showName ? font.width(name) : 0, lines.stream().mapToInt(font::width)
                .max().orElse(0)) + 46;
        // The height has a 34 px floor; one text line with a name gives 24 + 11 = 35.
        int height = Math.max(34, (showName ? 24 : 13) + lines.size() * 11);
        var portrait = MobBattleHud.layout(field).portrait(enemy);
        int x = portrait.x() + portrait.w() + 8, y = portrait.y();
        // The bubble sits 8 px to the right of the emoting portrait but is pulled left so it stays
        // 8 px inside the field's right edge.
        x = Math.min(x, field.x() + field.w() - width - 8);
        GameUiSkin.drawClientFlyoutPanel(graphics, x, y, width, height, 0xFF171B22,
                enemy ? 0xFF9B695F : 0xFF5F8F87);
        GameUiSkin.drawClientListCard(graphics, x + 7, y + 7, 24, 24, true, false);
        GameRenderer.item(graphics, MobBattleEmotes.icon(id), x + 11, y + 11, 16);
        if (showName) graphics.text(font, name, x + 38, y + 6, enemy ? 0xFFF0C0B5 : 0xFFBFE6DD,
                false);
        int ty = y + (showName ? 18 : 12);
        for (FormattedCharSequence text : lines) {
            graphics.text(font, text, x + 38, ty, 0xFFE5EAF1, false);
            ty += 11;
        }
    }

    void close() { until = started = 0; MobBattleSounds.stop(sound); sound = null; }
}
