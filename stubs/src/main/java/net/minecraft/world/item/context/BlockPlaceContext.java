// Stand-in for Minecraft (net.minecraft): where and how a block item is being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack stack;
    private final BlockHitResult hit;
    private final boolean replaceClicked;
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) { this(player.level(), player, hand, stack, hit); }
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
        this.level = level; this.player = player; this.hand = hand; this.stack = stack; this.hit = hit;
        // Minecraft calls canBeReplaced with this context, so a block can accept only certain
        // items, as a slab does for a matching slab; this stub uses the argument-less check, so
        // the item in hand plays no part.
        replaceClicked = level.getBlockState(hit.getBlockPos()).canBeReplaced();
    }
    public Level getLevel() { return level; }
    public Player getPlayer() { return player; }
    public InteractionHand getHand() { return hand; }
    public ItemStack getItemInHand() { return stack; }
    public BlockPos getClickedPos() { return replaceClicked ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection()); }
    public Direction getClickedFace() { return hit.getDirection(); }
    public net.minecraft.world.phys.Vec3 getClickLocation() { return hit.getLocation(); }
    public boolean replacingClickedOnBlock() { return replaceClicked; }
    public boolean canPlace() { return replaceClicked || level.getBlockState(getClickedPos()).canBeReplaced(); }
    public Direction getHorizontalDirection() { return player == null ? Direction.NORTH : player.getDirection(); }
    public boolean isSecondaryUseActive() { return player != null && player.isShiftKeyDown(); }
}
