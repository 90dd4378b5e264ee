// Stand-in for Minecraft (net.minecraft), client: a GPU buffer for projection matrices (nothing is uploaded).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class ProjectionMatrixBuffer implements AutoCloseable {
	private final GpuBufferSlice slice = new GpuBufferSlice();
	public ProjectionMatrixBuffer(String label) {}
	public GpuBufferSlice getBuffer(Projection projection) { return slice; }
	@Override public void close() {}
}
