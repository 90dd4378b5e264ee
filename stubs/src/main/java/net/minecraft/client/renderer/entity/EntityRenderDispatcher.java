// Stand-in for Minecraft (net.minecraft), client: extracts entity render states and takes their draws (nothing is drawn).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
	private final EntityRenderer<Entity, EntityRenderState> renderer = new EntityRenderer<>();

	@SuppressWarnings("unchecked")
	public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) { return renderer; }

	/**
	 * Returns a blank state and ignores the entity, unlike the game, which fills the state from
	 * the entity.
	 */
	public EntityRenderState extractEntity(Entity entity, float partialTick) { return new EntityRenderState(); }

	public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose, SubmitNodeCollector collector) {
		if (collector instanceof SubmitNodeStorage storage) storage.submit(state);
	}
}
