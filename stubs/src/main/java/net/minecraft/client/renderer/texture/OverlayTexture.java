// Stand-in for Minecraft (net.minecraft), client: packing of the overlay (white flash and hurt tint) coordinates.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
	public static final int NO_OVERLAY = pack(0, 10);
	public static int u(float whiteOverlay) { return (int) (whiteOverlay * 15.0F); }
	public static int v(boolean hurt) { return hurt ? 3 : 10; }
	public static int pack(int u, int v) { return u | v << 16; }
	private OverlayTexture() {}
}
