// Stand-in for Minecraft (net.minecraft), client: the baked models (none are loaded).
package net.minecraft.client.resources.model;

public class ModelManager {
	private final BlockStateModelSet blockStateModels = new BlockStateModelSet();
	/** The block state models; a new object after every resource reload (there is none here). */
	public BlockStateModelSet getBlockStateModelSet() { return blockStateModels; }
}
