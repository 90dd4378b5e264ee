// Stand-in for Minecraft (net.minecraft): a horse.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to LivingEntity, unlike Minecraft's horse.
 */
public class Horse extends LivingEntity {
	public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }
}
