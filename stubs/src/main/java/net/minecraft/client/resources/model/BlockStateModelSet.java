// Stand-in for Minecraft (net.minecraft), client: the model of each block state, one per state (placeholder sprites).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
	private final Map<BlockState, BlockStateModel> models = new HashMap<>();
	public BlockStateModel get(BlockState state) {
		return models.computeIfAbsent(state, key -> new BlockStateModel(new TextureAtlasSprite()));
	}
}
