// Stand-in for Minecraft (net.minecraft), client: what a block entity renderer knows in one frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
	public BlockPos blockPos;
	public BlockState blockState;
	public BlockEntityType<?> blockEntityType;
	public int lightCoords = 0x00F000F0;
}
