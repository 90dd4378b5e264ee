// Stand-in for Minecraft (net.minecraft), client: a texture atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
	public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
	/** Every name has a sprite, covering the whole (placeholder) atlas. */
	public TextureAtlasSprite getSprite(Identifier name) { return new TextureAtlasSprite(); }
}
