// Stand-in for Minecraft (net.minecraft): data attached to a block position; saved through ValueOutput/ValueInput.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;
    protected boolean remove;
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { this.type = type; this.worldPosition = pos.immutable(); this.blockState = state; }
    public BlockEntityType<?> getType() { return type; }
    public BlockPos getBlockPos() { return worldPosition; }
    public BlockState getBlockState() { return blockState; }
    public void setBlockState(BlockState state) { blockState = state; }
    public Level getLevel() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public boolean hasLevel() { return level != null; }
    /**
     * This only tells the level about the change; Minecraft's version also updates neighbouring
     * comparator output when the block is not air.
     */
    public void setChanged() { if (level != null) level.blockEntityChanged(worldPosition); }
    public boolean isRemoved() { return remove; }
    public void setRemoved() { remove = true; }
    public void clearRemoved() { remove = false; }
    protected void saveAdditional(ValueOutput output) {}
    protected void loadAdditional(ValueInput input) {}
    /**
     * The registries argument is ignored in this stub.
     */
    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) { CompoundTag tag = new CompoundTag(); saveAdditional(new ValueOutput(tag)); return tag; }
    public final CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = saveWithoutMetadata(registries);
        tag.putString("id", String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
        tag.putInt("x", worldPosition.getX()); tag.putInt("y", worldPosition.getY()); tag.putInt("z", worldPosition.getZ());
        return tag;
    }
    public final void loadWithComponents(ValueInput input) { loadAdditional(input); }
    public Packet<ClientGamePacketListener> getUpdatePacket() { return null; }
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) { return new CompoundTag(); }
}
