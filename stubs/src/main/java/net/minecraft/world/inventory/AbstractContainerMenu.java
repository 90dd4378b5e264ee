// Stand-in for Minecraft (net.minecraft): an open menu: id, slots, carried stack and state id (syncing to clients does nothing).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    protected AbstractContainerMenu(int containerId) { this.containerId = containerId; }
    protected Slot addSlot(Slot slot) { slot.index = slots.size(); slots.add(slot); return slot; }
    public Slot getSlot(int index) { return slots.get(index); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { return stateId = stateId + 1 & 32767; }
    /**
     * Both do nothing here, whereas Minecraft sends changed slots and the carried stack to the
     * client.
     */
    public void broadcastChanges() {}
    public void sendAllDataToRemote() {}
    public boolean stillValid(Player player) { return true; }
    public void removed(Player player) {}
}
