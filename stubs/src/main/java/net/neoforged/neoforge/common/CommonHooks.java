// Stand-in for NeoForge (net.neoforged), not served: the hooks NeoForge puts into the game; a loot table roll hands its drops to modifyLoot.
package net.neoforged.neoforge.common;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.neoforged.neoforge.common.loot.LootModifierManager;

public final class CommonHooks {
    /** The drops of one roll of the table after the global loot modifiers. */
    public static ObjectArrayList<ItemStack> modifyLoot(Identifier lootTableId, ObjectArrayList<ItemStack> generatedLoot, LootContext context) { return LootModifierManager.apply(generatedLoot, context); }
    private CommonHooks() {}
}
