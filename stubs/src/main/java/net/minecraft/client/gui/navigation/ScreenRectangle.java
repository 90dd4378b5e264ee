// Stand-in for Minecraft (net.minecraft), client: an integer GUI rectangle.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int left, int top, int width, int height) {
	private static final ScreenRectangle EMPTY = new ScreenRectangle(0, 0, 0, 0);
	public static ScreenRectangle empty() { return EMPTY; }
	public int right() { return left + width; }
	public int bottom() { return top + height; }
	public boolean containsPoint(int x, int y) { return x >= left && x < right() && y >= top && y < bottom(); }

	/** The overlap of both rectangles, or null when they do not overlap. */
	public ScreenRectangle intersection(ScreenRectangle other) {
		int l = Math.max(left, other.left), t = Math.max(top, other.top), r = Math.min(right(), other.right()), b = Math.min(bottom(), other.bottom());
		return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
	}

	/** Moves the two corners through the pose (meant for translations and scales). */
	public ScreenRectangle transformAxisAligned(Matrix3x2fc pose) {
		Vector2f a = pose.transformPosition(left, top, new Vector2f()), b = pose.transformPosition(right(), bottom(), new Vector2f());
		return box(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
	}

	/** The bounding box of all four corners moved through the pose. */
	public ScreenRectangle transformMaxBounds(Matrix3x2fc pose) {
		float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
		for (int i = 0; i < 4; i++) {
			Vector2f p = pose.transformPosition(i % 2 == 0 ? left : right(), i < 2 ? top : bottom(), new Vector2f());
			x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y); x1 = Math.max(x1, p.x); y1 = Math.max(y1, p.y);
		}
		return box(x0, y0, x1, y1);
	}

	private static ScreenRectangle box(float x0, float y0, float x1, float y1) {
		int l = (int) Math.floor(x0), t = (int) Math.floor(y0);
		return new ScreenRectangle(l, t, (int) Math.ceil(x1) - l, (int) Math.ceil(y1) - t);
	}
}
