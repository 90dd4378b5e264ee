/*
 * Keeps a Unit instance for each entry of id-list zones such as hands and decks, so the list of
 * card ids and the list of instances change together. Zones are keyed by list identity, so two
 * equal id lists still count as separate zones. state creates fresh instances for a zone it has
 * not seen yet and throws if a tracked zone's ids were changed without going through this class;
 * take, add, move, redraw and shuffle change both lists in step so that check keeps passing.
 */
package net.lorvifen.minigames.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.lorvifen.minigames.model.GameDocument;

/** Per-instance state for card zones that are kept as lists of card ids. */
public final class MobCardZones {
    /** Instance states for each zone, keyed by the identity of its id list. */
    private final IdentityHashMap<List<Integer>, List<MobBattleView.Unit>> states = new IdentityHashMap<>();
    /**
     * The lists match when they have the same length and the same card id at each position. A
     * mismatch throws unless no instances are tracked, in which case one instance per id is
     * created with printed power in row 0.
     */
    public List<MobBattleView.Unit> state(MobBattleView v, List<Integer> zone) {
        var list = states.computeIfAbsent(zone, k -> new ArrayList<>());
        if (list.size() != zone.size() || !IntStream.range(0, zone.size()).allMatch(i -> list.get(i).card == zone.get(i))) {
            if (!list.isEmpty()) throw new IllegalStateException("Card zone changed without transferring instance state");
            for (int id : zone) list.add(MobBattleActions.create(v, id, 0, false, v.card(id).power()));
        }
        return list;
    }
    public MobBattleView.Unit take(MobBattleView v, List<Integer> zone, int index) {
        var list = state(v, zone);
        var card = list.remove(index);
        zone.remove(index);
        return card;
    }
    public void add(MobBattleView v, List<Integer> zone, MobBattleView.Unit card) { add(v, zone, zone.size(), card); }
    public void add(MobBattleView v, List<Integer> zone, int index, MobBattleView.Unit card) {
        var list = state(v, zone);
        zone.add(index, card.card);
        list.add(index, card);
    }
    public void move(MobBattleView v, List<Integer> from, int index, List<Integer> to) { add(v, to, take(v, from, index)); }
    /**
     * The hand slot at index receives the deck's top card (index 0), and the old card is appended
     * to returned; the deck must not be empty.
     */
    public void redraw(MobBattleView v, List<Integer> hand, int index, List<Integer> deck, List<Integer> returned) {
        var old = take(v, hand, index);
        var next = take(v, deck, 0);
        add(v, hand, index, next);
        add(v, returned, old);
    }
    public void returnAll(MobBattleView v, List<Integer> from, List<Integer> to) { while (!from.isEmpty()) move(v, from, 0, to); }
    public void discard(MobBattleView v, List<Integer> hand, int index, boolean enemy) {
        var u = take(v, hand, index);
        // Power is zeroed before the instance reaches the graveyard and the "discarded" event
        // runs.
        u.power = 0;
        (enemy ? v.enemyGraveyard : v.graveyard).add(u);
        MobAuthoredEffects.event(v, "discarded", u, enemy);
    }
    public void shuffle(MobBattleView v, List<Integer> zone, Random random) {
        // The instances are shuffled, then the ids are rewritten in their new order so both lists
        // still match.
        var list = state(v, zone);
        Collections.shuffle(list, random);
        for (int i = 0; i < zone.size(); i++) zone.set(i, list.get(i).card);
    }
    /** Drops all tracked instance states. */
    public void clear() { states.clear(); }
    public List<MobBattleView.Unit> all() { return states.values().stream().flatMap(Collection::stream).toList(); }
    /**
     * Unit does not override equals, so this finds the zone holding this exact instance, or null.
     */
    public List<Integer> containing(MobBattleView.Unit card) {
        for (var entry : states.entrySet()) if (entry.getValue().contains(card)) return entry.getKey();
        return null;
    }
    /**
     * Rewrites the zone's id after the instance's card has changed, so later state checks still
     * pass.
     */
    public void refresh(MobBattleView.Unit card) {
        var zone = containing(card);
        if (zone != null) zone.set(states.get(zone).indexOf(card), card.card);
    }
    /**
     * Deep copies go under the target's key to, which must already hold the same ids or the
     * target's next state call on it throws.
     */
    public void copyInto(List<Integer> from, MobBattleView target, List<Integer> to) {
        var list = states.get(from);
        if (list != null) target.zones.states.put(to, list.stream().map(MobCardZones::copy).collect(Collectors.toCollection(ArrayList::new)));
    }
    /** Removes the instance from whichever zone holds it; false if no zone does. */
    public boolean remove(MobBattleView v, MobBattleView.Unit card) {
        var zone = containing(card);
        if (zone == null) return false;
        take(v, zone, states.get(zone).indexOf(card));
        return true;
    }
    /**
     * A JSON round trip gives a new instance with its own infusion lists.
     */
    public static MobBattleView.Unit copy(MobBattleView.Unit card) { return GameDocument.JSON.fromJson(GameDocument.JSON.toJson(card), MobBattleView.Unit.class); }
    /**
     * Works on a copy reset to printed power, armor and shield from card(u), which includes
     * infusions; it gets one order if the card has an order, is stamped with the current turn, is
     * marked doomed and then entered into play.
     */
    public static MobBattleView.Unit revive(MobBattleView v, MobBattleView.Unit card, int row) {
        var u = copy(card);
        var c = v.card(u);
        u.power = c.power(); u.veteranApplied = 0; u.row = row; u.orders = MobAuthoredEffects.hasOrder(c) ? 1 : 0; u.rupture = 0;
        u.vitality = u.bleeding = u.poison = u.patience = u.cooldown = 0; u.locked = false; u.armor = c.armor();
        u.shield = c.shield(); u.deployedTurn = v.turnSerial; u.doomed = true; MobAdvancedRules.enter(v, u); return u;
    }
    public static boolean unit(MobBattleView v, MobBattleView.Unit card) { return v.card(card.card).unit(); }
    private MobCardZones(boolean ignored) {}
    public MobCardZones() {}
}
