// Stand-in for Minecraft (net.minecraft): a loot table (its pools are not simulated; drops come from the loaders' modify hooks).
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
    /** Loader hook on every roll, given the table's drops and the roll's context (the table id among them): the drops to give. */
    public static LootHook modify = (drops, context) -> drops;

    public interface LootHook { ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> drops, LootContext context); }

    /** One roll: the pools' drops (none here), passed through the loader hook. */
    public ObjectArrayList<ItemStack> getRandomItems(LootContext context) { return modify.apply(new ObjectArrayList<>(), context); }
}
