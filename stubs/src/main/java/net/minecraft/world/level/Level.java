// Stand-in for Minecraft (net.minecraft): a world: block states and block entities by position (unset = air), entities, dimension, game time, random.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Level implements LevelReader {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private static ResourceKey<Level> key(String name) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name)); }
    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final RandomSource random = RandomSource.create();
    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) { this.dimension = dimension; this.clientSide = clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return clientSide; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }
    public RandomSource getRandom() { return random; }
    /**
     * Fixed range for every dimension here; Minecraft takes it from the dimension type, so the
     * vanilla nether spans 0 to 255.
     */
    @Override public int getMinY() { return -64; }
    @Override public int getMaxY() { return 319; }
    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlagSet.ALL; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public MinecraftServer getServer() { return null; }
    public void tick() { gameTime++; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    /** Puts the state; on the server the old state hears of its removal, then the block entity is created, updated or dropped to fit the new state. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        pos = pos.immutable();
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && (old.getBlock() != state.getBlock() || !(state.getBlock() instanceof EntityBlock))) { entity.setRemoved(); blockEntities.remove(pos); entity = null; }
        if (!clientSide && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, (flags & 64) != 0);
        if (getBlockState(pos) != state) return true;
        if (state.getBlock() instanceof EntityBlock block) {
            if (entity == null) { entity = block.newBlockEntity(pos, state); if (entity != null) setBlockEntity(entity); }
            else entity.setBlockState(state);
        }
        // Only client updates are sent; unlike Minecraft, flag 1 does not notify neighbouring
        // blocks and the new state's onPlace is never called.
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        return true;
    }
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }
    public boolean removeBlock(BlockPos pos, boolean moving) { return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (moving ? 64 : 0)); }
    /** Sets air; with drop, the server leaves in the world what the block's loot table gives (Block.getDrops). */
    public boolean destroyBlock(BlockPos pos, boolean drop) {
        BlockState state = getBlockState(pos);
        BlockEntity entity = getBlockEntity(pos);
        // Always air in this stub, where Minecraft leaves the block's fluid, so a waterlogged
        // block becomes water.
        if (state.isAir() || !setBlock(pos, Blocks.AIR.defaultBlockState(), 3)) return false;
        // Drops appear at the block centre, without Minecraft's random offset, particles or sound.
        if (drop && this instanceof ServerLevel server) for (net.minecraft.world.item.ItemStack stack : net.minecraft.world.level.block.Block.getDrops(state, server, pos, entity))
            addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(this, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
        return true;
    }
    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(this);
        entity.clearRemoved();
        BlockEntity old = blockEntities.put(entity.getBlockPos(), entity);
        if (old != null && old != entity) old.setRemoved();
    }
    public void removeBlockEntity(BlockPos pos) { BlockEntity e = blockEntities.remove(pos); if (e != null) e.setRemoved(); }
    /**
     * Does nothing here; Minecraft's server level sends the change to clients tracking the chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void blockEntityChanged(BlockPos pos) {}
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /**
     * True even for an entity already added; Minecraft's server refuses a known UUID and returns
     * false.
     */
    public boolean addFreshEntity(Entity entity) { if (!entities.contains(entity)) entities.add(entity); return true; }
    public void removeEntity(Entity entity) { entities.remove(entity); }
    public Entity getEntity(UUID id) { for (Entity e : entities) if (e.getUUID().equals(id)) return e; return null; }
    public Entity getEntity(int id) { for (Entity e : entities) if (e.getId() == id) return e; return null; }
    public List<Entity> getAllEntities() { return List.copyOf(entities); }
    public List<? extends Player> players() { return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList(); }
    @Override public String toString() { return "Level[" + dimension.identifier() + "]"; }
    public Player getPlayerByUUID(java.util.UUID id) { for (Player p : players()) if (p.getUUID().equals(id)) return p; return null; }
}
