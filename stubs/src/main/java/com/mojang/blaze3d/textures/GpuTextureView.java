// Stand-in for Minecraft (com.mojang.blaze3d): a view of a GPU texture (nothing is uploaded).
package com.mojang.blaze3d.textures;

public class GpuTextureView {}
