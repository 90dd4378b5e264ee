// Stand-in for Minecraft (com.mojang.blaze3d): render system calls (nothing is drawn).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public final class RenderSystem {
	public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {}
	private RenderSystem() {}
}
