/*
 * Describes a player-authored card: its description text and styles, appearance, trigger rules and
 * advanced settings, all held in plain mutable fields that Gson serializes through
 * GameDocument.JSON. The nested Target, Condition and Operation objects hang off each Rule, and
 * Equipment entries hang off Appearance. Copying, equality and hashing all go through the JSON
 * form, so any field Gson writes takes part in them. validate(unit) checks every field against
 * fixed vocabularies and numeric ranges and throws one IllegalArgumentException on the first
 * failure; some checks depend on whether the card is a unit and on the advanced settings.
 */
package net.lorvifen.minigames.model;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MobAuthoredCard {
    /**
     * Allowed values for Rule.event; validate rejects any other value, and on a non-unit card
     * whose advanced settings are not persistent only "deploy" passes.
     */
    public static final List<String> EVENTS = List.of("deploy", "order", "turn_start", "turn_end", "round_start",
            "round_end", "game_start", "destroyed", "ally_destroyed", "enemy_destroyed", "ally_moved", "enemy_moved",
            "ally_healed", "ally_played", "special_played", "enemy_played", "enemy_special_played", "damaged",
            "ally_damaged", "enemy_damaged", "ally_status", "enemy_status", "discarded", "supply_spent", "counter_zero",
            "timer_expired", "deathblow", "ally_order", "enemy_order", "ally_cooldown_reduced",
            "enemy_cooldown_reduced");
    /**
     * Allowed values for Condition.kind; validate rejects a condition whose kind is not listed.
     */
    public static final List<String> CONDITIONS = List.of("armor", "power", "base_power", "supplies", "wounded",
            "shield", "locked", "spying", "bleeding", "vitality", "row", "allies", "enemies", "adjacent_armored",
            "round", "tag", "alive", "hand_size", "deck_size", "devotion", "singleton", "starting_units",
            "starting_tag", "starting_max_cost", "dominance", "sabbath", "boosted", "exposed", "counter", "timer",
            "chapter", "spent", "not_starting");
    /**
     * Allowed values for Operation.effect; summon, summon_unit, infuse, transform, generate and
     * clog must also name a card id of 0 or more.
     */
    public static final List<String> OPERATIONS = List.of("damage", "boost", "heal", "armor", "shield", "bleeding",
            "vitality", "poison", "lock", "purify", "dispel", "mark", "bounty", "bounty_strike", "infiltrate", "move",
            "redeploy", "rearm", "reset", "banish", "drain", "consume", "self_wound", "blood_rite", "seed", "summon",
            "resurrect", "copy", "provision", "draw", "mobilize", "destroy", "destroy_artifact", "veil", "immunity",
            "resilience", "rupture", "infuse", "transform", "replay", "play_grave", "play_deck", "create", "generate",
            "copy_play", "hand_boost", "deck_boost", "strengthen", "weaken", "return_hand", "deck_top",
            "deck_bottom", "shuffle_hand", "mill", "clog", "swap_grave_deck", "tutor_any", "duel", "clash",
            "trigger_deathwish", "repeat_deploy", "counter_add", "counter_remove", "timer_set", "leader_refresh",
            "leader_replace", "cooldown_reduce", "order_charge", "summon_unit");
    /**
     * Allowed keys of the Appearance.equipment map; its size also caps the map at eight entries.
     */
    public static final List<String> SLOTS = List.of("mainhand", "offhand", "head", "chest", "legs", "feet", "body",
            "saddle");

    /**
     * Target selection for a rule; validate keeps count in 1..18 and maxPower in 0..99, and
     * requires tag to be empty or one of MobCardMechanics.TAGS.
     */
    public static final class Target {
        public String side = "enemy";
        public String area = "board";
        public String selection = "choose";
        public String tag = "";
        public String kind = "unit";
        public int count = 1;
        public int maxPower = 0;
        public boolean includeSelf;
        public boolean includeTokens = true;
        public boolean bronzeOnly;
        public boolean woundedOnly;
    }

    /**
     * validate requires tag to be one of MobCardMechanics.TAGS for every condition, whatever its
     * kind, so tag defaults to a non-empty value.
     */
    public static final class Condition {
        public String subject = "self";
        public String kind = "armor";
        public String compare = "ge";
        public String tag = "construct";
        public int amount = 1;
    }

    /**
     * card defaults to -1 for no card; validate allows -1..4095 and amount 0..20.
     */
    public static final class Operation {
        public String effect = "damage";
        public String subject = "target";
        public String when = "always";
        public int amount = 1;
        public int card = -1;
    }

    /**
     * A new rule starts with one default damage operation because validate rejects an empty
     * operations list; costAmount and cooldown must be 0..20, turnLimit 1..8 and matchLimit 0..32.
     */
    public static final class Rule {
        public String name = "";
        public String event = "deploy";
        public String conditionMode = "all";
        public List<Condition> conditions = new ArrayList<>();
        public Target target = new Target();
        public List<Operation> operations = new ArrayList<>(List.of(new Operation()));
        public String cost = "none";
        public int costAmount;
        public int cooldown;
        public int turnLimit = 1;
        public int matchLimit;
        public boolean enabled = true;
        public boolean optional;
    }

    /**
     * item must pass asset(), and data may be at most 4,096 characters.
     */
    public static final class Equipment {
        public String item = "minecraft:air";
        public String data = "";

        public Equipment() {
        }

        public Equipment(String item, String data) {
            this.item = item;
            this.data = data;
        }
    }

    /**
     * Both scales default to 1, and empty() counts a scale of exactly 1 as unset.
     */
    public static final class Appearance {
        public float cardScale = 1;
        public float fieldScale = 1;
        public float offset;
        public float yaw;
        public Map<String, Equipment> equipment = new LinkedHashMap<>();
        public String machine = "";
        public String machinePalette = "auto";
        public String dnpcTemplate = "";
        public String dnpcName = "";
        public String dnpcSettings = "";
        public String dnpcEquipment = "";
        public boolean templateEquipment = true;
    }

    /**
     * Either null or a card id in 0..4095.
     */
    public Integer original;
    public String description = "";
    public JsonArray descriptionStyles = new JsonArray();
    public Appearance appearance = new Appearance();
    public List<Rule> rules = new ArrayList<>();
    public MobAdvancedCard advanced = new MobAdvancedCard();

    /**
     * Deep copy made by writing this card to JSON and reading it back, so the result shares no
     * lists or nested objects with this instance.
     */
    public MobAuthoredCard copy() {
        return GameDocument.JSON.fromJson(GameDocument.JSON.toJson(this), MobAuthoredCard.class);
    }

    /**
     * Only enabled rules count, so a disabled "order" rule does not give the card a custom order.
     */
    public boolean customOrder() {
        return rules.stream().anyMatch(r -> r.enabled && r.event.equals("order"));
    }

    /**
     * A rules list holding only disabled rules still makes the card non-empty; machinePalette,
     * descriptionStyles and the other dnpc fields are not checked here.
     */
    public boolean empty() {
        return description.isBlank() && rules.isEmpty() && advanced.empty() && original == null
                && appearance.machine.isEmpty() && appearance.equipment.isEmpty()
                && appearance.dnpcTemplate.isBlank() && appearance.cardScale == 1 && appearance.fieldScale == 1
                && appearance.offset == 0 && appearance.yaw == 0;
    }

    @Override
    public boolean equals(Object other) {
        // Two cards are equal when their JSON trees match; hashCode uses the same tree, which
        // keeps the two consistent.
        return other instanceof MobAuthoredCard c && GameDocument.JSON.toJsonTree(this).equals(GameDocument.JSON.toJsonTree(c));
    }

    @Override
    public int hashCode() {
        return GameDocument.JSON.toJsonTree(this).hashCode();
    }

    /**
     * advanced is checked for null before it is used, and appearance and rules before their
     * contents are read, so each null makes fail() throw rather than a NullPointerException occur.
     * unit relaxes some rules: non-units may not use a dnpc template or, unless advanced is
     * persistent, any event but "deploy".
     */
    public void validate(boolean unit) {
        if (advanced == null) {
            fail();
        }
        advanced.validate(unit);
        // Limits: description 2,048 characters, at most 256 style entries whose serialized text is
        // at most 16,000 characters, at most 12 rules, and original within 0..4095 when set.
        if (description == null || description.length() > 2_048 || descriptionStyles == null
                || descriptionStyles.size() > 256 || descriptionStyles.toString().length() > 16_000
                || appearance == null || rules == null || rules.size() > 12
                || original != null && (original < 0 || original > 4_095)) {
            fail();
        }
        var a = appearance;
        MobMachineAppearance.validate(a.machine, a.machinePalette, unit);
        // finite also rejects NaN and infinity; for example, a cardScale of 0.04 fails the 0.05
        // lower bound.
        if (!finite(a.cardScale, 0.05f, 8) || !finite(a.fieldScale, 0.05f, 8)
                || !finite(a.offset, -16, 16) || !finite(a.yaw, -360, 360)
                || a.equipment == null || a.equipment.size() > SLOTS.size()) {
            fail();
        }
        for (var entry : a.equipment.entrySet()) {
            var e = entry.getValue();
            if (!SLOTS.contains(entry.getKey()) || e == null || !asset(e.item) || e.data == null
                    || e.data.length() > 4_096) {
                fail();
            }
        }
        // The template pattern allows zero characters, so an empty template passes.
        if (a.dnpcTemplate == null || !a.dnpcTemplate.matches("[a-zA-Z0-9_-]{0,64}") || a.dnpcName == null
                || a.dnpcName.length() > 96 || a.dnpcSettings == null || a.dnpcSettings.length() > 30_000
                || a.dnpcEquipment == null || a.dnpcEquipment.length() > 12_000)
            fail();
        // A dnpc template is accepted only on unit cards.
        if (!unit && !a.dnpcTemplate.isEmpty())
            fail();
        for (var r : rules) {
            if (r == null || r.name == null || r.name.length() > 96 || r.event == null || !EVENTS.contains(r.event)
                    || !unit && !advanced.persistent() && !r.event.equals("deploy")
                    || r.conditionMode == null || !Set.of("all", "any").contains(r.conditionMode)
                    || r.cost == null || !Set.of("none", "armor", "supplies", "insanity").contains(r.cost) || r.costAmount < 0
                    || r.costAmount > 20 || r.cooldown < 0 || r.cooldown > 20 || r.turnLimit < 1 || r.turnLimit > 8
                    || r.matchLimit < 0 || r.matchLimit > 32 || r.conditions == null || r.conditions.size() > 8
                    || r.operations == null || r.operations.isEmpty() || r.operations.size() > 8 || r.target == null)
                fail();
            var t = r.target;
            if (t.side == null || t.kind == null || t.area == null || t.selection == null
                    || !Set.of("self", "ally", "enemy", "event", "grave", "hand", "deck", "enemy_hand", "enemy_deck",
                    "enemy_grave").contains(t.side) || !Set.of("unit", "artifact", "any").contains(t.kind)
                    || !Set.of("board", "row", "column", "adjacent", "near_column").contains(t.area)
                    || !Set.of("choose", "all", "random", "highest", "lowest").contains(t.selection) || t.count < 1
                    || t.count > 18 || t.maxPower < 0 || t.maxPower > 99 || t.tag == null
                    || !t.tag.isEmpty() && !MobCardMechanics.TAGS.contains(t.tag))
                fail();
            // A target in the enemy's hand or deck cannot use "choose" selection.
            if (Set.of("enemy_hand", "enemy_deck").contains(t.side) && t.selection.equals("choose"))
                fail();
            // "choose" selection is allowed only on deploy and order rules.
            if (!r.event.equals("deploy") && !r.event.equals("order") && t.selection.equals("choose"))
                fail();
            // optional rules must be deploy or order rules; on a trap card every rule must be a
            // non-optional deploy rule whose target does not use "choose".
            if ((r.optional && !Set.of("deploy", "order").contains(r.event))
                    || advanced.kind.equals("trap")
                            && (!r.event.equals("deploy") || r.optional || r.target.selection.equals("choose")))
                fail();
            // Each condition needs a subject of self, event or target, a listed kind, a comparison
            // of ge, le, eq or ne, and an amount of 0..99.
            for (var c : r.conditions)
                if (c == null || c.subject == null || c.kind == null || c.compare == null
                        || !Set.of("self", "event", "target").contains(c.subject)
                        || !CONDITIONS.contains(c.kind) || !Set.of("ge", "le", "eq", "ne").contains(c.compare)
                        || c.amount < 0 || c.amount > 99 || c.tag == null
                        || !MobCardMechanics.TAGS.contains(c.tag))
                    fail();
            // Each operation needs a listed effect, a subject of target, self or event, a timing
            // of always, previous, alive or deathblow, and an amount of 0..20.
            for (var o : r.operations)
                if (o == null || o.effect == null || o.subject == null || o.when == null
                        || !OPERATIONS.contains(o.effect)
                        || !Set.of("target", "self", "event").contains(o.subject)
                        || !Set.of("always", "previous", "alive", "deathblow").contains(o.when) || o.amount < 0
                        || o.amount > 20 || o.card < -1 || o.card > 4_095
                        || Set.of("summon", "summon_unit", "infuse", "transform", "generate", "clog").contains(o.effect)
                                && o.card < 0)
                    fail();
        }
    }

    /**
     * Accepts a lowercase "namespace:path" id of at most 192 characters; "minecraft:air" passes
     * and "Minecraft:Air" fails.
     */
    public static boolean asset(String id) {
        return id != null && id.length() <= 192 && id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+");
    }

    private static boolean finite(float n, float min, float max) {
        return Float.isFinite(n) && n >= min && n <= max;
    }

    /**
     * Every failed check throws the same message, so callers learn only that the card is invalid,
     * not which field failed.
     */
    private static void fail() {
        throw new IllegalArgumentException("card_authoring_invalid");
    }
}
