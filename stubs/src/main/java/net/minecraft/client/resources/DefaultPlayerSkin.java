// Stand-in for Minecraft (net.minecraft), client: the default player skin.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public final class DefaultPlayerSkin {
	private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
	public static Identifier getDefaultTexture() { return TEXTURE; }
	private DefaultPlayerSkin() {}
}
