// Stand-in for Minecraft (net.minecraft), client: GUI drawing onto a Java2D image (fills, lines, text, placeholder blits, scissor).
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Draws at once onto a Java2D image, in call order, with an AWT monospaced font and flat
 * placeholder colours, where Minecraft renders with its own font and textures; the pose matrix
 * becomes the AWT transform and the top scissor rectangle becomes the clip.
 */
public class GuiGraphicsExtractor {
	/** Flat colours that stand in for textures and item icons. */
	public static final int TEXTURE_PLACEHOLDER = 0xFF8A8F99, ITEM_PLACEHOLDER = 0xFF6FA04A;
	private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

	private final BufferedImage image;
	private final Graphics2D canvas;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final ArrayDeque<ScreenRectangle> scissors = new ArrayDeque<>();
	final GuiRenderState guiRenderState;
	private Runnable tooltip;

	public GuiGraphicsExtractor(BufferedImage image) {
		this.image = image;
		this.canvas = image.createGraphics();
		canvas.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		canvas.setComposite(AlphaComposite.SrcOver);
		this.guiRenderState = new GuiRenderState(this::fillScreen);
	}

	public int guiWidth() { return image.getWidth(); }
	public int guiHeight() { return image.getHeight(); }
	public Matrix3x2fStack pose() { return pose; }
	/** Layers only order the drawing; here everything is drawn at once in call order. */
	public void nextStratum() {}

	private Graphics2D prepare(int color) {
		canvas.setTransform(new AffineTransform());
		ScreenRectangle clip = scissors.peek();
		canvas.setClip(clip == null ? null : new Rectangle(clip.left(), clip.top(), clip.width(), clip.height()));
		canvas.setTransform(new AffineTransform(pose.m00(), pose.m01(), pose.m10(), pose.m11(), pose.m20(), pose.m21()));
		canvas.setPaint(new Color(color, true));
		return canvas;
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		if ((color >>> 24) == 0) return;
		prepare(color).fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
	}

	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		Graphics2D g = prepare(top);
		g.setPaint(new GradientPaint(0, y0, new Color(top, true), 0, y1, new Color(bottom, true)));
		g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
	}

	public void horizontalLine(int x0, int x1, int y, int color) { fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color); }
	public void verticalLine(int x, int y0, int y1, int color) { fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color); }

	public void outline(int x, int y, int width, int height, int color) {
		fill(x, y, x + width, y + 1, color);
		fill(x, y + height - 1, x + width, y + height, color);
		fill(x, y + 1, x + 1, y + height - 1, color);
		fill(x + width - 1, y + 1, x + width, y + height - 1, color);
	}

	/** Text with a shadow one pixel down and right; each character takes Font.ADVANCE pixels. */
	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		// § formatting codes are drawn as plain characters here, while Minecraft's font applies
		// them.
		if (text == null || text.isEmpty() || (color >>> 24) == 0) return;
		if (shadow) glyphs(text, x + 1, y + 1, (color & 0xFF000000) | ((color & 0xFCFCFC) >> 2));
		glyphs(text, x, y, color);
	}

	private void glyphs(String text, int x, int y, int color) {
		Graphics2D g = prepare(color);
		g.setFont(GLYPHS);
		int i = 0;
		for (int offset = 0; offset < text.length(); i++) {
			int codepoint = text.codePointAt(offset);
			g.drawString(Character.toString(codepoint), x + i * Font.ADVANCE, y + 7);
			offset += Character.charCount(codepoint);
		}
	}

	public void text(Font font, String text, int x, int y, int color) { text(font, text, x, y, color, true); }
	/**
	 * The component's styles are dropped and its plain text is drawn in the one colour; Minecraft
	 * draws each styled part with its own colour and format.
	 */
	public void text(Font font, Component text, int x, int y, int color, boolean shadow) { text(font, text == null ? null : text.getString(), x, y, color, shadow); }
	public void text(Font font, Component text, int x, int y, int color) { text(font, text, x, y, color, true); }
	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) { text(font, Font.plain(text), x, y, color, shadow); }
	public void text(Font font, FormattedCharSequence text, int x, int y, int color) { text(font, text, x, y, color, true); }

	/** Item icons are a flat 16x16 square. */
	public void item(ItemStack stack, int x, int y) {
		if (stack != null && !stack.isEmpty()) fill(x, y, x + 16, y + 16, ITEM_PLACEHOLDER);
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight, int color) {
		fill(x, y, x + width, y + height, tint(color));
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight, int color) {
		fill(x, y, x + width, y + height, tint(color));
	}

	public void blitSprite(RenderPipeline pipeline, TextureAtlasSprite sprite, int x, int y, int width, int height, int color) {
		fill(x, y, x + width, y + height, tint(color));
	}

	private static int tint(int color) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) out |= (((TEXTURE_PLACEHOLDER >>> shift) & 0xFF) * ((color >>> shift) & 0xFF) / 255) << shift;
		return out;
	}

	/** Clips later drawing to the corners, moved by the pose and cut to the enclosing scissor. */
	public void enableScissor(int x0, int y0, int x1, int y1) {
		ScreenRectangle clip = new ScreenRectangle(x0, y0, x1 - x0, y1 - y0).transformAxisAligned(pose);
		if (!scissors.isEmpty()) clip = clip.intersection(scissors.peek());
		scissors.push(clip == null ? ScreenRectangle.empty() : clip);
	}

	/**
	 * An unbalanced pop is ignored here, while Minecraft throws an IllegalStateException on
	 * scissor stack underflow.
	 */
	public void disableScissor() { if (!scissors.isEmpty()) scissors.pop(); }

	public boolean containsPointInScissor(int x, int y) {
		ScreenRectangle clip = scissors.peek();
		return clip == null || clip.containsPoint(x, y);
	}

	/** Remembers an item tooltip, drawn by drawDeferred after the screen. */
	public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
		// Only the hover name is shown, while Minecraft's item tooltip also lists the item's other
		// tooltip lines.
		if (stack != null && !stack.isEmpty()) tooltip(font, List.of(stack.getHoverName()), x, y);
	}

	private void tooltip(Font font, List<Component> lines, int x, int y) {
		tooltip = () -> {
			int w = lines.stream().mapToInt(font::width).max().orElse(0), h = lines.size() * 10;
			pose.identity();
			scissors.clear();
			int left = Math.min(x + 12, guiWidth() - w - 8), top = Math.min(y - 12, guiHeight() - h - 8);
			fill(left - 3, top - 3, left + w + 3, top + h + 1, 0xF0100010);
			outline(left - 3, top - 3, w + 6, h + 4, 0x505000FF);
			for (int i = 0; i < lines.size(); i++) text(font, lines.get(i), left, top + i * 10, 0xFFFFFFFF, true);
		};
	}

	/** Draws what is deferred to the end of the frame (the tooltip). */
	public void drawDeferred() {
		Runnable pending = tooltip;
		tooltip = null;
		if (pending != null) pending.run();
	}

	/** Paints a rectangle given in screen coordinates, as GuiRenderState does for submitted textured quads. */
	private void fillScreen(ScreenRectangle rect, ScreenRectangle clip) {
		ScreenRectangle area = clip == null ? rect : rect.intersection(clip);
		if (area == null) return;
		canvas.setTransform(new AffineTransform());
		canvas.setClip(null);
		canvas.setPaint(new Color(TEXTURE_PLACEHOLDER, true));
		canvas.fillRect(area.left(), area.top(), area.width(), area.height());
	}

	public void close() { canvas.dispose(); }
}
