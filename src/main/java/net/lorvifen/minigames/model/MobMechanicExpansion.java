/*
 * Generates the expansion cards and swaps some of them into starting decks. load builds ten
 * authored cards for each of six factions from the base cards passed in, borrowing one faction
 * unit as the body and summon token of the new cards and up to three cheap units as generated
 * cards or offered choices; scenario supplies the two chapters of each slot-0 card. theme later
 * fetches those cards through MobCards by the same id arithmetic, so ids and slot order must agree
 * between the two.
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;

public final class MobMechanicExpansion {
    /**
     * COUNT equals six factions times the ten cards load builds, and UNITS six times the four unit
     * slots 3 to 6.
     */
    public static final int FIRST = 1700, COUNT = 60, UNITS = 24;

    /**
     * Fills the target and first operation of a fresh Rule, so it relies on Rule starting with one
     * operation already in its list.
     */
    private static MobAuthoredCard.Rule rule(String event, String side, String selection, String effect, int amount) {
        var rule = new MobAuthoredCard.Rule();
        rule.event = event; rule.target.side = side; rule.target.selection = selection;
        rule.operations.get(0).effect = effect; rule.operations.get(0).amount = amount;
        return rule;
    }
    private static void condition(MobAuthoredCard.Rule rule, String kind, String compare, int amount) {
        var condition = new MobAuthoredCard.Condition();
        condition.kind = kind; condition.compare = compare; condition.amount = amount;
        rule.conditions.add(condition);
    }

    /**
     * Builds ten authored cards for each of the six factions, numbered from FIRST in blocks of ten;
     * slots 3 to 6 are units.
     */
    public static List<MobCards.Card> load(List<MobCards.Card> existing) {
        var result = new ArrayList<MobCards.Card>();
        var tags = new String[]{"construct", "beast", "merchant", "agent", "raider", "swarm"};
        int ordinal = 0;
        for (int faction : List.of(0, 1, 2, 3, 5, 6)) {
            // Blocks follow list position, not faction number: faction 5 is fifth, so its cards
            // are 1740 to 1749 with tag raider.
            int first = FIRST + ordinal * 10; String tag = tags[ordinal++];
            // The first model-less unit of the faction lends its entity and properties to the new
            // units; a faction without one makes orElseThrow fail the whole load.
            var resource = existing.stream().filter(candidate -> candidate.faction() == faction && candidate.unit() && candidate.model() == null).findFirst().orElseThrow();
            // Up to three cheap non-gold model-less units in existing order; they fill slot 7's
            // choices and slot 1's generated card, which falls back to the resource when none
            // match.
            var helpers = existing.stream().filter(candidate -> candidate.faction() == faction && candidate.unit() && !candidate.gold() && candidate.provision() <= 5 && candidate.model() == null).limit(3).map(MobCards.Card::id).toList();
            for (int slot = 0; slot < 10; slot++) {
                boolean unit = slot >= 3 && slot <= 6;
                var advanced = new MobAuthoredCard();
                int provision = unit ? 4 : 0;
                // Units get provision 4 and supply 5; other slots get provision 0 and supply 10
                // for slot 0, 7 for slot 1 and 4 otherwise.
                int supply = unit ? 5 : slot == 0 ? 10 : slot == 1 ? 7 : 4;
                MobAuthoredCard.Rule boss;
                switch (slot) {
                    case 0 -> {
                        advanced.advanced.kind = "scenario"; advanced.advanced.statuses.add("doomed"); advanced.advanced.progressTag = tag;
                        advanced.rules.add(boss = rule("deploy", "self", "all", "summon", 2)); boss.operations.get(0).card = resource.id();
                        scenario(advanced, faction, resource.id());
                    }
                    case 1 -> {
                        advanced.advanced.kind = "location"; advanced.advanced.statuses.add("resilience");
                        advanced.rules.add(rule("deploy", "ally", "all", "armor", 1));
                        advanced.rules.add(boss = rule("order", "self", "all", "generate", 0));
                        boss.operations.get(0).card = helpers.isEmpty() ? resource.id() : helpers.get(0);
                    }
                    case 2 -> {
                        advanced.advanced.kind = "trap";
                        if (faction == 1 || faction == 3) advanced.advanced.trapEvent = "enemy_special_played";
                        // Faction 1 boosts the lowest ally by 3; the others hit the highest enemy
                        // with a faction-specific effect, at amount 3 for factions 0 and 5 and 1
                        // otherwise.
                        advanced.rules.add(faction == 1 ? rule("deploy", "ally", "lowest", "boost", 3) : rule("deploy", "enemy", "highest", faction == 2 ? "bounty_strike" : faction == 3 ? "lock" : faction == 5 ? "bleeding" : faction == 6 ? "poison" : "damage", faction == 0 || faction == 5 ? 3 : 1));
                    }
                    case 3 -> {
                        advanced.advanced.counter = 2; advanced.advanced.timer = 2;
                        advanced.rules.add(rule("turn_end", "self", "all", "counter_remove", 1));
                        advanced.rules.add(rule("counter_zero", "self", "all", "shield", 1));
                        advanced.rules.add(rule("timer_expired", "self", "all", "boost", 2));
                    }
                    case 4 -> {
                        MobAuthoredCard.Rule reaction = rule(faction == 1 ? "special_played" : faction == 2 ? "supply_spent" : faction == 5 ? "ally_damaged" : faction == 6 ? "ally_destroyed" : "ally_played", "self", "all", faction == 0 ? "armor" : "boost", 1);
                        if (faction == 0 || faction == 1 || faction == 3) {
                            // Factions 0 and 1 require the event's card to carry a tag (their own,
                            // or nature for faction 1), while faction 3 requires a not_starting
                            // event.
                            var gate = new MobAuthoredCard.Condition(); gate.subject = "event"; gate.kind = faction == 3 ? "not_starting" : "tag"; gate.tag = faction == 1 ? "nature" : tag; gate.amount = 1; reaction.conditions.add(gate);
                        }
                        advanced.rules.add(reaction);
                    }
                    case 5 -> {
                        // deck_boost applies on deploy only when devotion equals 1, and the
                        // turn-end boost only while hand size is 3 or less.
                        condition(boss = rule("deploy", "self", "all", "deck_boost", 1), "devotion", "eq", 1); advanced.rules.add(boss);
                        condition(boss = rule("turn_end", "self", "all", "boost", 1), "hand_size", "le", 3); advanced.rules.add(boss);
                    }
                    case 6 -> {
                        advanced.rules.add(rule("deploy", "enemy", "choose", "clash", 0));
                        advanced.rules.add(rule("deathblow", "self", "all", "boost", 2));
                    }
                    case 7 -> {
                        advanced.advanced.choices.addAll(helpers);
                        advanced.rules.add(rule("deploy", "self", "all", "create", 5));
                    }
                    case 8 -> {
                        boss = rule("deploy", "ally", "choose", "infuse", 0);
                        // first + 4 is this faction's slot-4 unit, which the infusion names.
                        boss.operations.get(0).card = first + 4;
                        advanced.rules.add(boss);
                    }
                    case 9 -> {
                        boss = rule("deploy", "enemy", "choose", "destroy_artifact", 0);
                        boss.target.kind = "artifact";
                        advanced.rules.add(boss);
                    }
                }
                if (unit) {
                    // Slots 3 to 6 hold book, compass, map and golden sword in the main hand,
                    // indexed by slot − 3.
                    advanced.appearance.equipment.put("mainhand", new MobAuthoredCard.Equipment("minecraft:" + List.of("book", "compass", "map", "golden_sword").get(slot - 3), ""));
                }
                String icon = unit ? "paper" : List.of("book", "lectern", "tripwire_hook", "paper", "paper", "paper", "paper", "enchanted_book", "glow_ink_sac", "stone_axe").get(slot);
                // Slot 0 is legendary, slot 1 epic, the rest rare; non-units carry no entity or
                // properties, and each card lists the faction tag in its mechanics.
                result.add(new MobCards.Card(first + slot, faction, unit ? resource.entity() : "", provision, "none", 0, "minecraft:" + icon, supply, slot == 0 || slot == 1, "none", 0, false, 0, false, "", unit ? resource.properties() : "", slot == 0 ? "legendary" : slot == 1 ? "epic" : "rare", null, new MobCardMechanics(List.of(tag), List.of(), null), "", advanced));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Picks an opening and a climax rule per faction and appends them in that order as chapters;
     * token is the resource id used by the summon climaxes.
     */
    private static void scenario(MobAuthoredCard card, int faction, int token) {
        MobAuthoredCard.Rule opening, clímax;
        switch (faction) {
            case 0 -> { opening = rule("deploy", "ally", "all", "armor", 2); clímax = rule("deploy", "ally", "all", "rearm", 2); }
            case 1 -> { opening = rule("deploy", "ally", "all", "heal", 2); clímax = rule("deploy", "self", "all", "summon", 4); clímax.operations.get(0).card = token; }
            case 2 -> { opening = rule("deploy", "self", "all", "provision", 3); clímax = rule("deploy", "enemy", "highest", "bounty_strike", 4); }
            // Faction 3's climax locks the highest enemy under a spying target condition and adds
            // a second operation dealing 3 damage.
            case 3 -> { opening = rule("deploy", "enemy", "highest", "infiltrate", 1); clímax = rule("deploy", "enemy", "highest", "lock", 1); var gate = new MobAuthoredCard.Condition(); gate.subject = "target"; gate.kind = "spying"; gate.amount = 1; clímax.conditions.add(gate); var strike = new MobAuthoredCard.Operation(); strike.effect = "damage"; strike.amount = 3; clímax.operations.add(strike); }
            case 5 -> { opening = rule("deploy", "ally", "all", "heal", 2); clímax = rule("deploy", "ally", "lowest", "blood_rite", 5); }
            default -> { opening = rule("deploy", "ally", "all", "seed", 1); clímax = rule("deploy", "self", "all", "summon", 4); clímax.operations.get(0).card = token; }
        }
        card.advanced.chapters.add(opening); card.advanced.chapters.add(clímax);
    }

    /** Swaps six of the faction's expansion cards into the deck, keeping each swap only if the deck stays valid. */
    public static List<Integer> theme(int faction, List<Integer> starting) {
        var deck = new ArrayList<>(starting);
        // Recomputes load's block start from the faction's position in the same list, so faction 6
        // starts at 1750.
        int base = FIRST + List.of(0, 1, 2, 3, 5, 6).indexOf(faction) * 10;
        for (int candidateId : List.of(base, base + 2, base + 3, base + 4, base + 6, base + 7)) {
            var candidate = MobCards.card(candidateId); int target = -1;
            for (int i = 0; i < deck.size(); i++) {
                var slot = MobCards.card(deck.get(i));
                // Picks the highest-provision base card (id below FIRST) of the same unit kind,
                // taking the first on ties; excluding ids at or above FIRST keeps earlier swaps
                // from being replaced.
                if (slot.id() < FIRST && slot.unit() == candidate.unit() && (target < 0 || slot.provision() > MobCards.card(deck.get(target)).provision())) target = i;
            }
            // Keeps the swap only if MobCards.validDeck accepts the deck, otherwise restores the
            // replaced id; with no target the candidate is skipped.
            if (target >= 0) { int previous = deck.set(target, candidateId); if (!MobCards.validDeck(faction, deck)) deck.set(target, previous); }
        }
        return List.copyOf(deck);
    }

    private MobMechanicExpansion() {}
}
