// Stand-in for Minecraft (net.minecraft), client: what a renderer knows about an entity in one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class EntityRenderState {
	public int lightCoords = 0x00F000F0;
	public Component nameTag;
}
