/*
 * Builds a card's display name and tries these sources in order: the fixed stratagem id, a
 * non-blank literal name, a known spell, the built-in card's translation, a Cobblemon species, and
 * finally an entity or item translation key. Each key except the first four has a readable
 * fallback. printName wraps the result in an animated-name template when asked.
 */
package net.lorvifen.minigames.item;

import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobIronSpells;
import net.minecraft.network.chat.Component;

public final class MobCardText {
    public static Component printName(MobCards.Card card, boolean animated) {
        return animated
                ? Component.translatable("ui.lorvifen_minigames.card_animated_name", name(card))
                : name(card);
    }
    public static Component name(MobCards.Card c) {
        // id 4096 is the battle stratagem card
        if (c.id() == 4096) return Component.translatable("ui.lorvifen_minigames.battle_stratagem");
        if (!c.name().isBlank()) return Component.literal(c.name());
        MobIronSpells.Spell spell = MobIronSpells.find(c.spell());
        if (spell != null) return Component.translatable("ui.lorvifen_minigames.spell_" + spell.id());
        // The built-in key is used only when the entity and item still match the built-in card
        // with this id, so a card with edited entity or item gets a generic name.
        if (MobCards.isBuiltin(c.id()) && c.entity().equals(MobCards.card(c.id()).entity())
                && c.item().equals(MobCards.card(c.id()).item()))
            return Component.translatable("card.lorvifen_minigames.card_" + c.id());
        if (c.entity().equals("cobblemon:pokemon") && !c.properties().isBlank()) {
            // The first "species=" token wins, with 8 characters cut for that prefix; otherwise
            // the first token is used, so "eevee shiny" gives "eevee".
            String species = java.util.Arrays.stream(c.properties().split("\\s+"))
                    .filter(part -> part.startsWith("species=")).map(part -> part.substring(8)).findFirst()
                    .orElseGet(() -> c.properties().split("\\s+")[0]);
            species = species.replace("cobblemon:", "");
            return Component.translatableWithFallback("cobblemon.species." + species + ".name", readable(species));
        }
        // Vanilla items map to this mod's card keys, so "minecraft:iron_sword" becomes
        // "card.lorvifen_minigames.iron_sword".
        String key = c.unit() ? "entity." + c.entity().replace(':', '.')
                : c.item().startsWith("minecraft:") ? "card.lorvifen_minigames." + c.item().substring(10)
                : "item." + c.item().replace(':', '.');
        String asset = c.unit() ? c.entity() : c.item();
        // If the id has no colon, indexOf gives -1 and the whole id becomes the fallback text.
        return Component.translatableWithFallback(key, readable(asset.substring(asset.indexOf(':') + 1)));
    }

    private static String readable(String id) {
        // Splits on runs of underscores or slashes and capitalises each part, so "zombie_villager"
        // gives "Zombie Villager". Empty pieces from a leading separator are dropped.
        return java.util.Arrays.stream(id.split("[_/]+")).filter(s -> !s.isEmpty())
                .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                .collect(java.util.stream.Collectors.joining(" "));
    }

    private MobCardText() {
    }
}
