/*
 * Collects textured GUI vertices into quads and turns each finished quad into a GUI element render
 * state. Vertices build up through the inherited VertexConsumer calls. setColor applies the tint,
 * and once four vertices are present it freezes them, works out an integer bounding box, and adds
 * a Quad with the texture and the current scissor to the graphics' render state. The Quad later
 * replays its stored vertices through the textured GUI pipeline at z = 0.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

final class PortGuiVertices extends PortVertices {
	private final PortGuiAccess graphics;
	private final TextureSetup texture;

	PortGuiVertices(GuiGraphicsExtractor graphics, Identifier id) {
		this.graphics = (PortGuiAccess) graphics;
		AbstractTexture nativeTexture = Minecraft.getInstance().getTextureManager().getTexture(id);
		texture = TextureSetup.singleTexture(nativeTexture.getTextureView(), nativeTexture.getSampler());
	}

	@Override
	public VertexConsumer setColor(int color) {
		super.setColor(PortGui.multiplyTint(color));
		// Once a full quad has been collected, hand it to the GUI render state.
		if (vertices.size() != 4) return this;
		// freeze copies and clears the list, so the next addVertex starts a new quad; any setter
		// called on the fourth vertex after setColor is lost, because that vertex has already been
		// copied.
		var quad = freeze();
		graphics.minigames$state().addGuiElement(new Quad(quad, texture, graphics.minigames$scissor(), bounds(quad)));
		return this;
	}

	private static ScreenRectangle bounds(List<Vertex> quad) {
		float x = Float.POSITIVE_INFINITY, y = x, right = Float.NEGATIVE_INFINITY, bottom = right;
		for (Vertex v : quad) {
			x = Math.min(x, v.x);
			y = Math.min(y, v.y);
			right = Math.max(right, v.x);
			bottom = Math.max(bottom, v.y);
		}
		// Floors the minimum and ceils the maximum so the box covers every partial pixel, with at
		// least 1 in each size: x from 2.5 to 4.2 gives x 2 and width 5 - 2 = 3, and a quad of
		// zero width still gets width 1.
		return new ScreenRectangle((int) Math.floor(x), (int) Math.floor(y),
				Math.max(1, (int) Math.ceil(right) - (int) Math.floor(x)), Math.max(1, (int) Math.ceil(bottom) - (int) Math.floor(y)));
	}

	private record Quad(List<Vertex> vertices, TextureSetup textureSetup, ScreenRectangle scissorArea, ScreenRectangle bounds)
			implements GuiElementRenderState {
		@Override public RenderPipeline pipeline() { return RenderPipelines.GUI_TEXTURED; }
		@Override public void buildVertices(VertexConsumer consumer) {
			for (Vertex v : vertices) consumer.addVertex(v.x, v.y, 0).setUv(v.u, v.v).setColor(v.color);
		}
	}
}
