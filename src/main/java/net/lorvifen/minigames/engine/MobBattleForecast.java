/*
 * Runs what-if simulations of a battle for the AI. `copy` builds a forecast-flagged view whose
 * unit lists, sets and authored enemy zones are fresh containers, so a trial does not change the
 * live view. `play` applies one enemy move on such a copy and settles the follow-up choices,
 * targets and orders. `passMargin`, `nextTurn` and `value` advance or score a copy from the side
 * flagged `true`.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

final class MobBattleForecast {
    /**
     * Result of a simulated move: the changed copy plus the hand and deck lists it drew from, so
     * further plies continue from them.
     */
    record Position(MobBattleView board, List<Integer> hand, List<Integer> deck) {}

    /**
     * Scalars are assigned directly, while sets, maps, unit lists and authored zones get new
     * containers; the copy then has its placements normalized and its choices sanitized before
     * use.
     */
    static MobBattleView copy(MobBattleView from) {
        var v = new MobBattleView();
        v.forecast = true;
        v.retainDefinitions(from);
        v.round = from.round;
        v.turnSerial = from.turnSerial;
        v.faction = from.faction;
        v.opponentFaction = from.opponentFaction;
        v.passed = from.passed;
        v.enemyPassed = from.enemyPassed;
        v.wins = from.wins;
        v.enemyWins = from.enemyWins;
        v.leaderChoice = from.leaderChoice;
        v.enemyLeaderChoice = from.enemyLeaderChoice;
        v.leaderSpent = from.leaderSpent;
        v.enemyLeaderSpent = from.enemyLeaderSpent;
        v.leaderUsed = from.leaderUsed;
        v.enemyLeaderUsed = from.enemyLeaderUsed;
        v.enemyStratagem = from.enemyStratagem;
        v.stratagem = from.stratagem;
        v.stratagemChoice = from.stratagemChoice;
        v.enemyStratagemChoice = from.enemyStratagemChoice;
        v.schools = new TreeSet<>(from.schools);
        v.enemySchools = new TreeSet<>(from.enemySchools);
        v.weatherDamage = from.weatherDamage;
        v.enemyWeatherDamage = from.enemyWeatherDamage;
        v.husks = new TreeSet<>(from.husks);
        v.enemyHusks = new TreeSet<>(from.enemyHusks);
        v.supplies = from.supplies;
        v.enemySupplies = from.enemySupplies;
        v.echoedCards = new HashSet<>(from.echoedCards);
        v.enemyEchoedCards = new HashSet<>(from.enemyEchoedCards);
        // Each `Lists` pair names a source list and the copy's target list, so one loop copies all
        // four unit lists card by card.
        for (var pair : List.of(new Lists(from.allies, v.allies), new Lists(from.enemies, v.enemies),
                new Lists(from.graveyard, v.graveyard), new Lists(from.enemyGraveyard, v.enemyGraveyard)))
            for (var u : pair.from) pair.to.add(MobCardZones.copy(u));
        v.authoredMatches = new HashMap<>(from.authoredMatches);
        from.authoredTurns.forEach((k, n) -> v.authoredTurns.put(k, n.clone()));
        v.enemyHand = from.enemyHand;
        v.deckLeft = from.deckLeft;
        v.enemyDeckLeft = from.enemyDeckLeft;
        v.startingEnemyDeck = new ArrayList<>(from.startingEnemyDeck);
        v.enemySpent = from.enemySpent;
        v.enemyRoundSpent = from.enemyRoundSpent;
        // The authored enemy hand and deck are copied only when present, and `zones.copyInto` maps
        // their card entries into the copy's zones.
        if (from.authoredEnemyHand != null) {
            v.authoredEnemyHand = new ArrayList<>(from.authoredEnemyHand);
            from.zones.copyInto(from.authoredEnemyHand, v, v.authoredEnemyHand);
        }
        if (from.authoredEnemyDeck != null) {
            v.authoredEnemyDeck = new ArrayList<>(from.authoredEnemyDeck);
            from.zones.copyInto(from.authoredEnemyDeck, v, v.authoredEnemyDeck);
        }
        // Row effects are copied field by field so that weather or row changes in a trial stay on
        // the copy.
        v.rowEffects = from.rowEffects.stream().map(MobRowEffects.Field::copy).collect(Collectors.toCollection(ArrayList::new));
        MobBattlePlacement.normalize(v.allies);
        MobBattlePlacement.normalize(v.enemies);
        MobCardChoices.sanitizeForecast(v);
        return v;
    }
    /**
     * Pairs a source unit list with its destination for the copy loop.
     */
    private record Lists(List<MobBattleView.Unit> from, List<MobBattleView.Unit> to) {}

    /**
     * Simulates the enemy playing `move` from the given hand and deck, or returns null when
     * `MobBattleActions.play` rejects it.
     */
    static Position play(MobBattleView from, List<Integer> hand, List<Integer> deck, MobBattleAi.Choice move) {
        var v = copy(from);
        // The zones are cleared and rebuilt from the caller's hand and deck, so the trial sees
        // exactly the cards it was given rather than the live authored zones.
        v.zones.clear();
        var remaining = new ArrayList<>(hand);
        var reserves = new ArrayList<>(deck);
        from.zones.copyInto(hand, v, remaining);
        from.zones.copyInto(deck, v, reserves);
        v.authoredEnemyHand = remaining;
        v.authoredEnemyDeck = reserves;
        if (!MobBattleActions.play(v, remaining, reserves, true, move.index(), move.row(), move.slot())) return null;
        // Enemy-side choices are resolved with the preferred option. The limit of 16 rounds stops
        // a choice that keeps reopening from looping forever.
        for (int n = 0; n < 16 && v.choice != null && v.choice.enemy; n++)
            MobCardChoices.resolve(v, true, MobCardChoices.preferred(v));
        // A target left pending by the play goes to the AI's own target pick; a negative pick
        // leaves it unresolved.
        if (v.pending != null) {
            int target = MobBattleAi.target(v, v.pending, null, false);
            if (target >= 0) MobBattleActions.resolveTarget(v, target);
        }
        // The AI may also issue one order after the play, and any target that order opens is
        // resolved the same way.
        var order = MobBattleAi.order(v);
        if (order >= 0 && MobBattleActions.order(v, true, order) && v.pending != null) {
            int target = MobBattleAi.target(v, v.pending, null, false);
            if (target >= 0) MobBattleActions.resolveTarget(v, target);
        }
        return new Position(v, remaining, reserves);
    }
    /**
     * Ends the `true` side's turn on a copy and returns that side's total minus the other side's,
     * so a positive value means passing leaves the `true` side ahead.
     */
    static int passMargin(MobBattleView from) {
        var v = copy(from);
        MobBattleEffects.endTurn(v, true);
        return v.total(true) - v.total(false);
    }

    /**
     * Ends both sides' turns in order; `turnSerial` advances by two, one step for each side.
     */
    static void nextTurn(MobBattleView v) {
        MobBattleEffects.endTurn(v, true);
        MobBattleEffects.endTurn(v, false);
        v.turnSerial += 2;
        v.actionTaken = false;
        v.cardPlayed = false;
    }
    /**
     * Estimates the per-turn gain a unit keeps producing. Locked, token and poisoned units score
     * zero; otherwise the base comes from the card effect and fixed bonuses are added for each
     * mechanic.
     */
    static double engine(MobBattleView v, MobBattleView.Unit u) {
        if (u.locked || u.token || u.poison > 0) return 0;
        var c = v.card(u);
        double base = switch (c.effect()) {
            case "engine" -> c.amount();
            case "barricade" -> u.armor > 0 ? c.amount() : 0;
            case "thrive", "harmony" -> c.amount() * .65;
            default -> 0;
        };
        var m = c.mechanics();
        // Cooldown value is order amount divided by the cooldown (at least 1), times .55. For
        // example, an order amount of 6 with cooldown 2 gives 1.65.
        return base + (m.has("symbiosis") ? .65 : 0) + (m.has("nurture") ? .35 : 0)
                + (m.has("crew") && MobBattleSynergies.crew(v, u) ? .7 : 0)
                + (m.has("cooldown") ? (double) c.orderAmount() / Math.max(1, m.amount("cooldown")) * .55 : 0)
                + (m.has("caravan") ? .4 : 0) + (m.has("riftwatch") ? .5 : 0) + (m.has("spellcraft") ? .7 : 0)
                + (m.has("attunement") ? .5 : 0) + (m.has("weatherwise") ? .7 : 0) + (m.has("rime") ? .8 : 0)
                + (m.has("bloodcraft") ? .7 : 0);
    }
    /**
     * Scores the position for the `true` side. It sums the board total gap, the supply gap and the
     * forecast row effects, then adds each `true`-side unit's extras and subtracts each other-side
     * unit's.
     */
    static double value(MobBattleView v, int horizon) {
        double score = v.total(true) - v.total(false) + (v.enemySupplies - v.supplies) * .55
                + MobRowEffects.forecast(v, horizon) * .7;
        for (boolean enemy : new boolean[] { true, false })
            for (var u : enemy ? v.enemies : v.allies) {
                double extra = engine(v, u) * horizon;
                // Ready orders count at most 4 × .55 = 2.2, so a large order amount cannot
                // dominate the score.
                if (!u.locked && !u.token && u.orders > 0) extra += Math.min(4, v.card(u).orderAmount()) * .55;
                if (u.poison > 0) extra -= Math.max(0, u.power) * .4;
                if (u.defender) extra += 1.2;
                if (u.marked) extra -= .6;
                if (u.bounty) extra -= .5;
                // Remnant adds up to 2, based on the size of the graveyard belonging to the unit's
                // own side.
                if (v.card(u).mechanics().has("remnant") && !u.locked && !u.token)
                    extra += Math.min(2, (v.enemies.contains(u) ? v.enemyGraveyard : v.graveyard).size());
                // Vitality and bleeding are capped at the horizon. With horizon 3, vitality 5 and
                // bleeding 2 this adds 3 − 1.5 = 1.5.
                extra += Math.min(horizon, u.vitality) - Math.min(horizon, u.bleeding) * .75;
                score += (enemy ? 1 : -1) * extra;
            }
        return score;
    }

    private MobBattleForecast() {}
}
