// Stand-in for Minecraft (net.minecraft), client: a texture (nothing is uploaded to a GPU).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
	private final GpuTextureView view = new GpuTextureView();
	private final GpuSampler sampler = new GpuSampler();
	public GpuTextureView getTextureView() { return view; }
	public GpuSampler getSampler() { return sampler; }
	@Override public void close() {}
}
