// Stand-in for Minecraft (net.minecraft), client: the textures a GUI element samples.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texture, GpuSampler sampler) {
	public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) { return new TextureSetup(texture, sampler); }
}
