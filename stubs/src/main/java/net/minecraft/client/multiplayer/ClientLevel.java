// Stand-in for Minecraft (net.minecraft), client: the level as the client sees it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
	private final List<AbstractClientPlayer> players = new ArrayList<>();
	public List<AbstractClientPlayer> players() { return players; }
}
