// Stand-in for Minecraft (net.minecraft), client: the game renderer, holding the lighting and the camera; draws the level part of a frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
	private final Lighting lighting = new Lighting();
	private final Camera mainCamera = new Camera();
	public Lighting lighting() { return lighting; }
	public Camera getMainCamera() { return mainCamera; }

	/** The level part of a frame, seen from the local player. */
	public void renderLevel(float partialTick) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) return;
		mainCamera.setup(mc.player);
		mc.levelRenderer.renderLevel(mc.level, mainCamera, partialTick);
	}
}
