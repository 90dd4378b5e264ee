// Stand-in for Minecraft (net.minecraft): player inventory: 36 main slots (0-8 hotbar), armor 36-39, offhand 40; selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer implements Container {
    public static final int INVENTORY_SIZE = 36, SLOT_OFFHAND = 40;
    public final Player player;
    private int selected;
    public Inventory(Player player) { super(41); this.player = player; }
    public int getSelectedSlot() { return selected; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selected = slot; }
    public ItemStack getSelectedItem() { return getItem(selected); }
    public void setSelectedItem(ItemStack stack) { setItem(selected, stack); }
    public int getNonEquipmentItemsSize() { return INVENTORY_SIZE; }
    public int countItem(Item item) { int n = 0; for (int i = 0; i < getContainerSize(); i++) if (getItem(i).is(item)) n += getItem(i).getCount(); return n; }
    public int getFreeSlot() { for (int i = 0; i < INVENTORY_SIZE; i++) if (getItem(i).isEmpty()) return i; return -1; }
    /** Moves as much of the stack as fits into the main slots, topping up equal stacks first; returns whether anything moved. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // Tops up the selected slot, then slots 0 to 35, then fills empty slots from 0; unlike
        // Minecraft, the offhand slot is never topped up.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = pass == 0 ? -1 : 0; k < INVENTORY_SIZE && !stack.isEmpty(); k++) {
                int i = k < 0 ? selected : k;
                ItemStack here = getItem(i);
                int room = Math.min(stack.getMaxStackSize(), getMaxStackSize());
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack) && here.getCount() < room) { int n = Math.min(stack.getCount(), room - here.getCount()); here.grow(n); stack.shrink(n); }
                else if (pass == 1 && here.isEmpty()) setItem(i, stack.split(Math.min(stack.getCount(), room)));
            }
        }
        if (stack.getCount() < before) setChanged();
        return stack.getCount() < before;
    }
}
