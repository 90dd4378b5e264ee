// Stand-in for Minecraft (net.minecraft), client: the game renderer, holding the lighting.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;

public class GameRenderer {
	private final Lighting lighting = new Lighting();
	public Lighting lighting() { return lighting; }
}
