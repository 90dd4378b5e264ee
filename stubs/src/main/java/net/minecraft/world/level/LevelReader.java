// Stand-in for Minecraft (net.minecraft): block access with the build height.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    int getMinY();
    /** Highest buildable y. */
    int getMaxY();
    boolean isClientSide();
    default boolean hasChunkAt(BlockPos pos) { return true; }
    default boolean isInWorldBounds(BlockPos pos) { return pos.getY() >= getMinY() && pos.getY() <= getMaxY() && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000; }
}
