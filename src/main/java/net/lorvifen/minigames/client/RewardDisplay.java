/*
 * Gives each reward definition an icon id, an item stack and a display name for the client UI.
 * Pokémon rewards use a poké ball and a translated species name, and drm rewards read their item
 * and type from their action. Item and symbol rewards build stacks through RouletteItems when a
 * level is loaded; everything else parses the icon id as an item, falling back to an egg.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.PokemonReward;
import net.lorvifen.minigames.model.RewardDefinition;
import net.lorvifen.minigames.runtime.RouletteItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class RewardDisplay {
    static String icon(RewardDefinition reward) {
        if (reward.type.equals("pokemon")) return "cobblemon:poke_ball";
        // A drm reward without an action, or whose action has no itemId, shows a command block.
        if (reward.type.equals("drm")) return reward.action == null
                ? "minecraft:command_block"
                : DrmRewardActions.string(reward.action, "itemId", "minecraft:command_block");
        return reward.id;
    }

    static ItemStack stack(RewardDefinition reward) {
        Minecraft mc = Minecraft.getInstance();
        // Needs the level's registry access; without a level these fall through to the icon-id
        // lookup.
        if ((reward.type.equals("item") || reward.type.equals("symbol")) && mc.level != null)
            return RouletteItems.stack(reward, mc.level.registryAccess());
        Identifier id = Identifier.tryParse(icon(reward));
        // An unparsable or unregistered icon id shows an egg.
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? new ItemStack(BuiltInRegistries.ITEM.getValue(id)) : new ItemStack(Items.EGG);
    }

    static Component name(RewardDefinition reward) {
        if (reward.type.equals("pokemon")) {
            try {
                PokemonReward pokemon = reward.pokemon == null
                        ? PokemonReward.fromProperties(reward.id) : reward.pokemon;
                // Removes any namespace before building the key: "cobblemon:bulbasaur" gives
                // "cobblemon.species.bulbasaur.name".
                String species = pokemon.species.contains(":")
                        ? pokemon.species.substring(pokemon.species.indexOf(':') + 1)
                        : pokemon.species;
                String key = "cobblemon.species." + species + ".name";
                // Falls back to the raw species string when the key has no translation.
                return Component.translatable("ui.lorvifen_minigames.pokemon_reward_label",
                        Language.getInstance().has(key)
                                ? I18n.get(key) : pokemon.species, pokemon.level);
            } catch (RuntimeException ex) { return Component.literal(reward.id); }
        }
        if (reward.type.equals("drm")) return DrmRewardActions.label(reward.action == null
                ? "item" : DrmRewardActions.string(reward.action, "type", "item"));
        ItemStack stack = stack(reward);
        // An empty stack shows the raw reward id instead of an empty name.
        return stack.isEmpty() ? Component.literal(reward.id) : stack.getHoverName();
    }

    private RewardDisplay() {}
}
