/*
 * Checks, names and charges minigame prices paid in items or in a named currency provider. Items
 * are handled here through a one-item stack looked up by currency id. Any other provider goes to
 * DrmPayments, but only when lorvifen_rpg_maker is loaded; without that mod such a currency is
 * unavailable, shows its raw id and cannot be charged.
 */
package net.lorvifen.minigames.runtime;

import net.lorvifen.minigames.Minigames;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Server-only currency operations that keep optional DRM types out of fallbacks. */
public final class MinigamesPayment {
    public static boolean available(String provider, String currencyId) {
        if (provider.equals("item"))
            return !RewardService.stack(currencyId, 1).isEmpty();
        return Minigames.loaded.test("lorvifen_rpg_maker") && DrmPayments.available(provider, currencyId);
    }

    public static String displayName(String provider, String currencyId) {
        if (provider.equals("item"))
            return RewardService.stack(currencyId, 1).getHoverName().getString();
        return Minigames.loaded.test("lorvifen_rpg_maker") ? DrmPayments.displayName(provider, currencyId)
                : currencyId;
    }

    public static boolean take(ServerPlayer player, String provider, String currencyId,
            long amount) {
        // Zero or negative amounts are never charged and report failure.
        if (amount <= 0) return false;
        if (!provider.equals("item"))
            return Minigames.loaded.test("lorvifen_rpg_maker") && DrmPayments.take(player, provider, currencyId, amount);
        ItemStack expected = RewardService.stack(currencyId, 1);
        if (expected.isEmpty()) return false;
        Inventory inventory = player.getInventory();
        long available = 0;
        // This first pass only counts, so nothing is removed when the player has too few; matching
        // is by item alone, across every inventory slot.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(expected.getItem())) available += inventory.getItem(i).getCount();
        }
        if (available < amount) return false;
        long remaining = amount;
        for (int i = 0; i < inventory.getContainerSize() && remaining > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(expected.getItem())) continue;
            // The minimum never exceeds the stack count, so the int cast keeps its value; for
            // example, 70 owed over stacks of 64 and 10 takes 64, then 6.
            int taken = (int) Math.min(remaining, stack.getCount());
            stack.shrink(taken);
            remaining -= taken;
        }
        // Marks the inventory changed and pushes the open menu's slots so the client sees the
        // removed items.
        inventory.setChanged();
        player.containerMenu.broadcastChanges();
        return true;
    }

    private MinigamesPayment() {
    }
}
