// Stand-in for Fabric (net.fabricmc): loot events; the host passes each table's drops through MODIFY_DROPS.
package net.fabricmc.fabric.api.loot.v3;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Fabric's class also has REPLACE, MODIFY and ALL_LOADED; only MODIFY_DROPS exists here.
 */
public final class LootTableEvents {
    public static final Event<ModifyDrops> MODIFY_DROPS = new Event<>(ls -> (table, context, drops) -> ls.forEach(l -> l.modifyLootTableDrops(table, context, drops)));

    public interface ModifyDrops { void modifyLootTableDrops(Holder<LootTable> table, LootContext context, List<ItemStack> drops); }
    private LootTableEvents() {}
}
