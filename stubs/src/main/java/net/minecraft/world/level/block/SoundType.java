// Stand-in for Minecraft (net.minecraft): block sound set (sounds do nothing).
package net.minecraft.world.level.block;

public final class SoundType {
    public static final SoundType STONE = new SoundType(), WOOD = new SoundType();
}
