// Stand-in for Minecraft (net.minecraft): a loot table (its pools are not simulated; drops come from the loaders' modify events).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();
}
