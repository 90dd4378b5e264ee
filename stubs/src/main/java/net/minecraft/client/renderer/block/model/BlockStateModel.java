// Stand-in for Minecraft (net.minecraft), client: a block state's model, a full cube of one texture.
package net.minecraft.client.renderer.block.model;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public class BlockStateModel {
	private final TextureAtlasSprite particle;
	public BlockStateModel(TextureAtlasSprite particle) { this.particle = particle; }
	public List<BlockModelPart> collectParts(RandomSource random) { return List.of(new BlockModelPart(particle)); }
	public TextureAtlasSprite particleIcon() { return particle; }
}
