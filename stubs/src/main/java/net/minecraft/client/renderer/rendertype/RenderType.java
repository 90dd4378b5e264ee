// Stand-in for Minecraft (net.minecraft), client: a render type (a name and a texture; nothing is drawn).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {}
