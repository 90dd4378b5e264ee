// Stand-in for Minecraft (net.minecraft), client: one face quad of a block model with its sprite.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public record BakedQuad(Direction direction, TextureAtlasSprite sprite) {}
