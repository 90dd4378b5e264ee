/*
 * Builds the fixed catalog of built-in cards once, when the class is initialized, and answers
 * lookups and deck checks against it. The static block creates the core cards in a set order so
 * that each id equals its position, passes that list through the expansion, model and visual
 * loaders, and keeps the result as the legacy version of each card for upgrade. It then applies
 * strategy changes, appends further card sets to form ALL, and indexes ALL by id, failing
 * initialization on a duplicate id. Lookup, roster, provision and validation methods read these
 * immutable collections, and card throws for ids outside the index other than the opening tactic.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MobCards {
    /**
     * One card definition; an empty entity marks a spell rather than a unit, and gold limits a
     * deck to one copy.
     */
    public record Card(int id, int faction, String entity, int power, String effect, int amount,
                       String item, int provision, boolean gold, String order, int orderAmount,
                       boolean zeal, int armor, boolean shield, String name, String properties,
                       String rarity, MobModelReference model, MobCardMechanics mechanics, String spell,
                       MobAuthoredCard authored) {
        /**
         * Replaces null text fields and null mechanics with fixed defaults, so those accessors
         * never return null; model stays nullable, and authored is defaulted only in its accessor.
         * A null or blank rarity is derived from gold and provision, while a given one is
         * normalized to its key through MobCardRarity.of.
         */
        public Card {
            spell = Objects.requireNonNullElse(spell, "");
            entity = Objects.requireNonNullElse(entity, "");
            effect = Objects.requireNonNullElse(effect, "none");
            item = Objects.requireNonNullElse(item, "minecraft:paper");
            order = Objects.requireNonNullElse(order, "none");
            name = Objects.requireNonNullElse(name, "");
            properties = Objects.requireNonNullElse(properties, "");
            rarity = rarity == null || rarity.isBlank() ? MobCardRarity.legacy(gold, provision) : MobCardRarity.of(rarity).key();
            mechanics = mechanics == null ? MobCardMechanics.NONE : mechanics;
        }

        /**
         * Each shorter constructor passes null or an empty string for the trailing fields it
         * omits, and the canonical constructor then turns those into defaults.
         */
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield, String name, String properties,
                    String rarity, MobModelReference model, MobCardMechanics mechanics) {
            this(id, faction, entity, power, effect, amount, item, provision, gold, order, orderAmount,
                    zeal, armor, shield, name, properties, rarity, model, mechanics, "");
        }
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield, String name, String properties,
                    String rarity, MobModelReference model) {
            this(id, faction, entity, power, effect, amount, item, provision, gold, order, orderAmount,
                    zeal, armor, shield, name, properties, rarity, model, null);
        }
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield, String name, String properties,
                    String rarity) {
            this(id, faction, entity, power, effect, amount, item, provision, gold, order, orderAmount,
                    zeal, armor, shield, name, properties, rarity, null);
        }
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield, String name, String properties) {
            this(id, faction, entity, power, effect, amount, item, provision, gold, order, orderAmount,
                    zeal, armor, shield, name, properties, null);
        }
        /**
         * Passes empty name and properties explicitly; rarity becomes null one step later and is
         * therefore derived from gold and provision.
         */
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield) { this(id, faction, entity, power, effect,
                    amount, item, provision, gold, order, orderAmount, zeal, armor, shield, "", ""); }
        /**
         * Leaves authored null, so authored() yields the shared empty instance.
         */
        public Card(int id, int faction, String entity, int power, String effect, int amount,
                    String item, int provision, boolean gold, String order, int orderAmount,
                    boolean zeal, int armor, boolean shield, String name, String properties,
                    String rarity, MobModelReference model, MobCardMechanics mechanics, String spell) {
            this(id, faction, entity, power, effect, amount, item, provision, gold, order, orderAmount,
                    zeal, armor, shield, name, properties, rarity, model, mechanics, spell, null);
        }
        /**
         * Substitutes one shared empty instance for a null authored value, so callers can read its
         * fields without a null check.
         */
        public MobAuthoredCard authored() { return authored == null ? EMPTY_AUTHORED : authored; }
        private static final MobAuthoredCard EMPTY_AUTHORED = new MobAuthoredCard();
        /**
         * Spell cards are built with an empty entity, so this separates units from spells.
         */
        public boolean unit() { return !entity.isEmpty(); }
        public String kind() {
            // Model-backed cards are keyed by model name, falling back to the preset when the
            // model is blank; a model named x gives drm:x.
            if (model != null) return "drm:" + (model.model().isBlank() ? model.preset() : model.model());
            return entity;
        }
        /**
         * validDeck enforces this limit: gold cards once per deck, others twice.
         */
        public int maxCopies() { return gold ? 1 : 2; }
    }

    /**
     * Faction indexes used by every card; index 4 is neutral and matches NEUTRAL.
     */
    public static final List<String> FACTIONS = List.of(
            "village", "wild", "nether", "end", "neutral", "tide", "brood");
    /**
     * Working list for the static block; add, extra and spell use its current size as the next
     * card id, so it must be empty before the first add and is filled strictly in call order.
     */
    private static final List<Card> BUILD = new ArrayList<>();
    public static final List<Card> ALL;
    private static final Map<Integer, Card> BY_ID;
    /**
     * Each card as it stood after MobClassicVisuals and before MobCardStrategies, keyed by id;
     * upgrade uses it to recognise unchanged old definitions.
     */
    private static final Map<Integer, Card> LEGACY;
    public static final int NEUTRAL = 4;
    public static final int EXPANSION_START = 1000;
    public static final int OPENING_TACTIC = 4096;
    /**
     * A neutral banner card that card returns for OPENING_TACTIC; this class does not place it in
     * ALL or BY_ID.
     */
    private static final Card OPENING_CARD = new Card(OPENING_TACTIC, NEUTRAL, "", 0,
            "none", 0, "minecraft:white_banner", 1, false, "none", 0, false, 0, false);

    static {
        // The 32 core units take ids 0 to 31 in call order, eight per faction 0 to 3, and the
        // second of each eight (ids 1, 9, 17, 25) comes out gold. Reordering or inserting a call
        // shifts every later id and gold flag.
        add(0, "villager", 4, "boost", 2); add(0, "iron_golem", 8, "none", 0);
        add(0, "snow_golem", 4, "damage", 2); add(0, "wandering_trader", 3, "row_boost", 1);
        add(0, "cat", 5, "bond", 2); add(0, "wolf", 5, "bond", 2);
        add(0, "allay", 3, "engine", 1); add(0, "horse", 7, "none", 0);
        add(1, "zombie", 5, "bond", 2); add(1, "skeleton", 4, "damage", 2);
        add(1, "creeper", 3, "blast", 1); add(1, "spider", 4, "swarm", 2);
        add(1, "slime", 4, "swarm", 2); add(1, "witch", 3, "engine", 1);
        add(1, "ravager", 8, "none", 0); add(1, "evoker", 4, "boost", 3);
        add(2, "piglin", 5, "bond", 2); add(2, "piglin_brute", 7, "none", 0);
        add(2, "blaze", 4, "damage", 2); add(2, "ghast", 3, "blast", 1);
        add(2, "magma_cube", 4, "swarm", 2); add(2, "hoglin", 7, "none", 0);
        add(2, "wither_skeleton", 4, "damage", 3); add(2, "strider", 3, "engine", 1);
        add(3, "enderman", 5, "damage", 1); add(3, "endermite", 4, "bond", 2);
        add(3, "shulker", 4, "engine", 1); add(3, "phantom", 4, "damage", 2);
        add(3, "silverfish", 4, "swarm", 2); add(3, "vex", 4, "boost", 2);
        add(3, "ender_dragon", 8, "none", 0); add(3, "illusioner", 3, "row_boost", 1);
        // Sixteen two-ability units take ids 32 to 47, four per faction, and the last two of each
        // four are gold, e.g. donkey and ocelot at 34 and 35.
        extra(0, "bee", 4, "poison", 1, "boost", 2); extra(0, "llama", 5, "none", 0, "damage", 2);
        extra(0, "donkey", 7, "boost", 3, "purify", 1); extra(0, "ocelot", 7, "shield", 1, "boost", 3);
        extra(1, "husk", 5, "bleeding", 2, "damage", 1); extra(1, "drowned", 5, "none", 0, "poison", 1);
        extra(1, "pillager", 7, "damage", 3, "damage", 2); extra(1, "vindicator", 8, "none", 0, "lock", 1);
        extra(2, "zombified_piglin", 5, "bond", 2, "damage", 1); extra(2, "zoglin", 6, "none", 0, "bleeding", 2);
        extra(2, "wither", 8, "blast", 1, "damage", 3); extra(2, "skeleton", 6, "damage", 3, "lock", 1);
        extra(3, "guardian", 5, "none", 0, "damage", 2); extra(3, "bat", 4, "move", 1, "poison", 1);
        extra(3, "elder_guardian", 8, "lock", 1, "damage", 2); extra(3, "warden", 9, "damage", 2, "damage", 3);
        // Sixteen spells take ids 48 to 63.
        spell(0, "honey_bottle", "vitality", 3); spell(0, "totem_of_undying", "resurrect", 6);
        spell(0, "iron_ingot", "armor", 3); spell(0, "milk_bucket", "purify", 1);
        spell(1, "spider_eye", "poison", 1); spell(1, "rotten_flesh", "resurrect", 6);
        spell(1, "bone", "bleeding", 3); spell(1, "cobweb", "lock", 1);
        spell(2, "fire_charge", "damage", 5); spell(2, "tnt", "blast", 2);
        spell(2, "gold_ingot", "boost", 5); spell(2, "magma_cream", "shield", 1);
        spell(3, "ender_pearl", "move", 1); spell(3, "end_crystal", "resurrect", 6);
        spell(3, "dragon_breath", "poison", 1); spell(3, "chorus_fruit", "purify", 1);
        // Expansion and model-based cards join BUILD before the visual pass, so they also get
        // legacy entries.
        BUILD.addAll(MobCardExpansion.load());
        BUILD.addAll(MobDrmCards.load());
        List<Card> legacy = MobClassicVisuals.apply(BUILD);
        HashMap<Integer, Card> prior = new HashMap<>();
        legacy.forEach(card -> prior.put(card.id(), card));
        LEGACY = Map.copyOf(prior);
        // Strategy changes apply only to the legacy list; the sets appended below do not pass
        // through it.
        ArrayList<Card> current = new ArrayList<>(MobCardStrategies.apply(legacy));
        current.addAll(MobFactionExpansion.cards());
        current.addAll(MobWeatherCards.ALL);
        // MobMechanicExpansion sees only the cards gathered up to this point.
        current.addAll(MobMechanicExpansion.load(current));
        current.addAll(MobSiegeCards.load());
        ALL = List.copyOf(current);
        LinkedHashMap<Integer, Card> index = new LinkedHashMap<>();
        // A repeated id makes class initialization fail rather than letting one card shadow
        // another in the index.
        for (Card card : ALL) if (index.put(card.id(), card) != null) throw new IllegalStateException("Duplicate built-in card " + card.id());
        BY_ID = Map.copyOf(index);
    }

    /**
     * Throws IndexOutOfBoundsException for a faction outside 0 to 6.
     */
    public static String factionKey(int faction) { return faction == NEUTRAL ? "neutral" : FACTIONS.get(faction); }
    public static boolean isBuiltin(int id) { return BY_ID.containsKey(id); }
    /**
     * Core unit: provision is 9 for gold, else power minus one with a floor of 4, so horse at
     * power 7 costs 6 and villager at power 4 costs 4. Only snow_golem, witch and shulker get an
     * order; iron_golem gets 2 armor and shulker a shield.
     */
    private static void add(int faction, String entity, int power, String effect, int amount) {
        boolean gold = BUILD.size() % 8 == 1;
        String order = switch (entity) { case "snow_golem" -> "damage";
            case "witch" -> "poison"; case "shulker" -> "lock"; default -> "none"; };
        BUILD.add(new Card(BUILD.size(), faction, "minecraft:" + entity, power, effect, amount,
                "minecraft:paper", gold ? 9 : Math.max(4, power - 1), gold, order, 1, false,
                entity.equals("iron_golem") ? 2 : 0, entity.equals("shulker")));
    }
    /**
     * Two-ability unit whose order and order amount come from the caller; it must run only after
     * all 32 add calls, because its gold rule counts from id 32.
     */
    private static void extra(int faction, String entity, int power, String effect, int amount,
                              String order, int orderAmount) {
        // (size - 32) mod 4 is 2 or 3 for ids 34, 35, 38, 39 and so on; gold cards cost 10 and
        // gain zeal, others cost 5.
        boolean gold = (BUILD.size() - 32) % 4 >= 2;
        BUILD.add(new Card(BUILD.size(), faction, "minecraft:" + entity, power, effect, amount,
                "minecraft:paper", gold ? 10 : 5, gold, order, orderAmount, gold, 0, false));
    }
    /**
     * Spell with no entity and no power; resurrect spells cost 9 provisions, the rest 5.
     */
    private static void spell(int faction, String item, String effect, int amount) {
        BUILD.add(new Card(BUILD.size(), faction, "", 0, effect, amount, "minecraft:" + item,
                effect.equals("resurrect") ? 9 : 5, false, "none", 0, false, 0, false));
    }

    /**
     * The opening tactic is answered before the index is consulted; any other id missing from
     * BY_ID throws IllegalArgumentException.
     */
    public static Card card(int id) {
        if (id == OPENING_TACTIC) return OPENING_CARD;
        Card card = BY_ID.get(id);
        if (card == null) throw new IllegalArgumentException("card");
        return card;
    }
    /**
     * Swaps a card for its current definition only when it equals, field for field, the legacy
     * card with the same id; edited cards and ids without a legacy entry come back unchanged,
     * since equals(null) is false.
     */
    public static Card upgrade(Card card) {
        return card.equals(LEGACY.get(card.id())) ? BY_ID.get(card.id()) : card;
    }
    /**
     * Factions 3, 5 and 6 take their starter lists from MobFactionExpansion and the rest from
     * MobCardStrategies; the result is a new mutable list the caller may edit.
     */
    public static List<Integer> deck(int faction) {
        if (!MobFactions.playable(faction)) throw new IllegalArgumentException("faction");
        return new ArrayList<>(faction == 6 ? MobFactionExpansion.brood(0)
                : faction == 5 ? MobFactionExpansion.deck(0)
                : faction == 3 ? MobFactionExpansion.spies(0)
                : MobCardStrategies.starter(faction));
    }
    /**
     * Includes neutral cards for every faction, in ALL order; the returned list cannot be
     * modified.
     */
    public static List<Card> roster(int faction) {
        return ALL.stream().filter(c -> c.faction == faction || c.faction == NEUTRAL).toList();
    }
    public static int provisionCap(int faction) { return provisionCap(faction, 0); }
    /**
     * The cap is 150 plus the leader's bonus; the one-argument form uses leader 0.
     */
    public static int provisionCap(int faction, int leader) { return 150 + MobLeaders.provisions(faction, leader); }
    /**
     * provisions and units both throw through card for an id not in the catalog.
     */
    public static int provisions(List<Integer> deck) { return deck.stream().mapToInt(id -> card(id).provision).sum(); }
    public static int units(List<Integer> deck) { return (int) deck.stream().filter(id -> card(id).unit()).count(); }
    /**
     * A deck needs 25 to 40 cards, at least 13 units, total provisions within the leader-0 cap,
     * only built-in ids of its own faction or neutral, and no card beyond its copy limit.
     */
    public static boolean validDeck(int faction, List<Integer> deck) {
        if (!MobFactions.playable(faction) || deck == null || deck.size() < 25 || deck.size() > 40) return false;
        Map<Integer, Integer> copies = new HashMap<>();
        for (int id : deck) {
            // Checked before card, so an unknown id returns false instead of throwing.
            if (!isBuiltin(id)) return false;
            Card card = card(id);
            // Because && binds tighter than ||, this rejects either a foreign-faction card or a
            // copy count above the limit; a gold card's second occurrence makes merge return 2,
            // which exceeds 1.
            if (card.faction != faction && card.faction != NEUTRAL
                    || copies.merge(id, 1, Integer::sum) > card.maxCopies()) return false;
        }
        return units(deck) >= 13 && provisions(deck) <= provisionCap(faction);
    }
    private MobCards() {}
}
