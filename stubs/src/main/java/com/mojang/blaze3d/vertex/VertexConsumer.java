// Stand-in for Minecraft (com.mojang.blaze3d): a sink of vertex attributes.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
	VertexConsumer addVertex(float x, float y, float z);
	VertexConsumer setColor(int r, int g, int b, int a);
	VertexConsumer setColor(int argb);
	VertexConsumer setUv(float u, float v);
	VertexConsumer setUv1(int u, int v);
	VertexConsumer setUv2(int u, int v);
	VertexConsumer setUv3(float u, float v);
	VertexConsumer setNormal(float x, float y, float z);
	VertexConsumer setLineWidth(float width);

	default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
		Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
		return addVertex(p.x, p.y, p.z);
	}
	default VertexConsumer setColor(float r, float g, float b, float a) { return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255)); }
	/**
	 * The normal is transformed but never normalized here, whereas Minecraft's pose normalizes it
	 * unless its normals are marked as trusted.
	 */
	default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
		Vector3f n = pose.normal().transform(x, y, z, new Vector3f());
		return setNormal(n.x, n.y, n.z);
	}
	default VertexConsumer setOverlay(int overlay) { return setUv1(overlay & 0xFFFF, overlay >>> 16); }
	default VertexConsumer setLight(int light) { return setUv2(light & 0xFFFF, light >>> 16); }
}
