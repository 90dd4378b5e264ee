/*
 * Records vertices in memory as a VertexConsumer. addVertex starts a new Vertex and appends it,
 * and each setter writes into the most recent one. A setter called before any addVertex therefore
 * fails on a null current. freeze gives subclasses a copied list and clears the buffer, and
 * Vertex.write replays one vertex into another consumer.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

class PortVertices implements VertexConsumer {
	protected static final class Vertex {
		/**
		 * Line width defaults to 1, and color defaults to -1, which has every bit set.
		 */
		float x, y, z, u, v, u3, v3, nx, ny, nz, width = 1;
		int color = -1, o0, o1, l0, l1;
		Vertex copy() { Vertex n = new Vertex(); n.x=x;n.y=y;n.z=z;n.u=u;n.v=v;n.u3=u3;n.v3=v3;n.nx=nx;n.ny=ny;n.nz=nz;n.width=width;n.color=color;n.o0=o0;n.o1=o1;n.l0=l0;n.l1=l1; return n; }
		void write(VertexConsumer out) {
			out.addVertex(x, y, z).setUv(u, v).setColor(color).setUv1(o0, o1).setUv2(l0, l1).setUv3(u3, v3).setNormal(nx, ny, nz).setLineWidth(width);
		}
	}

	protected final ArrayList<Vertex> vertices = new ArrayList<>();
	protected Vertex current;

	protected List<Vertex> freeze() {
		// Copies each vertex so that later setter calls on current cannot change the frozen list.
		List<Vertex> result = vertices.stream().map(Vertex::copy).toList();
		vertices.clear();
		return result;
	}

	@Override public VertexConsumer addVertex(float x, float y, float z) {
		current = new Vertex();
		current.x = x; current.y = y; current.z = z;
		vertices.add(current);
		return this;
	}

	/**
	 * Packs the components as ARGB: r 255, g 0, b 0, a 255 gives 0xFFFF0000. Values above 255
	 * spill into the neighbouring bytes.
	 */
	@Override public VertexConsumer setColor(int r, int g, int b, int a) { return setColor((a << 24) | (r << 16) | (g << 8) | b); }
	@Override public VertexConsumer setColor(int color) { current.color = color; return this; }
	@Override public VertexConsumer setUv(float u, float v) { current.u = u; current.v = v; return this; }
	@Override public VertexConsumer setUv1(int a, int b) { current.o0 = a; current.o1 = b; return this; }
	@Override public VertexConsumer setUv2(int a, int b) { current.l0 = a; current.l1 = b; return this; }
	@Override public VertexConsumer setUv3(float a, float b) { current.u3 = a; current.v3 = b; return this; }
	@Override public VertexConsumer setNormal(float x, float y, float z) { current.nx = x; current.ny = y; current.nz = z; return this; }
	@Override public VertexConsumer setLineWidth(float width) { current.width = width; return this; }
}
