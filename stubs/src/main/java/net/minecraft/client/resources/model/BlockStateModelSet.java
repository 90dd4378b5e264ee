// Stand-in for Minecraft (net.minecraft), client: the model of each block state; every block shows its texture block/<name>.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
	private final Map<BlockState, BlockStateModel> models = new HashMap<>();
	public BlockStateModel get(BlockState state) {
		return models.computeIfAbsent(state, key -> {
			Identifier block = BuiltInRegistries.BLOCK.getKey(key.getBlock());
			return new BlockStateModel(new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, block.withPath("block/" + block.getPath())));
		});
	}
}
