// Stand-in for NeoForge (net.neoforged), not served: a global loot modifier, decoded from data/*/loot_modifiers by its serializer codec.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface IGlobalLootModifier {
    /** Takes the drops of a loot table roll and returns the drops to give. */
    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);
    MapCodec<? extends IGlobalLootModifier> codec();
}
