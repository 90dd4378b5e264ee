// Stand-in for Minecraft (net.minecraft): block entity sync packet carrying the entity's update tag.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity entity) {
        // With no level this falls back to the built-in registries; Minecraft requires the level.
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), entity.getType(), entity.getUpdateTag(entity.getLevel() != null ? entity.getLevel().registryAccess() : RegistryAccess.BUILT_IN));
    }
    @Override public void handle(ClientGamePacketListener listener) { listener.handleBlockEntityData(this); }
    public BlockPos getPos() { return pos; }
    public CompoundTag getTag() { return tag; }
}
