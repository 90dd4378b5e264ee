// Stand-in for Minecraft (net.minecraft): a shulker.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to LivingEntity, unlike Minecraft's shulker.
 */
public class Shulker extends LivingEntity {
	public Shulker(EntityType<? extends Shulker> type, Level level) { super(type, level); }
}
