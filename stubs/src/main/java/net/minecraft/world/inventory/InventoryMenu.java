// Stand-in for Minecraft (net.minecraft): the player's own menu (id 0) with the game's slot order: 0 result, 1-4 crafting, 5-8 armor, 9-35 main, 36-44 hotbar, 45 offhand.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractContainerMenu {
    public final Player owner;
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.owner = owner;
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 5; i++) addSlot(new Slot(crafting, i, 0, 0));
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        for (int i = 9; i < 36; i++) addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }
}
