// Stand-in for Minecraft (net.minecraft), client: the state of a picture drawn into a GUI box by its own renderer.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2fc;

public interface PictureInPictureRenderState {
	int x0();
	int y0();
	int x1();
	int y1();
	float scale();
	Matrix3x2fc pose();
	ScreenRectangle scissorArea();
	ScreenRectangle bounds();

	/** The box moved by the pose, cut to the scissor; null when nothing of it is visible. */
	static ScreenRectangle getBounds(int x0, int y0, int x1, int y1, Matrix3x2fc pose, ScreenRectangle scissor) {
		ScreenRectangle box = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformMaxBounds(pose);
		return scissor == null ? box : scissor.intersection(box);
	}
}
