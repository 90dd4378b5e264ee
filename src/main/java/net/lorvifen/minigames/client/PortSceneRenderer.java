/*
 * Renders a PortSceneState into an offscreen texture for the GUI. For each state it sets a
 * perspective or orthographic projection sized to the state's rectangle and selects entity-in-UI
 * lighting. It then copies the recorded submits into the collector so the base renderer draws them
 * into the texture.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;

public final class PortSceneRenderer extends PictureInPictureRenderer<PortSceneState> {
	private final Projection projection = new Projection();
	private final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer("MWENT scene");
	@Override public Class<PortSceneState> getRenderStateClass() { return PortSceneState.class; }
	@Override protected String getTextureLabel() { return "lorvifen_minigames_scene"; }
	@Override protected void renderToTexture(PortSceneState state, PoseStack pose, SubmitNodeCollector collector) {
		int width = state.x1() - state.x0(), height = state.y1() - state.y0();
		// Perspective uses near 0.1, far 120 and the state's fov. Orthographic uses depth -1000 to
		// 1000, so flat GUI scenes with large z offsets are not clipped.
		if (state.perspective()) projection.setupPerspective(0.1F, 120, state.fov(), width, height);
		else projection.setupOrtho(-1000, 1000, width, height, true);
		RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection),
				state.perspective() ? ProjectionType.PERSPECTIVE : ProjectionType.ORTHOGRAPHIC);
		Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
		// Replay the pre-recorded scene submits into this renderer's collector.
		((SubmitNodeStorage) collector).getSubmitsPerOrder().putAll(state.nodes().getSubmitsPerOrder());
	}
	/**
	 * Releases the projection buffer after the base renderer's own resources.
	 */
	@Override public void close() { super.close(); projectionBuffer.close(); }
}
