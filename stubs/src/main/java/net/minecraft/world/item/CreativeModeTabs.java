// Stand-in for Minecraft (net.minecraft): the creative tabs; rebuilds the contents of every registered tab.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
	public static boolean tryRebuildTabContents(FeatureFlagSet features, boolean hasPermissions, HolderLookup.Provider holders) {
		CreativeModeTab.ItemDisplayParameters parameters = new CreativeModeTab.ItemDisplayParameters(features, hasPermissions, holders);
		for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) tab.buildContents(parameters);
		return true;
	}
	private CreativeModeTabs() {}
}
