// Stand-in for Minecraft (com.mojang.blaze3d): a texture sampler (nothing is uploaded).
package com.mojang.blaze3d.textures;

public class GpuSampler {}
