// Stand-in for Minecraft (net.minecraft): tooltip detail flag.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false, ADVANCED = () -> true;
    boolean isAdvanced();
    default boolean isCreative() { return false; }
}
