// Stand-in for Minecraft (com.mojang.blaze3d): a stack of 3D poses (position and normal matrices).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/**
 * Stacks pose and normal matrices; pushPose copies the top.
 */
public class PoseStack {
	public static final class Pose {
		private final Matrix4f pose;
		private final Matrix3f normal;
		Pose(Matrix4f pose, Matrix3f normal) { this.pose = pose; this.normal = normal; }
		public Matrix4f pose() { return pose; }
		public Matrix3f normal() { return normal; }
	}

	private final ArrayDeque<Pose> stack = new ArrayDeque<>();

	public PoseStack() { stack.push(new Pose(new Matrix4f(), new Matrix3f())); }

	public Pose last() { return stack.peek(); }
	public void pushPose() { Pose p = last(); stack.push(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal))); }
	public void popPose() { stack.pop(); }
	public boolean isEmpty() { return stack.size() == 1; }
	public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }
	public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
	/**
	 * Uniform scales still scale normals, unlike Minecraft, which skips positive uniform scales.
	 */
	public void scale(float x, float y, float z) { last().pose.scale(x, y, z); if (x != 0 && y != 0 && z != 0) last().normal.scale(1 / x, 1 / y, 1 / z); }
	public void rotate(Quaternionfc rotation) { last().pose.rotate(rotation); last().normal.rotate(rotation); }
}
