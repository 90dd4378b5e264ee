/*
 * Tests card requirements against three predicates, one each for loaded mod ids, entity ids and
 * item ids. available gives a yes or no for one card, while missing walks a deck and names what
 * blocks its cards. Both apply the same conditions: custom availability, the spellbook mod and
 * spell entity, geckolib for models, the unit's entity and the item.
 */
package net.lorvifen.minigames.model;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Predicate;

/** Checks cards and decks against the locally loaded mods, entities and items. */
public record MobDeckEnvironment(Predicate<String> loaded, Predicate<String> entity, Predicate<String> item) {
    /**
     * Treats only the minecraft namespace as present, so any card with a modded entity, item or
     * model fails.
     */
    public static final MobDeckEnvironment VANILLA = new MobDeckEnvironment(
            id -> id.equals("minecraft"), id -> id.startsWith("minecraft:"),
            id -> id.startsWith("minecraft:"));

    public boolean available(MobCards.Card card) {
        MobIronSpells.Spell spell = MobIronSpells.find(card.spell());
        return MobCustomCards.available(card.id())
                && (spell == null || loaded.test("irons_spellbooks")
                && (spell.entity().isBlank() || entity.test(spell.entity())))
                && (card.model() == null || loaded.test("geckolib"))
                && (!card.unit() || entity.test(card.entity()))
                && item.test(card.item());
    }

    public List<String> missing(MobCardCatalog catalog, List<Integer> deck) {
        // A sorted set, so each missing name is reported once and in order, however many cards
        // need it.
        TreeSet<String> result = new TreeSet<>();
        for (int id : deck) {
            MobCards.Card card = catalog.card(id);
            if (!MobCustomCards.available(id)) result.add("lorvifen_minigames:archived_card");
            MobIronSpells.Spell spell = MobIronSpells.find(card.spell());
            if (spell != null && (!loaded.test("irons_spellbooks")
                    || !spell.entity().isBlank() && !entity.test(spell.entity())))
                result.add("irons_spellbooks");
            if (card.model() != null && !loaded.test("geckolib")) result.add("geckolib");
            if (card.unit() && !entity.test(card.entity())) result.add(namespace(card.entity()));
            if (!item.test(card.item())) result.add(namespace(card.item()));
        }
        return List.copyOf(result);
    }
    /**
     * Keeps the part before the first colon, so minecraft:pig gives minecraft; an id with no colon
     * is returned whole.
     */
    private static String namespace(String id) { int at = id.indexOf(':'); return at < 0 ? id : id.substring(0, at); }
}
