/*
 * Runs a scripted mob battle walkthrough. The constructor builds a fixed board: three copies of
 * the player faction's first unit card in hand and one enemy unit in slot 4. After that, an
 * integer step from 0 to 8 drives everything. Each button callback and click branch acts only when
 * step equals its own stage, then advances step and calls sync, which shows just that stage's
 * control. drawBody reads step to choose the instruction text and outline, and the tick handler
 * delivers the opponent's delayed emote.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleActions;
import net.lorvifen.minigames.engine.MobBattleRules;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobBattleEmotes;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.runtime.MobDeckSupport;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
final class MobBattleTutorialScreen extends ScaledGameScreen {
    /**
     * The tutorial edits the fields of this GameView directly; no moves go through the rules.
     */
    private final class_437 parent; private final GameDocument document; private final GameView game = new GameView(); private final MobBattleParticipants participants = new MobBattleParticipants(); private final MobBattleSocial social = new MobBattleSocial();
    private MobBattleRenderer.Layout field; private class_4185 next; private class_4185 finish; private class_4185 endTurn; private class_4185 mute; private class_4185 goodGame; private MobBattleControls.HoldPassButton pass;
    /**
     * step is the current stage (0 to 8); selected is the hand index picked in stage 1, or -1 for
     * none. enemyEmoteAt is the clock deadline for the opponent's emote, with 0 meaning nothing is
     * pending.
     */
    private int step, selected = -1; private boolean enemyEmoteQueued; private long enemyEmoteAt;

    MobBattleTutorialScreen(class_437 parent, GameDocument source) {
        super(MobBattleRenderer.text("battle_tutorial_title")); this.parent = parent; document = source.copy();
        // Rules get a fixed seed of 42. The lines after overwrite phase, factions, turn flags and
        // piles so the board always matches the script.
        new MobBattleRules(game, new Random(42), document.mobBattle, MobDeckSupport.environment());
        MobBattleView battle = game.battle; game.phase = "battle"; game.message = "battle_play"; game.pvp = true;
        battle.faction = MobFactions.PLAYABLE.get(0); battle.opponentFaction = MobFactions.PLAYABLE.get(1); battle.enemyLeaderChoice = 0; battle.leaderChoice = 0;
        battle.turn = 0; battle.turnTicksLeft = 1200; battle.allies.clear(); battle.enemies.clear(); battle.graveyard.clear(); battle.enemyGraveyard.clear();
        battle.pending = null; battle.actionTaken = battle.cardPlayed = battle.enemyPassed = battle.passed = false;
        // Takes the id of the first unit card in the roster; orElseThrow makes construction fail
        // if the faction has no unit card.
        int own = battle.catalog().roster(battle.faction).stream().filter(MobCards.Card::unit).mapToInt(MobCards.Card::id).findFirst().orElseThrow();
        int enemy = battle.catalog().roster(battle.opponentFaction).stream().filter(MobCards.Card::unit).mapToInt(MobCards.Card::id).findFirst().orElseThrow();
        // A mutable list, because stage 2 removes the played card from index 0.
        battle.hand = new ArrayList<>(List.of(own, own, own));
        MobBattleView.Unit rival = MobBattleActions.create(battle, enemy, 0, false, 0); rival.slot = 4; battle.enemies.add(rival);
    }

    @Override protected void build() {
        PlayerScreenTopbar.add(this);
        // The board is inset 12 on each side, starts 48 from the top and leaves 12 below.
        field = new MobBattleRenderer.Layout(12, 48, logicalWidth - 24, logicalHeight - 60);
        MobBattleControls.Box end = MobBattleControls.endTurn(field); MobBattleControls.Box passing = MobBattleControls.pass(field);
        // Every callback checks step first, so pressing a control outside its stage changes
        // nothing.
        endTurn = button(end.x(), end.y(), end.w(), "battle_end_turn", () -> { if (step == 3) { game.battle.cardPlayed = false; step = 4; sync(); } });
        pass = method_37063(new MobBattleControls.HoldPassButton(passing, () -> { if (step == 4) { game.battle.passed = true; step = 5; sync(); } }));
        mute = method_37063(new MobBattleControls.ItemButton(new MobBattleControls.Box(field.x() + 50, field.rowY(0) + 8, 20, 20), "battle_emotes_mute", "minecraft:goat_horn", () -> {
            // Resetting enemyEmoteAt to 0 cancels a taunt that has not fired yet, because the tick
            // check needs it above 0. The game is then ended as a win with two wins recorded.
            if (step == 6) { social.muted(); participants.clearEmote(true); enemyEmoteAt = 0L; step = 7; game.done = true; game.phase = "finished"; game.message = "win"; game.battle.wins = 2; sync(); }
        }));
        // At least 104 wide, or the label width plus 24 padding if that is larger.
        goodGame = button(passing.x(), passing.y(), Math.max(104, field_22793.method_27525(text("battle_good_game")) + 24), "battle_good_game", () -> {
            if (step == 7) { game.battle.goodGame = true; step = 8; sync(); }
        });
        int actionWidth = Math.max(92, field_22793.method_27525(text("battle_tutorial_next")) + 24);
        // next and finish share the top-right spot; sync shows next only at stage 0 and finish
        // only at stage 8.
        next = button(logicalWidth - 24 - actionWidth, 16, actionWidth, "battle_tutorial_next", () -> { if (step == 0) { step = 1; sync(); } });
        int finishWidth = Math.max(92, field_22793.method_27525(text("battle_tutorial_finish")) + 24);
        finish = button(logicalWidth - 24 - finishWidth, 16, finishWidth, "battle_tutorial_finish", this::method_25419);
        hover.addRegion(mute.method_46426(), mute.method_46427(), mute.method_25368(), mute.method_25364(), () -> text("battle_emotes_mute").getString(), () -> text("battle_emotes_mute_help").getString());
        sync();
    }

    private void sync() {
        // Each control's first flag is true only at its own stage; the loop below sets the other
        // flag on all six.
        next.field_22764 = step == 0; finish.field_22764 = step == 8; endTurn.field_22764 = step == 3; pass.field_22764 = step == 4; mute.field_22764 = step == 6; goodGame.field_22764 = step == 7;
        for (var button : List.of(next, finish, endTurn, pass, mute, goodGame)) button.field_22763 = true;
        // The opponent answers the player's emote after a short delay.
        if (step == 6 && !enemyEmoteQueued) { enemyEmoteQueued = true; enemyEmoteAt = class_156.method_658() + 1_200L; }
    }

    @Override protected void drawBody(class_332 g, int mx, int my, float delta) {
        social.present(participants); participants.emotionScale(false, social.portraitScale(false)); participants.emotionScale(true, social.portraitScale(true));
        MobBattleRenderer.render(g, document, game, field, mx, my, selected, 0, -1, null, participants);
        // The panel is at most 590 wide and centred; with logicalWidth 640, w is 460 and x is 90.
        highlight(g); int w = Math.min(590, logicalWidth - 180), x = (logicalWidth - w) / 2, y = 54;
        GameUiSkin.drawClientPanel(g, x, y, w, 68, 0xF2162028, 0xFF617080);
        class_2561 title = text("battle_tutorial_step_" + step + "_title"), body = text("battle_tutorial_step_" + step + "_body");
        g.method_51439(field_22793, title, x + 14, y + 10, 0xFFE5D3AA, false);
        int ty = y + 27; for (class_5481 line : field_22793.method_1728(body, w - 28)) { g.method_51430(field_22793, line, x + 14, ty, 0xFFD4DEE6, false); ty += 11; }
        // Shows step+1 of 9, so stages 0 to 8 display as 1 to 9.
        class_2561 progress = MobBattleRenderer.text("battle_tutorial_progress", step + 1, 9);
        g.method_51439(field_22793, progress, x + w - 14 - field_22793.method_27525(progress), y + 10, 0xFF8FA0AD, false);
    }

    private void highlight(class_332 g) {
        int color = 0xFFFFD77A;
        // Outlines are drawn 2 outside their target: the first hand card here, all nine sockets of
        // row 2 in stage 2, and the portrait hit box (42 by 44) padded to 46 by 48 in stage 5.
        if (step == 1) { int x = field.handCardX(game.battle.hand.size(), 0); g.method_49601(x - 2, field.handY() - 2, 52, 74, color); }
        else if (step == 2) for (int slot = 0; slot < 9; slot++) g.method_49601(field.unitX(9, slot), field.rowY(2) + 1, field.cardWidth(), field.cardHeight(), color);
        else if (step == 3) g.method_49601(endTurn.method_46426() - 2, endTurn.method_46427() - 2, endTurn.method_25368() + 4, endTurn.method_25364() + 4, color);
        else if (step == 4) g.method_49601(pass.method_46426() - 2, pass.method_46427() - 2, pass.method_25368() + 4, pass.method_25364() + 4, color);
        else if (step == 5) g.method_49601(field.x() + 10, field.rowY(2) + 6, 46, 48, color);
        else if (step == 6) g.method_49601(mute.method_46426() - 2, mute.method_46427() - 2, mute.method_25368() + 4, mute.method_25364() + 4, color);
        else if (step == 7) g.method_49601(goodGame.method_46426() - 2, goodGame.method_46427() - 2, goodGame.method_25368() + 4, goodGame.method_25364() + 4, color);
    }

    @Override protected boolean clickLogical(double x, double y, int button) {
        if (super.clickLogical(x, y, button)) return true;
        // Stage 5 reacts only to a right click on the portrait box; later branches accept only the
        // left button.
        if (step == 5 && button == 1 && MobBattleRenderer.hit(x, y, field.x() + 12, field.rowY(2) + 8, 42, 44)) { openEmotes(); return true; }
        if (button != 0) return false;
        // Only a hit on the first hand card (index 0) counts.
        if (step == 1 && field.handHit(x, y, game.battle.hand.size()) == 0) { selected = 0; step = 2; sync(); return true; }
        if (step == 2 && selected == 0) {
            int socket = field.socketAt(x, y, false);
            // socketAt returns -1 outside the board. A socket index encodes row and slot, for
            // example 13 gives row 1, slot 4.
            if (socket >= 0) { int card = game.battle.hand.remove(0); MobBattleView.Unit unit = MobBattleActions.create(game.battle, card, socket / 9, false, 0); unit.slot = socket % 9; game.battle.allies.add(unit); game.battle.cardPlayed = true; selected = -1; step = 3; sync(); return true; }
        }
        return false;
    }

    /**
     * The hold-pass button sees the drag first; if it consumes it, the default drag handling is
     * skipped.
     */
    @Override protected boolean dragLogical(double x, double y, int button, double dx, double dy) { if (pass.cancelOutside(x, y, button)) return true; return super.dragLogical(x, y, button, dx, dy); }

    private void openEmotes() {
        ArrayList<EditorChoiceMenu.Option> options = new ArrayList<>();
        for (int i = 0; i < MobBattleEmotes.IDS.size(); i++) options.add(new EditorChoiceMenu.Option(String.valueOf(i), text("battle_emote_" + MobBattleEmotes.IDS.get(i)).getString(), MobBattleEmotes.icon(i)));
        // Each option's value is its emote index as a string, parsed back here to look up the
        // emote id before moving to stage 6.
        EditorChoiceMenu.openAt(this, field_22793, field.x() + 12, field.rowY(2) + 8, 42, options, "", logicalWidth, logicalHeight, scale, value -> { social.show(false, MobBattleEmotes.id(Integer.parseInt(value))); step = 6; sync(); });
    }

    @Override public void method_25393() {
        super.method_25393(); pass.tick();
        // Zeroing enemyEmoteAt before showing the taunt makes it fire once.
        if (enemyEmoteQueued && enemyEmoteAt > 0L && class_156.method_658() >= enemyEmoteAt) { enemyEmoteAt = 0L; social.show(true, "taunt"); }
    }

    @Override protected void drawOverlay(class_332 g, int mx, int my, float delta) { social.draw(g, field, participants, false); }
    /**
     * Releases the social and participant helpers, then reopens the screen this one was opened
     * from.
     */
    @Override public void method_25419() { social.close(); participants.close(); field_22787.method_1507(parent); }
    int step() { return step; }
}
