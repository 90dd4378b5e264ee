/*
 * Draws a fixed platform of blocks as a 560x250 picture-in-picture region centred on (x, y). Every
 * block is rendered into a fresh SubmitNodeStorage through PortBuffers, using one shared
 * PoseStack. The batch is then closed and handed to PortSceneState.submit with an orthographic
 * projection.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

final class PortIntroStage {
	static void draw(GuiGraphicsExtractor graphics, int x, int y) {
		SubmitNodeStorage nodes = new SubmitNodeStorage();
		PortBuffers buffers = new PortBuffers(nodes, new CameraRenderState());
		PoseStack pose = new PoseStack();
		// Moves the origin to the centre of the 560x250 region, half of each size. The negative y
		// scale turns world up into screen up, and each block covers 18 pixels.
		pose.translate(280, 150, 0);
		pose.rotate(new Quaternionf().rotationX(0.44F).rotateY(-0.18F));
		pose.scale(18, -18, 18);
		for (int bx = -13; bx <= 13; bx++) for (int bz = -2; bz <= 3; bz++) {
			// Leave the outer corners of the platform open.
			if (Math.abs(bx) == 13 && (bz == -2 || bz == 3)) continue;
			// The inner area, bx -6..6 and bz -1..2, uses deepslate tile slabs, and the rest of
			// the platform uses blackstone brick slabs.
			Block block = Math.abs(bx) <= 6 && bz >= -1 && bz <= 2 ? Blocks.DEEPSLATE_TILE_SLAB : Blocks.POLISHED_BLACKSTONE_BRICK_SLAB;
			block(buffers, pose, bx, 0, bz, block.defaultBlockState(), 0xB000B0);
		}
		for (int bx = -12; bx <= 12; bx++) {
			// floorMod keeps negative columns on the same grid, so bx -12, -6, 0, 6 and 12 get
			// chiseled deepslate.
			block(buffers, pose, bx, 0, 4, (Math.floorMod(bx, 6) == 0 ? Blocks.CHISELED_DEEPSLATE : Blocks.DEEPSLATE_BRICKS).defaultBlockState(), 0xA000A0);
		}
		for (int bx : new int[]{-10, 10}) {
			block(buffers, pose, bx, 0, 2, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), 0xC000C0);
			block(buffers, pose, bx, 1, 2, (bx < 0 ? Blocks.LANTERN : Blocks.SOUL_LANTERN).defaultBlockState(), 0xF000F0);
		}
		buffers.endBatch();
		PortSceneState.submit(graphics, nodes, x - 280, y - 150, 560, 250, 0, false);
	}

	private static void block(PortBuffers buffers, PoseStack pose, int x, int y, int z, BlockState state, int light) {
		// Push and pop keep each block's offset from adding onto the next one.
		pose.pushPose();
		pose.translate(x, y, z);
		buffers.block(state, pose, light, OverlayTexture.NO_OVERLAY);
		pose.popPose();
	}

	private PortIntroStage() {}
}
