// Stand-in for Minecraft (net.minecraft): left or right click on a slot.
package net.minecraft.world.inventory;

public enum ClickAction { PRIMARY, SECONDARY }
