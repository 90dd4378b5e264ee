// Stand-in for Minecraft (net.minecraft): entity types by name.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class EntityTypes {
	/**
	 * Typed for LivingEntity, whereas Minecraft types the villager kind for its Villager class.
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<LivingEntity> VILLAGER = (EntityType<LivingEntity>) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("villager"));
	private EntityTypes() {}
}
