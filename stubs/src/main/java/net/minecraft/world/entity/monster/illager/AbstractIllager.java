// Stand-in for Minecraft (net.minecraft): an illager, which can be aggressive.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractIllager extends LivingEntity {
	private boolean aggressive;
	protected AbstractIllager(EntityType<? extends AbstractIllager> type, Level level) { super(type, level); }
	public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
}
