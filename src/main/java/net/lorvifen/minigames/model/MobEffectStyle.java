/*
 * Chooses which of STYLES a card effect is drawn with, and turns a style into a color and a
 * per-slot delay. resolve falls through fixed tiers in order: the authored value, the card's Iron
 * spell style, tables of effect kinds, keyword matches on the card's model text, then faction
 * defaults. The first tier that matches returns.
 */
package net.lorvifen.minigames.model;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Picks the visual style of a card effect and maps styles to colors. An
 * authored style other than "auto" wins; otherwise the card's Iron spell, the
 * effect kind and the card's model decide.
 */
public final class MobEffectStyle {
    public static final List<String> STYLES = List.of("auto", "fire", "frost",
            "storm", "water", "venom", "void", "nature", "steel", "physical");

    public static String resolve(MobCards.Card card, String authored,
                                  String kind) {
        // authored and kind must be non-null because equals is called on them; an authored value
        // other than "auto" is returned without being checked against STYLES.
        if (!authored.equals("auto")) return authored;
        if (card != null && MobIronSpells.find(card.spell()) != null) {
            return MobIronSpells.find(card.spell()).style();
        }
        if (kind.equals("mark")) return "void";
        if (kind.equals("rearm")) return "steel";
        if (kind.equals("bounty")) return "nature";
        if (Set.of("heal", "boost", "engine", "vitality",
                "vitality_tick", "row_boost", "resurrect").contains(kind)) {
            return "nature";
        }
        if (Set.of("armor", "armor_hit", "shield", "shield_hit", "lock", "row_armor")
                .contains(kind)) return "steel";
        if (kind.equals("poison")) return "venom";
        if (Set.of("banish", "move", "reset").contains(kind)) return "void";
        if (card == null) return "physical";
        // Entity, item and properties are joined and lower-cased so the keyword patterns below
        // match anywhere in any of them; the checks run in order, so text containing both "snow"
        // and "water" gives "frost".
        String model = (card.entity() + " " + card.item() + " " + card.properties())
                .toLowerCase(Locale.ROOT);
        if (model.matches(".*(fire|flame|blaze|magma|lava|ghast|ignis|tnt|charmander|charizard|scorbunny).*")) return "fire";
        if (model.matches(".*(snow|ice|frost|stray|glaceon).*")) return "frost";
        if (model.matches(".*(lightning|thunder|pikachu|raichu|electr).*")) return "storm";
        if (model.matches(".*(water|squid|guardian|dolphin|squirtle|piplup|froakie).*")) return "water";
        if (model.matches(".*(spider|witch|poison|bulbasaur).*")) return "venom";
        if (card.faction() == MobFactions.FORMLESS
                || model.matches(".*(ender|shulker|phantom|warden|void).*")) return "void";
        // Cards with no keyword match fall back by faction: FORMLESS was already given void above,
        // IRON gets steel and every other faction gets physical.
        return card.faction() == MobFactions.IRON ? "steel" : "physical";
    }

    public static int color(String style) {
        return switch (style) {
            case "fire" -> 0xffb347;
            case "frost" -> 0xb4ebff;
            case "storm" -> 0xfff1a2;
            case "water" -> 0x66cfff;
            case "venom" -> 0xb0da54;
            case "void" -> 0xcb8eff;
            case "nature" -> 0x9deb9d;
            case "steel" -> 0xd9ecf3;
            // Covers "physical", "auto" and any unknown style.
            default -> 0xf2dcc0;
        };
    }

    /** Delay before an effect reaches a slot; enemy rows count slots from the
     * opposite end. */
    public static int rowDelay(int slot, boolean enemy, int duration) {
        // Own rows count from slot 8 and enemy rows from slot 0, and 60% of the duration is spread
        // over 8 steps; own slot 2 with duration 500 gives travel 6 and round(6/8*500*0.6) = 225.
        int travel = enemy ? slot : 8 - slot;
        return Math.round(travel / 8f * duration * 0.6f);
    }

    private MobEffectStyle() {
    }
}
