// Stand-in for Minecraft (net.minecraft): a wolf.
package net.minecraft.world.entity.animal.wolf;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Adds nothing to LivingEntity, unlike Minecraft's wolf.
 */
public class Wolf extends LivingEntity {
	public Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
}
