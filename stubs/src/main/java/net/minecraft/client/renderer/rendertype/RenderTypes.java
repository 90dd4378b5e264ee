// Stand-in for Minecraft (net.minecraft), client: the render types for entity textures.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
	public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
	public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
	private RenderTypes() {}
}
