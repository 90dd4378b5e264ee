// Stand-in for Minecraft (com.mojang.blaze3d): an image in memory, read from PNG; pixels are stored as ARGB.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final BufferedImage pixels;

	private NativeImage(BufferedImage pixels) { this.pixels = pixels; }

	public static NativeImage read(InputStream input) throws IOException {
		BufferedImage read = ImageIO.read(input);
		if (read == null) throw new IOException("Not an image");
		BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
		argb.getGraphics().drawImage(read, 0, 0, null);
		return new NativeImage(argb);
	}

	public int getWidth() { return pixels.getWidth(); }
	public int getHeight() { return pixels.getHeight(); }
	public int getPixel(int x, int y) { return pixels.getRGB(x, y); }
	/** Red and blue are swapped against getPixel. */
	public void setPixelABGR(int x, int y, int abgr) { pixels.setRGB(x, y, (abgr & 0xFF00FF00) | ((abgr >>> 16) & 0xFF) | ((abgr & 0xFF) << 16)); }
	@Override public void close() {}
}
