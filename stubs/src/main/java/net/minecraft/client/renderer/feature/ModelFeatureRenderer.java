// Stand-in for Minecraft (net.minecraft), client: model feature drawing (nothing is drawn).
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
	/** The block-breaking overlay passed along with a block entity. */
	public record CrumblingOverlay(int progress) {}
}
