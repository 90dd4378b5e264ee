/*
 * Invisible upper half of a roulette table, with no loot of its own. Picking, use and breaking are
 * passed to the table below, and its shape is the part of the table's shape that reaches into this
 * block. When the top is replaced and a roulette table still sits below, that table is destroyed
 * with drops.
 */
package net.lorvifen.minigames.table;

import net.lorvifen.minigames.PortRegistrations;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class RouletteTopBlock extends Block {
    public RouletteTopBlock() {
        // It drops nothing itself; drops come from destroying the table below.
        super(PortRegistrations.blockProperties("roulette_machine_top").noLootTable());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected ItemStack getCloneItemStack(
            LevelReader level,
            BlockPos position,
            BlockState state,
            boolean withPlayer
    ) {
        // Picking the top gives the roulette table item.
        return new ItemStack(MwentTables.block(TableGame.ROULETTE).get());
    }

    private VoxelShape upper(final BlockGetter level, final BlockPos position, final boolean collision) {
        final BlockState base = level.getBlockState(position.below());
        // A top with no roulette table below has no outline and no collision.
        if (!RoulettePlacement.roulette(level, position.below())) return Shapes.empty();
        // The table's full shape is moved down one block so its part above the base lands inside
        // this block, then clipped to the lower half. For example, a part reaching 1.3 in base
        // coordinates becomes 0.3 here, and anything above 0.5 is cut off.
        return Shapes.join(
                WorkstationShapes.full(TableGame.ROULETTE, base.getValue(MwentTableBlock.FACING), collision)
                        .move(0.0, -1.0, 0.0),
                Shapes.box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0),
                net.minecraft.world.phys.shapes.BooleanOp.AND
        );
    }

    @Override
    protected VoxelShape getShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos position,
            final CollisionContext context
    ) {
        return upper(level, position, false);
    }

    @Override
    protected VoxelShape getCollisionShape(
            final BlockState state,
            final BlockGetter level,
            final BlockPos position,
            final CollisionContext context
    ) {
        return upper(level, position, true);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            BlockHitResult hit
    ) {
        if (player instanceof ServerPlayer serverPlayer) {
            // This forwards the table position without the hit result, unlike the table block's
            // own use.
            MinigameTableServer.interact(serverPlayer, position.below(), player.isShiftKeyDown());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected float getDestroyProgress(
            final BlockState state,
            final Player player,
            final BlockGetter level,
            final BlockPos position
    ) {
        // A progress of 0 stops mining for players that canBreak rejects for the table below.
        return MwentTableBlock.canBreak(player, position.below())
                ? super.getDestroyProgress(state, player, level, position)
                : 0.0F;
    }

    @Override
    protected void affectNeighborsAfterRemoval(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            boolean moved
    ) {
        // When the table is removed first, it has already cleared this top, and by then the block
        // below is no longer a roulette table, so this does not loop back. When only the top is
        // replaced, it breaks the table below with drops.
        if (!(level.getBlockState(position).getBlock() instanceof RouletteTopBlock)
                && RoulettePlacement.roulette(level, position.below())) {
            level.destroyBlock(position.below(), true);
        }
        super.affectNeighborsAfterRemoval(state, level, position, moved);
    }
}
