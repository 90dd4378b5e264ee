/*
 * Carries a recorded scene, its screen rectangle, projection choice and GUI transform to
 * PortSceneRenderer, with scale fixed at 1. submit copies the current pose, reads the scissor,
 * computes the clipped bounds and registers the state with the GUI render state.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

public record PortSceneState(SubmitNodeStorage nodes, int x0, int y0, int x1, int y1, float fov, boolean perspective,
		Matrix3x2fc pose, ScreenRectangle scissorArea, ScreenRectangle bounds) implements PictureInPictureRenderState {
	@Override public float scale() { return 1; }

	public static void submit(GuiGraphicsExtractor graphics, SubmitNodeStorage nodes, int x, int y, int width, int height,
			float fov, boolean perspective) {
		PortGuiAccess access = (PortGuiAccess) graphics;
		// Copies the pose so that later changes to the graphics pose do not alter the stored
		// state.
		Matrix3x2f pose = new Matrix3x2f(graphics.pose());
		ScreenRectangle clip = access.minigames$scissor();
		access.minigames$state().addPicturesInPictureState(new PortSceneState(nodes, x, y, x + width, y + height, fov, perspective,
				pose, clip, PictureInPictureRenderState.getBounds(x, y, x + width, y + height, pose, clip)));
	}
}
