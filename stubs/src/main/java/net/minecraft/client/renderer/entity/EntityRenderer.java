// Stand-in for Minecraft (net.minecraft), client: an entity renderer (draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public class EntityRenderer<T, S extends EntityRenderState> {
}
