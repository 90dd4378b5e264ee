/*
 * Keeps the block above a roulette table in step with it. roulette tests a position's state, room
 * tests for space above, and check throws when there is none. update places the RouletteTopBlock
 * for roulette and removes it for any other game, and remove clears it.
 */
package net.lorvifen.minigames.table;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;

public final class RoulettePlacement {
    public static boolean roulette(final net.minecraft.world.level.BlockGetter level, final BlockPos position) {
        final net.minecraft.world.level.block.state.BlockState state = level.getBlockState(position);
        return state.getBlock() instanceof MwentTableBlock
                && state.getValue(MwentTableBlock.GAME) == TableGame.ROULETTE;
    }

    public static boolean room(final LevelReader level, final BlockPos position) {
        // The block above must be within build height and either already a top block or
        // replaceable, such as air.
        return position.above().getY() <= level.getMaxY()
                && (level.getBlockState(position.above()).getBlock() instanceof RouletteTopBlock
                || level.getBlockState(position.above()).canBeReplaced());
    }

    public static void check(final LevelReader level, final BlockPos position, final String type) {
        if (type.equals("roulette") && !room(level, position)) {
            throw new IllegalArgumentException("roulette_headroom");
        }
    }

    public static void update(final Level level, final BlockPos position, final String type) {
        // Clients change nothing; the server does all placing and removal.
        if (level.isClientSide()) return;
        // Any other game removes the top, so a table switched away from roulette loses its upper
        // half.
        if (type.equals("roulette")) {
            check(level, position, type);
            level.setBlock(position.above(), MwentTables.ROULETTE_TOP.get().defaultBlockState(), 3);
        } else {
            remove(level, position);
        }
    }

    public static void remove(final Level level, final BlockPos position) {
        // Only a RouletteTopBlock is cleared; any other block above is left alone.
        if (!level.isClientSide()
                && level.getBlockState(position.above()).getBlock() instanceof RouletteTopBlock) {
            level.setBlock(position.above(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private RoulettePlacement() {
    }
}
