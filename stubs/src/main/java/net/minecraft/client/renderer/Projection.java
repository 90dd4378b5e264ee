// Stand-in for Minecraft (net.minecraft), client: a projection matrix set up as perspective or orthographic.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

public class Projection {
	private final Matrix4f matrix = new Matrix4f();
	public void setupPerspective(float zNear, float zFar, float fov, float width, float height) { matrix.setPerspective((float) Math.toRadians(fov), width / height, zNear, zFar); }
	public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) { matrix.setOrtho(0, width, invertY ? height : 0, invertY ? 0 : height, zNear, zFar); }
	public Matrix4f getMatrix() { return matrix; }
}
