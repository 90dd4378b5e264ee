// Stand-in for Minecraft (net.minecraft), client: the level renderer: each frame, the block entities near the camera are extracted by their renderers, then submitted (nothing is drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.joml.Quaternionf;

public class LevelRenderer {
	/** One renderer per block entity type, created on first use from the registered providers. */
	private final Map<BlockEntityType<?>, Optional<BlockEntityRenderer<BlockEntity, BlockEntityRenderState>>> renderers = new HashMap<>();
	private final List<BlockEntityRenderState> blockEntityRenderStates = new ArrayList<>();
	private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

	/** The block entity states of the last frame. */
	public List<BlockEntityRenderState> blockEntityRenderStates() { return blockEntityRenderStates; }
	/** What the last frame submitted. */
	public SubmitNodeStorage submitNodeStorage() { return submitNodeStorage; }

	@SuppressWarnings("unchecked")
	private BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer(BlockEntityType<?> type) {
		return renderers.computeIfAbsent(type, t -> Optional.ofNullable((BlockEntityRenderer<BlockEntity, BlockEntityRenderState>) BlockEntityRenderers.create(t))).orElse(null);
	}

	/** Extracts the block entities the camera sees, then submits each state, posed relative to the camera. */
	public void renderLevel(ClientLevel level, Camera camera, float partialTick) {
		blockEntityRenderStates.clear();
		submitNodeStorage.getSubmitsPerOrder().clear();
		for (BlockEntity entity : level.blockEntities()) {
			BlockEntityRenderer<BlockEntity, BlockEntityRenderState> renderer = renderer(entity.getType());
			if (renderer == null || !renderer.shouldRender(entity, camera.position())) continue;
			BlockEntityRenderState state = renderer.createRenderState();
			renderer.extractRenderState(entity, state, partialTick, camera.position(), null);
			blockEntityRenderStates.add(state);
		}
		CameraRenderState cameraState = new CameraRenderState();
		cameraState.pos = camera.position();
		cameraState.orientation = new Quaternionf(camera.rotation());
		for (BlockEntityRenderState state : blockEntityRenderStates) {
			PoseStack pose = new PoseStack();
			pose.translate(state.blockPos.getX() - cameraState.pos.x, state.blockPos.getY() - cameraState.pos.y, state.blockPos.getZ() - cameraState.pos.z);
			renderer(state.blockEntityType).submit(state, pose, submitNodeStorage, cameraState);
		}
	}
}
