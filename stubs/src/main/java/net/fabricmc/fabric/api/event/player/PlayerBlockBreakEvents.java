// Stand-in for Fabric (net.fabricmc): the block-break event; false from any callback cancels the break.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fabric's class also has AFTER and CANCELED events, which this one lacks.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = new Event<>(ls -> (level, player, pos, state, entity) ->
        ls.stream().allMatch(l -> l.beforeBlockBreak(level, player, pos, state, entity)));

    public interface Before { boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity); }
    private PlayerBlockBreakEvents() {}
}
