// Stand-in for Minecraft (net.minecraft): base of blocks with block entities.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(Properties properties) { super(properties); }
    protected abstract MapCodec<? extends BaseEntityBlock> codec();
}
