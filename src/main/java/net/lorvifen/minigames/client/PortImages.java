package net.lorvifen.minigames.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class PortImages {
	private static final AtomicInteger SEQUENCE = new AtomicInteger();

	public static Identifier register(String prefix, DynamicTexture texture) {
		// Colons are not allowed in an identifier path, and the counter keeps every id unique. For
		// example, "a:b" becomes lorvifen_minigames:a/b_0.
		Identifier id = Identifier.fromNamespaceAndPath("lorvifen_minigames", prefix.replace(':', '/') + "_" + SEQUENCE.getAndIncrement());
		Minecraft.getInstance().getTextureManager().register(id, texture);
		return id;
	}

	// Swaps the red and blue channels of the ARGB pixel.
	public static int abgr(NativeImage image, int x, int y) {
		int argb = image.getPixel(x, y);
		// Alpha and green stay in place, so 0xFF112233 becomes 0xFF332211.
		return (argb & 0xFF00FF00) | ((argb >>> 16) & 0xFF) | ((argb & 0xFF) << 16);
	}

	private PortImages() {}
}
