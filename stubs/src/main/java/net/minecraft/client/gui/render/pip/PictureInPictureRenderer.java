// Stand-in for Minecraft (net.minecraft), client: draws a picture-in-picture state into its own texture (never run here).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
	public abstract Class<T> getRenderStateClass();
	protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);
	protected abstract String getTextureLabel();
	protected float getTranslateY(int height, int guiScale) { return height; }
	@Override public void close() {}
}
