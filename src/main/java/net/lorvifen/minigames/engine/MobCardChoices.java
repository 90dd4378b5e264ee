/*
 * Drives the single open card prompt in v.choice and the queue behind it. offer installs or queues
 * a choice, input maps player actions onto resolve, and resolve applies the chosen option by kind:
 * a tribute is accepted and its request resumed, a target resolves the pending effect, and any
 * other kind creates the chosen card and plays it or sends it to hand. After each resolution the
 * next queued choice becomes current and queued authored effects advance, and choices in a
 * forecast copy or for a non-multiplayer enemy are answered at once with preferred. mask replaces
 * hidden units and their cues before a view is shown.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Card-choice prompts and their automatic resolution. */
public final class MobCardChoices {
    /**
     * A "choose" value is used as the option index; a "target" value is a uid, turned into its
     * index in uids, and an unknown uid is refused.
     */
    public static boolean input(MobBattleView v, boolean enemy, String action, int value) {
        if (v.choice == null) return false;
        if (action.equals("choose")) return resolve(v, enemy, value);
        if (action.equals("target") && v.choice.kind.equals("target")) {
            int index = v.choice.uids.indexOf(value);
            return index >= 0 && resolve(v, enemy, index);
        }
        return false;
    }
    public static void offer(MobBattleView v, MobBattleView.Choice c) {
        if (v.choice == null) v.choice = c;
        else if (v.choiceQueue.size() < 16) v.choiceQueue.add(c);
        if (v.choice != null && (v.forecast || (v.choice.enemy && !v.multiplayer))) resolve(v, v.choice.enemy, preferred(v));
    }
    /**
     * A tribute is always accepted (index 0); otherwise the card with the highest provision wins
     * and the first one wins ties. Example: provisions 5, 9, 9 give index 1.
     */
    public static int preferred(MobBattleView v) {
        if (v.choice == null) return -1;
        if (v.choice.kind.equals("tribute")) return 0;
        int best = 0;
        for (int i = 1; i < v.choice.cards.size(); i++)
            if (v.card(v.choice.cards.get(i)).provision() > v.card(v.choice.cards.get(best)).provision()) best = i;
        return best;
    }
    public static boolean resolve(MobBattleView v, boolean enemy, int index) {
        var c = v.choice;
        // Refuses choices for the other side and indexes outside the options; a tribute always has
        // two, where any index except 0 declines it.
        if (c == null || c.enemy != enemy || index < 0 || index >= (c.kind.equals("tribute") ? 2 : c.cards.size())) return false;
        // Cleared first so effects run below can install a new choice directly.
        v.choice = null;
        boolean resolved = true;
        if (c.kind.equals("tribute")) {
            if (index == 0) {
                c.request.accepted = true;
                MobAuthoredEffects.resume(v, c.request);
            }
        } else if (c.kind.equals("target")) {
            // Only counts as resolved while this choice's request is still the view's pending
            // effect.
            resolved = v.pending == c.request && MobBattleActions.resolveTarget(v, c.uids.get(index));
            // Either way, a request that is still pending is prompted for its next target.
            if (v.pending == c.request) MobAuthoredEffects.offerTargets(v, c.request);
        }
        else {
            int id = c.cards.get(index);
            var u = MobBattleActions.create(v, id, c.row, false, v.card(id).power());
            u.generated = true;
            var temp = new ArrayList<Integer>();
            // Placed in a temporary zone so play can take it from a list the way it takes a card
            // from hand.
            v.zones.add(v, temp, u);
            var destination = MobBattlePlacement.board(v, id, enemy);
            // Falls back to the other row when the chosen one already holds nine cards. Example:
            // c.row 0 holding nine cards sends the card to row 1.
            int row = MobBattleEffects.rowSize(destination, c.row) < 9 ? c.row : 1 - c.row;
            int slot = MobBattlePlacement.nearest(destination, row, c.slot);
            if (slot < 0 || !MobBattleActions.play(v, temp, MobAdvancedOperations.deck(v, enemy) == null ? new ArrayList<>() : MobAdvancedOperations.deck(v, enemy), enemy, 0, row, slot)) {
                var hand = MobAdvancedOperations.hand(v, enemy);
                // The card goes to hand only if that hand exists, holds fewer than 10 cards and
                // the temporary list still has the card.
                if (hand != null && hand.size() < 10 && !temp.isEmpty()) v.zones.move(v, temp, 0, hand);
            }
        }
        if (v.choice == null && !v.choiceQueue.isEmpty()) v.choice = v.choiceQueue.remove(0);
        MobAuthoredEffects.next(v);
        // Recurses, so chains of automatic choices are answered until a choice needs a player or
        // none is left.
        if (v.choice != null && (v.forecast || (v.choice.enemy && !v.multiplayer))) resolve(v, v.choice.enemy, preferred(v));
        return resolved;
    }
    /** Masks hidden enemy units and their cues; spectators get both sides masked and no open choice. */
    public static void sanitize(MobBattleView view) { sanitize(view, false); }
    public static void sanitize(MobBattleView view, boolean spectator) {
        mask(view, spectator ? Stream.concat(view.enemies.stream(), view.allies.stream()).toList() : view.enemies);
        if (view.choice != null && (view.choice.enemy || spectator)) view.choice = null;
    }
    /**
     * Masks the player's own hidden units, for use on a forecast copy.
     */
    static void sanitizeForecast(MobBattleView view) { mask(view, view.allies); }
    /**
     * Each hidden unit becomes card 1067 with power 1 and its counters and infusions cleared, and
     * each cue carrying its uid is replaced by one naming 1067 with amount 0 and no source.
     */
    private static void mask(MobBattleView view, List<MobBattleView.Unit> cards) {
        var hidden = new HashSet<Integer>();
        for (var u : cards) if (u.hidden) {
            hidden.add(u.uid);
            u.card = 1067;
            u.basePower = 0;
            u.power = 1;
            u.timer = 0;
            u.counter = 0;
            u.armor = 0;
            u.orders = 0;
            u.infusions.clear();
            u.infusedTags.clear();
            u.infusedKeywords.clear();
        }
        view.cues = view.cues.stream().map(c -> hidden.contains(c.uid()) ? new MobBattleCue(c.sequence(), c.kind(), 1067, c.uid(), c.enemy(), c.row(), c.slot(), c.count(), 0, -1, 1067, c.sourceEnemy(), false) : c).collect(Collectors.toCollection(ArrayList::new));
    }
    private MobCardChoices() {}
}
