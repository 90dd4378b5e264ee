/*
 * Builds an immutable card catalog from the built-in cards plus added definitions, then answers
 * lookups, faction rosters and deck checks. The constructor validates additions in id order,
 * overlays them on the built-in map and checks companion links only once every card is known.
 * validateDefinition exposes the same per-card rules plus the authored rules. Deck validity
 * combines card lookups, copy limits, a unit minimum and the faction's provision cap.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import net.lorvifen.minigames.engine.MobAreaEffects;
import net.lorvifen.minigames.engine.MobBattleResearch;
import net.lorvifen.minigames.engine.MobRowEffects;

public final class MobCardCatalog {
    /**
     * Passive effects are treated as targetless for orders and are forbidden on special cards.
     */
    public static final Set<String> PASSIVES = Set.of(
            "engine", "thrive", "harmony", "deathwish", "barricade", "veteran");
    public static final Set<String> EFFECTS = Set.of(
            "none", "boost", "damage", "row_boost", "bond", "blast", "swarm", "engine",
            "poison", "bleeding", "vitality", "lock", "purify", "armor", "shield",
            "resurrect", "move", "heal", "reset", "consume", "drain", "banish",
            "thrive", "harmony", "deathwish", "barricade", "veteran", "row_armor",
            "muster", "armor_burst", "mark", "bounty", "dispel", "redeploy",
            "mobilize", "rearm", "draw", "infiltrate", "seize", "self_wound", "copy",
            "seed", "harvest", "frost_field", "ember_field", "storm_field",
            "miasma_field", "renewal_field", "rain_field", "gravity_field",
            "clear_field", "seek_unit", "seek_special",
            "row_damage", "supply_blast", "splash", "chain", "column_damage", "pierce", "bounty_strike",
            "provision", "weather_payoff", "bulwark", "seal", "rally", "blood_rite");

    private final List<MobCards.Card> cards;
    private final Map<Integer, MobCards.Card> byId;

    public MobCardCatalog(List<MobCards.Card> additions) {
        // The TreeMap keeps entries sorted by id, so cards() lists them in ascending id order.
        var map = new TreeMap<Integer, MobCards.Card>();
        for (var c : MobCards.ALL) map.put(c.id(), c);
        var ids = new HashSet<Integer>();
        int next = 64;
        if (additions == null || additions.size() > 512
                || additions.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("mobBattle.cards");
        }
        var ordered = new ArrayList<>(additions);
        // Sorting first makes the gapless sequence check independent of input order: additions 65
        // and 64 are processed as 64, 65 and pass.
        ordered.sort(Comparator.comparingInt(MobCards.Card::id));
        for (var original : ordered) {
            // Each addition goes through MobCards.upgrade before validation, and the upgraded card
            // is what the catalog stores.
            var c = MobCards.upgrade(original);
            validate(c);
            if (!ids.add(c.id())) throw new IllegalArgumentException("mobBattle.cards.id (unique)");
            // Built-in and library (MobCustomCards) ids skip the sequence check; built-in ids
            // override the built-in entry below.
            if (!MobCards.isBuiltin(c.id()) && !MobCustomCards.custom(c.id())) {
                // Custom ids must run 64, 65, 66 and so on below 1000; additions 64 and 66 fail at
                // 66 because next is then 65.
                if (c.id() != next || c.id() >= 1000) {
                    throw new IllegalArgumentException(
                            "mobBattle.cards.id (custom IDs append from 64 without gaps)");
                }
                next++;
            }
            map.put(c.id(), c);
        }
        cards = List.copyOf(map.values());
        byId = Map.copyOf(map);
        // Companion checks run after the map is complete, so a card may name a companion with a
        // higher id or one from the additions; the target must be a unit of the same faction.
        for (var c : cards) {
            var companion = c.mechanics().companion();
            if (companion == null) continue;
            var target = byId.get(companion);
            if (target == null || !target.unit() || target.faction() != c.faction()) {
                throw new IllegalArgumentException("card.mechanics.companion (same-faction unit required)");
            }
        }
    }

    /** The catalog rules plus the authored rules, as a card library or designer needs them. */
    public static void validateDefinition(MobCards.Card c) {
        validate(c);
        c.authored().validate(c.unit());
    }

    private static void validate(MobCards.Card c) {
        if (c != null) c.mechanics().validate(c.unit());
        // Field effects must be special cards whose amount is 1 to 6; a field on a unit, or an
        // amount of 0 or 7, is rejected.
        if (c != null && MobRowEffects.field(c.effect())
                && (c.unit() || c.amount() < 1 || c.amount() > 6)) {
            throw new IllegalArgumentException("card field (special, 1-6 turns)");
        }
        if (c != null && MobBattleResearch.seek(c.effect()) && c.unit()) {
            throw new IllegalArgumentException("card seek (special required)");
        }
        if (c != null && !c.spell().isEmpty()
                && (c.unit() || MobIronSpells.find(c.spell()) == null)) {
            throw new IllegalArgumentException("mobBattle.cards.spell");
        }
        if (c != null && c.model() != null) {
            if (!c.unit()) throw new IllegalArgumentException("mobBattle.cards.model (unit required)");
            c.model().validate();
        }
        // The earlier checks guard each access with c != null, so a null card reaches this test
        // and is rejected here.
        if (c == null || c.id() < 0 || c.id() > 4095
                || c.faction() < 0 || c.faction() > 6
                || c.entity() == null || c.item() == null
                || !c.item().matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || (!c.entity().isEmpty()
                && !c.entity().matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
            throw new IllegalArgumentException("mobBattle.cards.entity/item");
        }
        // Units need power 1..30 while special cards must have power exactly 0; provision is 1..30
        // and amount, orderAmount and armor are 0..20.
        if (c.power() < (c.unit() ? 1 : 0) || c.power() > 30
                || (!c.unit() && c.power() != 0)
                || c.provision() < 1 || c.provision() > 30
                || !EFFECTS.contains(c.effect()) || !EFFECTS.contains(c.order())
                || c.amount() < 0 || c.amount() > 20
                || c.orderAmount() < 0 || c.orderAmount() > 20
                || c.armor() < 0 || c.armor() > 20) {
            throw new IllegalArgumentException("mobBattle.cards.rules");
        }
        // An order must target something, so any effect that targetless reports is refused except
        // "none", which means the card has no order.
        if (!c.order().equals("none") && targetless(c.order())) {
            throw new IllegalArgumentException("mobBattle.cards.order (targeted effects only)");
        }
        if (!c.unit() && (PASSIVES.contains(c.effect())
                || Set.of("bond", "swarm", "muster", "consume", "drain", "armor_burst", "weather_payoff")
                .contains(c.effect()) || !c.order().equals("none"))) {
            // Special cards cannot carry passives, unit-only effects or orders.
            throw new IllegalArgumentException("mobBattle.cards.unit effect");
        }
        if ((c.name() != null && (c.name().length() > 96 || c.name().contains("\n") || c.name().contains("\r")))
                || (c.properties() != null && c.properties().length() > 512)) {
            throw new IllegalArgumentException("mobBattle.cards.name/properties");
        }
        if (c.properties() != null && !c.properties().isBlank()) {
            if (c.entity().equals("cobblemon:pokemon")) {
                // Cobblemon properties are accepted without further parsing.
            } else if (c.entity().startsWith("minecraft:")) {
                MobNativeProfiles.parse(c.properties());
            } else {
                throw new IllegalArgumentException("mobBattle.cards.properties");
            }
        }
    }

    /**
     * True for field effects, clear_field, passives, seek effects, row area effects and the fixed
     * list of self, row or deck effects.
     */
    private static boolean targetless(String effect) {
        return MobRowEffects.field(effect) || effect.equals("clear_field")
                || PASSIVES.contains(effect) || MobBattleResearch.seek(effect)
                || MobAreaEffects.row(effect) || Set.of("provision", "weather_payoff",
                "none", "row_boost", "row_armor", "bond", "blast", "swarm", "muster",
                "mobilize", "draw", "harvest").contains(effect);
    }

    public List<MobCards.Card> cards() { return cards; }
    public boolean contains(int id) { return byId.containsKey(id); }

    /**
     * Returns the lowest unused id from 64 upward; if 64..999 are all taken the loop stops and
     * returns 1000.
     */
    public int nextCustomId() {
        int next = 64;
        while (byId.containsKey(next) && next < 1000) next++;
        return next;
    }
    public MobCards.Card card(int id) {
        // The opening tactic is no deck card, but a battle places it in round 1.
        if (id == MobCards.OPENING_TACTIC) return MobCards.card(id);
        var card = byId.get(id);
        if (card == null) throw new IllegalArgumentException("card");
        return card;
    }
    /**
     * Faction 4 cards appear in every roster alongside the requested faction's own cards.
     */
    public List<MobCards.Card> roster(int faction) {
        return cards.stream().filter(c -> c.faction() == faction
                || c.faction() == 4).toList();
    }
    /**
     * Both totals resolve ids through card(id), so an unknown id throws rather than being skipped.
     */
    public int provisions(List<Integer> deck) { return deck.stream().mapToInt(id -> card(id).provision()).sum(); }
    public int units(List<Integer> deck) { return (int) deck.stream().filter(id -> card(id).unit()).count(); }

    public boolean validDeck(int faction, List<Integer> deck) {
        // Checks the deck against leader 0's provision cap.
        return validDeck(faction, 0, deck);
    }

    public boolean validDeck(int faction, int leader, List<Integer> deck) {
        // The faction must be playable and the leader index must fall within that faction's leader
        // choices.
        if (!MobFactions.playable(faction)
                || leader < 0 || leader >= MobLeaders.choices(faction).size()
                || deck == null) return false;
        // A deck needs 25..40 cards; contains is checked before card(id) in the loop so an unknown
        // id returns false instead of throwing.
        if (deck.size() < 25 || deck.size() > 40) return false;
        var copies = new HashMap<Integer, Integer>();
        for (var id : deck) {
            if (id == null || !contains(id)) return false;
            var c = card(id);
            if (c.faction() != faction && c.faction() != 4) return false;
            // merge returns the updated count, so the third copy of a card with maxCopies 2 yields
            // 3 and the deck is rejected.
            if (copies.merge(id, 1, Integer::sum) > c.maxCopies()) return false;
        }
        return units(deck) >= 13
                && provisions(deck) <= MobCards.provisionCap(faction, leader);
    }
}
