// Stand-in for Minecraft (net.minecraft), client: one GUI element (vertices with a pipeline and texture).
package net.minecraft.client.renderer.state.gui;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

public interface GuiElementRenderState {
	RenderPipeline pipeline();
	TextureSetup textureSetup();
	ScreenRectangle scissorArea();
	ScreenRectangle bounds();
	void buildVertices(VertexConsumer consumer);
}
