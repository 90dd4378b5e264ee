// Stand-in for Minecraft (net.minecraft): a server world of a MinecraftServer, its blocks saved in the world folder; particles do nothing.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) { super(dimension, false); this.server = server; }
    @Override public MinecraftServer getServer() { return server; }
    @Override public List<ServerPlayer> players() { return server.getPlayerList().getPlayers().stream().filter(p -> p.level() == this).toList(); }
    /** The players here are sent the block and its block entity's update packet. */
    @Override public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        // Every player in this level gets both packets at once, unlike Minecraft, which passes the
        // change to the chunk source so that only players tracking that chunk are sent it.
        BlockEntity entity = getBlockEntity(pos);
        var data = entity == null ? null : entity.getUpdatePacket();
        for (ServerPlayer player : players()) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(pos, getBlockState(pos)));
            if (data != null) player.connection.send(data);
        }
    }
    /**
     * Spawns nothing and always returns 0, unlike Minecraft, which sends the particles to nearby
     * players and returns how many players it reached.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    /**
     * All blocks of the dimension go in one blocks.dat file, unlike Minecraft, which stores them
     * per chunk in region files.
     */
    private Path file() { return server.getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve(dimension().identifier().getNamespace()).resolve(dimension().identifier().getPath()).resolve("blocks.dat"); }

    /** Writes every placed block (its state) and its block entity (saveWithFullMetadata) to DIMENSION/blocks.dat. */
    public void save() {
        ListTag list = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            CompoundTag block = new CompoundTag(), properties = new CompoundTag();
            block.putInt("x", e.getKey().getX()); block.putInt("y", e.getKey().getY()); block.putInt("z", e.getKey().getZ());
            block.putString("Name", BuiltInRegistries.BLOCK.getKey(e.getValue().getBlock()).toString());
            e.getValue().getValues().forEach((p, v) -> properties.putString(p.getName(), name(p, v)));
            block.put("Properties", properties);
            BlockEntity entity = blockEntities.get(e.getKey());
            if (entity != null) block.put("BlockEntity", entity.saveWithFullMetadata(registryAccess()));
            list.add(block);
        }
        CompoundTag root = new CompoundTag();
        root.put("blocks", list);
        try { Files.createDirectories(file().getParent()); NbtIo.writeCompressed(root, file()); }
        catch (IOException e) { System.err.println("Failed to save " + this + ": " + e); }
    }

    /** Reads the blocks saved by save(): the states, and the block entities through loadWithComponents. */
    public void load() {
        if (!Files.exists(file())) return;
        CompoundTag root;
        try { root = NbtIo.readCompressed(file(), NbtAccounter.unlimitedHeap()); }
        catch (IOException e) { throw new java.io.UncheckedIOException("Failed to load " + this, e); }
        for (var t : root.getListOrEmpty("blocks")) {
            CompoundTag block = (CompoundTag) t;
            BlockPos pos = new BlockPos(block.getIntOr("x", 0), block.getIntOr("y", 0), block.getIntOr("z", 0));
            var type = BuiltInRegistries.BLOCK.getValue(Identifier.parse(block.getStringOr("Name", "minecraft:air")));
            BlockState state = type.defaultBlockState();
            CompoundTag properties = block.getCompoundOrEmpty("Properties");
            for (String key : properties.keySet()) state = with(state, type.getStateDefinition().getProperty(key), properties.getStringOr(key, ""));
            if (state.isAir()) continue;
            blocks.put(pos, state);
            BlockEntity entity = type instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, state) : null;
            if (entity != null) {
                entity.loadWithComponents(new ValueInput(block.getCompoundOrEmpty("BlockEntity")));
                setBlockEntity(entity);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"}) private static String name(Property p, Comparable v) { return p.getName(v); }
    @SuppressWarnings({"unchecked", "rawtypes"}) private static BlockState with(BlockState state, Property p, String value) {
        return p == null ? state : (BlockState) p.getValue(value).map(v -> state.setValue(p, (Comparable) v)).orElse(state);
    }
}
