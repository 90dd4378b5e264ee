// Stand-in for Minecraft (net.minecraft), client: a texture made from an image in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private final NativeImage pixels;
	public DynamicTexture(Supplier<String> label, NativeImage pixels) { this.pixels = pixels; }
	@Override public void close() { pixels.close(); }
}
