/*
 * A game table block whose state holds a horizontal FACING and the TableGame it hosts. Each
 * instance's default GAME fixes its variant, and that value drives its shapes, render mode and
 * picked item. Placement turns the table toward the player. A roulette table needs free space
 * above, and RoulettePlacement keeps the top block above in step on placing and removal. Every
 * table owns a MwentTableEntity that records the placing player as owner, and canBreak checks that
 * owner. Server-side use goes to MinigameTableServer, and removal notifies RoulettePlacement,
 * MwentTableServer and GameServer.
 */
package net.lorvifen.minigames.table;

import com.mojang.serialization.MapCodec;

import net.lorvifen.minigames.PortRegistrations;
import net.lorvifen.minigames.runtime.GameServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MwentTableBlock extends BaseEntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<TableGame> GAME = EnumProperty.create("game", TableGame.class);
    /**
     * simpleCodec takes a Properties factory, so this resolves to the Properties constructor, and
     * codec-built blocks keep the MWENT default.
     */
    public static final MapCodec<MwentTableBlock> CODEC = simpleCodec(MwentTableBlock::new);

    /**
     * true gives the blank EMPTY table and false gives a MWENT table.
     */
    public MwentTableBlock(boolean minigame) {
        this(minigame ? TableGame.EMPTY : TableGame.MWENT);
    }

    public MwentTableBlock(TableGame game) {
        this(PortRegistrations.blockProperties(game.blockId()));
        // This runs after the Properties constructor has set GAME to MWENT, so it replaces that
        // default with the given game; swapping the order would lose it.
        registerDefaultState(defaultBlockState().setValue(GAME, game));
    }

    public MwentTableBlock() {
        this(PortRegistrations.blockProperties("mwent_table"));
    }

    public MwentTableBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(GAME, TableGame.MWENT));
    }

    @Override
    protected MapCodec<MwentTableBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, GAME);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only roulette variants check headroom. Returning null refuses the placement, so the item
        // is not used up.
        if (defaultBlockState().getValue(GAME) == TableGame.ROULETTE && !RoulettePlacement.room(context.getLevel(), context.getClickedPos())) {
            return null;
        }
        // The table faces the player: a player looking north places a table facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    private ItemStack copyWorkstation(BlockState state) {
        // The creative blank table can have its GAME changed later by
        // MwentTableEntity.gameProfile, so its clone item follows the current state. For example,
        // a blank table set to roulette yields the roulette table item. Every other block uses its
        // fixed default game.
        TableGame game = state.is(MwentTables.MINIGAME_BLOCK.get()) ? state.getValue(GAME) : defaultBlockState().getValue(GAME);
        return new ItemStack(MwentTables.block(game).get().asItem());
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos position, BlockState state, boolean withPlayer) {
        return copyWorkstation(state);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // A mirror is expressed as the rotation it implies for the current facing, so FACING stays
        // horizontal.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new MwentTableEntity(position, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Only these four games draw the block model; every other game returns INVISIBLE, so no
        // block model is drawn for it.
        return state.getValue(GAME) == TableGame.EMPTY || state.getValue(GAME) == TableGame.MWENT
                || state.getValue(GAME) == TableGame.SNAKE || state.getValue(GAME) == TableGame.RUSSIAN_ROULETTE
                ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        // The false flag asks WorkstationShapes for the outline shape; getCollisionShape passes
        // true for the collision shape.
        return WorkstationShapes.get(state.getValue(GAME), state.getValue(FACING), false);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return WorkstationShapes.get(state.getValue(GAME), state.getValue(FACING), true);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos position, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, position, state, placer, stack);
        // getStateForPlacement has already checked headroom; update places the RouletteTopBlock
        // above and throws roulette_headroom if the space is not free.
        if (state.getValue(GAME) == TableGame.ROULETTE) {
            RoulettePlacement.update(level, position, "roulette");
        }
        // Ownership is set only on the server for a player placer. installedBy overwrites any
        // owner, unlike claim.
        if (!level.isClientSide()
                && placer instanceof ServerPlayer player
                && level.getBlockEntity(position) instanceof MwentTableEntity table) {
            table.installedBy(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position, Player player, BlockHitResult hit) {
        if (player instanceof ServerPlayer serverPlayer) {
            MinigameTableServer.interact(serverPlayer, position, player.isShiftKeyDown(), hit);
        }
        // SUCCESS is returned on both sides, but only the server forwards the click, along with
        // the hit result.
        return InteractionResult.SUCCESS;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos position, boolean moved) {
        // Cleanup runs only when the position no longer holds this block. A state change within
        // the same block, such as gameProfile switching GAME, keeps the top block and the running
        // game. The top block is removed first, then both servers are told.
        if (!level.getBlockState(position).is(this)) {
            RoulettePlacement.remove(level, position);
            MwentTableServer.destroy(level, position);
            GameServer.tableRemoved(level, position);
        }
        super.affectNeighborsAfterRemoval(state, level, position, moved);
    }

    public static boolean canBreak(Player player, BlockPos position) {
        // A hit on the roulette top is redirected to the table below, so both halves share one
        // ownership check.
        if (player.level().getBlockState(position).getBlock() instanceof RouletteTopBlock) {
            position = position.below();
        }
        // Breaking is allowed when there is no table entity, no owner, the owner is the player, or
        // the player has gamemaster permission.
        return !(player.level().getBlockEntity(position) instanceof MwentTableEntity table)
                || table.owner() == null
                || table.owner().equals(player.getUUID())
                || player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }
}
