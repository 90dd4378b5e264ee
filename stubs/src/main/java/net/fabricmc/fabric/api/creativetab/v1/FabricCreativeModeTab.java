// Stand-in for Fabric (net.fabricmc): the creative tab builder for mods.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;

public final class FabricCreativeModeTab {
    public static CreativeModeTab.Builder builder() { return CreativeModeTab.builder(); }
    private FabricCreativeModeTab() {}
}
