// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the shop's item-currency payments.
package net.lorvifen.gameeditor.shop;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class ShopInventoryService {
    /**
     * Takes amount items of the currency's kind from the inventory only when all are there;
     * simulate only checks. Returns whether the amount is (or was) there.
     */
    public static boolean takeItemCurrency(ServerPlayer player, ItemStack currency, boolean simulate, long amount) {
        if (currency.isEmpty() || amount <= 0) return false;
        Inventory inventory = player.getInventory();
        long have = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) if (inventory.getItem(i).is(currency.getItem())) have += inventory.getItem(i).getCount();
        if (have < amount || simulate) return have >= amount;
        for (int i = 0; i < inventory.getContainerSize() && amount > 0; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.is(currency.getItem())) continue;
            int taken = (int) Math.min(amount, stack.getCount());
            stack.shrink(taken);
            amount -= taken;
        }
        inventory.setChanged();
        return true;
    }

    private ShopInventoryService() {}
}
