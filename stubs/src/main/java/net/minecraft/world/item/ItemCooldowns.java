// Stand-in for Minecraft (net.minecraft): per-player item cooldowns measured against a tick clock.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.LongSupplier;

public class ItemCooldowns {
    private final Map<Item, Long> until = new HashMap<>();
    private final LongSupplier clock;
    public ItemCooldowns(LongSupplier clock) { this.clock = clock; }
    /**
     * Keyed by item here; Minecraft keys cooldowns by the stack's cooldown group.
     */
    public void addCooldown(ItemStack stack, int ticks) { until.put(stack.getItem(), clock.getAsLong() + ticks); }
    public boolean isOnCooldown(ItemStack stack) { return until.getOrDefault(stack.getItem(), Long.MIN_VALUE) > clock.getAsLong(); }
}
