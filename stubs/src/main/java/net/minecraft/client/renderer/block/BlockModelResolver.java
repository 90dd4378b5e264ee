// Stand-in for Minecraft (net.minecraft), client: picks the model for a block state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelResolver {
	public BlockModelResolver(ModelManager models) {}
	public void update(BlockModelRenderState state, BlockState block, BlockDisplayContext context) { state.block = block; }
}
