// Stand-in for Minecraft (net.minecraft), client: a block entity renderer (extract a state, then submit its draws).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
	S createRenderState();

	default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
		state.blockPos = blockEntity.getBlockPos();
		state.blockState = blockEntity.getBlockState();
		state.blockEntityType = blockEntity.getType();
	}

	default int getViewDistance() { return 64; }

	/** Drawn while the block's centre is within the view distance of the camera. */
	default boolean shouldRender(T blockEntity, Vec3 camera) { return Vec3.atCenterOf(blockEntity.getBlockPos()).distanceTo(camera) < getViewDistance(); }

	void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera);
}
