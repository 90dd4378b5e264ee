/*
 * Walks a player through scripted battle lessons, each a fixed list of steps, by filtering their
 * input and forwarding accepted actions to the rules. The constructor picks a lesson and has the
 * rules set up its board. Then input and tick move a step pointer held in a shared view object
 * that the game exposes. After each change, publish copies the current step's id, focus and
 * expected action into that view. Lesson 7 is a free match: whitelisted actions go straight to the
 * rules until the game is done.
 */
package net.lorvifen.minigames.engine;

import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.model.GameDocument;

public final class MobBattleTutorial {
    public static final int LESSONS = 8;
    /**
     * A step's action is the input name it waits for; value is the required socket for place steps
     * and -1 otherwise.
     */
    private record Step(String id, String focus, String action, int value) {}
    private static Step info(String id, String focus) { return new Step(id, focus, "tutorial_confirm", -1); }
    private static Step act(String id, String focus, String action) { return new Step(id, focus, action, -1); }
    /**
     * Focus is derived from the socket, so place("place",4) focuses "socket_4" and accepts only
     * value 4.
     */
    private static Step place(String id, int socket) { return new Step(id, "socket_" + socket, "place", socket); }
    /**
     * The outer index is the lesson number and must stay LESSONS long; the inner index is
     * state.step.
     */
    private static final List<List<Step>> COURSE = List.of(
            List.of(info("own","own"), info("enemy","enemy"), info("hand","hand"), info("score","score"), info("rounds","rounds")),
            List.of(act("inspect","card","tutorial_inspect"), act("select","card","tutorial_select"), place("place",4), info("power","score")),
            List.of(act("select","card","tutorial_select"), place("place",4), act("end_turn","end_turn","end_turn"), act("watch","enemy","wait"), info("returned","hand")),
            List.of(act("select_damage","card","tutorial_select"), place("deploy_damage",4), act("damage_target","target","target"), info("damage_result","enemy"), act("end_turn","end_turn","end_turn"), act("watch","enemy","wait"), act("order","order","order"), act("order_target","target","target"), info("order_result","order"), act("leader","leader","leader"), act("leader_target","target","target"), info("leader_result","leader")),
            List.of(info("adjacency","crew"), act("select","card","tutorial_select"), place("crew_place",5), info("crew_connected","crew"), act("end_turn","end_turn","end_turn"), act("watch","enemy","wait"), act("crew_order","order","order"), act("order_target","target","target"), info("crew_result","crew")),
            List.of(info("opponent_passed","enemy"), act("select","card","tutorial_select"), place("overtake",4), info("enough","score"), act("end_turn","end_turn","end_turn"), act("pass","pass","pass"), info("round_won","rounds"), info("conserve","hand"), act("concede","pass","pass"), info("saved","hand")),
            List.of(info("round_result","rounds"), act("next_round","continue","next_round"), info("cleanup","own"), info("draw","hand"), act("redraw","card","redraw"), act("ready","continue","ready"), act("watch","enemy","wait"), info("prepared","hand")),
            List.of(act("match","free","free")));
    /**
     * opponentDelay counts ticks spent on the opponent's turn before the scripted opponent moves.
     */
    private final GameView game; private final MobBattleRules rules; private final MobTutorialView state = new MobTutorialView(); private int opponentDelay;
    public MobBattleTutorial(GameView game, MobBattleRules rules, int lesson) { if (lesson < 0 || lesson >= LESSONS) throw new IllegalArgumentException("lesson"); this.game = game; this.rules = rules; game.tutorial = state; state.lesson = lesson; if (lesson == 7) rules.tutorialFullMatch(); else rules.tutorialSetup(lesson); publish(); }
    private Step step() { return COURSE.get(state.lesson).get(state.step); }
    /**
     * Once the lesson is complete, instruction reads "complete" and focus and action are cleared.
     * Every publish also zeroes the battle's phase and turn countdowns.
     */
    private void publish() { state.steps = COURSE.get(state.lesson).size(); state.free = state.lesson == 7; state.instruction = state.complete ? "complete" : step().id; state.focus = state.complete ? "" : step().focus; state.action = state.complete ? "" : step().action; var battle = game.battle; game.battle.phaseTicksLeft = 0; battle.turnTicksLeft = 0; }
    /**
     * Finishing the last step marks completion instead of moving past the list. In lesson 5,
     * reaching step 7 ("conserve") makes the rules concede the round.
     */
    private void advance() { opponentDelay = 0; if (state.step + 1 >= COURSE.get(state.lesson).size()) state.complete = true; else state.step++; if (state.lesson == 5 && state.step == 7) rules.tutorialConcede(); publish(); }
    public void input(String action, int value) { if (state.complete) return; Step current = step(); var battle = game.battle;
        if (state.free) { if (Set.of("place","target","order","leader","stratagem","pass","end_turn","redraw","ready","next_round","discard").contains(action)) rules.input(action, value); if (game.done) { state.complete = true; publish(); } return; }
        if (!current.action.equals(action)) return;
        // Confirm only counts when value repeats the current step index, so a stale confirm from
        // an earlier step is ignored.
        if (action.equals("tutorial_confirm")) { if (value == state.step) advance(); return; }
        if (action.equals("tutorial_select") || action.equals("tutorial_inspect")) { if (value == 0 && !battle.hand.isEmpty()) advance(); return; }
        if (action.equals("place") && (value != current.value || battle.hand.isEmpty())) return;
        // An order is only forwarded if an ally with card 2 has a uid equal to value.
        if (action.equals("order") && battle.allies.stream().noneMatch(unit -> unit.card == 2 && unit.uid == value)) return;
        if (action.equals("redraw") && value != 0) return;
        // Progress is detected by comparing the battle's JSON and the phase before and after the
        // rules run. An action the rules reject leaves both unchanged, so the step stays put.
        String before = GameDocument.JSON.toJson(game.battle), phase = game.phase; rules.input(action, value);
        if (!before.equals(GameDocument.JSON.toJson(game.battle)) || !phase.equals(game.phase)) advance(); }
    /**
     * On turn 1 the scripted opponent acts after 20 ticks, or 8 in free play. A "wait" step
     * advances once turn returns to 0 in the battle phase.
     */
    public void tick() { if (state.complete) return; if (game.phase.equals("battle") && game.battle.turn == 1 && ++opponentDelay >= (state.free ? 8 : 20)) { opponentDelay = 0; rules.tutorialOpponent(state.free); } if (state.free && game.done) { state.complete = true; publish(); } else if (!state.free && step().action.equals("wait") && game.battle.turn == 0 && game.phase.equals("battle")) advance(); var battle = game.battle; game.battle.phaseTicksLeft = 0; battle.turnTicksLeft = 0; }
}
