// Stand-in for Minecraft (net.minecraft): a fixed-size list of item slots.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * setChanged does nothing and stillValid always allows by default here, whereas each Minecraft
 * container supplies its own.
 */
public interface Container {
    int getContainerSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack stack);
    default int getMaxStackSize() { return 99; }
    default void setChanged() {}
    default boolean stillValid(Player player) { return true; }
    default boolean isEmpty() { for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false; return true; }
    default ItemStack removeItem(int slot, int count) { ItemStack s = getItem(slot); ItemStack part = s.isEmpty() || count <= 0 ? ItemStack.EMPTY : s.split(count); if (!part.isEmpty()) setChanged(); return part; }
    default ItemStack removeItemNoUpdate(int slot) { ItemStack s = getItem(slot); setItem(slot, ItemStack.EMPTY); return s; }
    default void clearContent() { for (int i = 0; i < getContainerSize(); i++) setItem(i, ItemStack.EMPTY); }
}
