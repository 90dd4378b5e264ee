/*
 * Registers the native acquisition trades, then hooks loot-table drops so that
 * CardAcquisition.loot gets each keyed table's identifier and random source and can add stacks to
 * the drops.
 */
package net.lorvifen.minigames.fabric;

import net.lorvifen.minigames.runtime.CardAcquisition;
import net.lorvifen.minigames.runtime.NativeAcquisitionTrades;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;

public final class AcquisitionFabric {
	public static void register() {
		NativeAcquisitionTrades.register();
		// A table with no registry key is skipped, because there is no identifier to pass on.
		LootTableEvents.MODIFY_DROPS.register((table, context, drops) ->
			table.unwrapKey().ifPresent(key -> CardAcquisition.loot(key.identifier().toString(), context.getRandom(), drops::add)));
	}
	private AcquisitionFabric() {
	}
}
