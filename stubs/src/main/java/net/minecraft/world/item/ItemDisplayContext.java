// Stand-in for Minecraft (net.minecraft): where an item model is shown.
package net.minecraft.world.item;

public enum ItemDisplayContext { GUI, FIXED }
