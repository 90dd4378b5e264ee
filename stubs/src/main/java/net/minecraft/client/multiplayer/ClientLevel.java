// Stand-in for Minecraft (net.minecraft), client: the level as the client sees it.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ClientLevel extends Level {
	public ClientLevel(ResourceKey<Level> dimension) { super(dimension, true); }

	/** The block entities the client knows of, as the level renderer walks them. */
	public List<BlockEntity> blockEntities() { return List.copyOf(blockEntities.values()); }

	@Override
	public List<AbstractClientPlayer> players() {
		return getAllEntities().stream().filter(e -> e instanceof AbstractClientPlayer).map(e -> (AbstractClientPlayer) e).toList();
	}
}
