// Stand-in for Minecraft (com.mojang.blaze3d): a slice of a GPU buffer (nothing is uploaded).
package com.mojang.blaze3d.buffers;

public class GpuBufferSlice {}
