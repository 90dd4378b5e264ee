// Stand-in for Minecraft (net.minecraft): an armor stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
	private boolean showArms, noBasePlate;

	public ArmorStand(Level level, double x, double y, double z) {
		super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("armor_stand")), level);
		setPos(x, y, z);
	}

	/**
	 * Both flags are only stored; nothing reads them back, unlike Minecraft, where both can be
	 * queried.
	 */
	public void setShowArms(boolean show) { showArms = show; }
	public void setNoBasePlate(boolean none) { noBasePlate = none; }
}
