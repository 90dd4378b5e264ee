// Stand-in for Minecraft (net.minecraft), client: takes the 3D draws of a frame (geometry, text, models).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

public interface SubmitNodeCollector {
	interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }

	void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer);
	void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int color, int background, int outline);
}
