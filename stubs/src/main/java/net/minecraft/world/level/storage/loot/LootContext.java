// Stand-in for Minecraft (net.minecraft): the level, random source and table id of one loot roll.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

public class LootContext {
    private final ServerLevel level;
    private final RandomSource random;
    private final Identifier tableId;
    public LootContext(ServerLevel level, RandomSource random, Identifier tableId) { this.level = level; this.random = random; this.tableId = tableId; }
    public ServerLevel getLevel() { return level; }
    public RandomSource getRandom() { return random; }
    public Identifier getQueriedLootTableId() { return tableId; }
}
