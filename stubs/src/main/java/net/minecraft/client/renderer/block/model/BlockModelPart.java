// Stand-in for Minecraft (net.minecraft), client: a part of a block model: one quad on each face.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BlockModelPart {
	private final TextureAtlasSprite sprite;
	public BlockModelPart(TextureAtlasSprite sprite) { this.sprite = sprite; }
	/** The quads facing that way; null asks for the unculled ones, of which there are none. */
	public List<BakedQuad> getQuads(Direction face) { return face == null ? List.of() : List.of(new BakedQuad(face, sprite)); }
}
