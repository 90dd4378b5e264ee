// Stand-in for Minecraft (net.minecraft), client: a block model ready to be drawn (nothing is drawn).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelRenderState {
	BlockState block;
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
		if (block != null && collector instanceof SubmitNodeStorage storage) storage.submit(block);
	}
}
