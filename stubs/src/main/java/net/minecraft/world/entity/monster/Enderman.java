// Stand-in for Minecraft (net.minecraft): an enderman, which can carry a block.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Enderman extends LivingEntity {
	private BlockState carried;
	public Enderman(EntityType<? extends Enderman> type, Level level) { super(type, level); }
	public void setCarriedBlock(BlockState state) { carried = state; }
}
