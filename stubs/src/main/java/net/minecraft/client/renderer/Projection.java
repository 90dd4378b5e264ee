// Stand-in for Minecraft (net.minecraft), client: a projection set up as perspective or orthographic (nothing is drawn with it).
package net.minecraft.client.renderer;

public class Projection {
	public void setupPerspective(float zNear, float zFar, float fov, float width, float height) {}
	public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) {}
}
