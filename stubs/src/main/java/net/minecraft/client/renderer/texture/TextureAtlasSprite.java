// Stand-in for Minecraft (net.minecraft), client: a sprite in an atlas, covering the whole atlas.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
	private final Identifier atlas, name;
	public TextureAtlasSprite(Identifier atlas, Identifier name) { this.atlas = atlas; this.name = name; }
	public Identifier atlasLocation() { return atlas; }
	public Identifier name() { return name; }
	public float getU0() { return 0; }
	public float getU1() { return 1; }
	public float getV0() { return 0; }
	public float getV1() { return 1; }
}
