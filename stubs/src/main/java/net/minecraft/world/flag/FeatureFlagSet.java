// Stand-in for Minecraft (net.minecraft): the enabled feature flags (all features are on).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
	public static final FeatureFlagSet ALL = new FeatureFlagSet();
	private FeatureFlagSet() {}
}
