// Stand-in for Minecraft (net.minecraft): an entity kind; living kinds create a LivingEntity, players cannot be created this way.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String name;
    private final boolean living;
    public EntityType(String name, boolean living) { this.name = name; this.living = living; }
    public boolean living() { return living; }
    @SuppressWarnings("unchecked")
    public T create(Level level, EntitySpawnRequest request) { return name.equals("player") ? null : (T) (living ? new LivingEntity(this, level) : new Entity(this, level)); }
    public T create(Level level, EntitySpawnReason reason) { return create(level, new EntitySpawnRequest(reason, false)); }
    public String getDescriptionId() { return "entity.minecraft." + name; }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return name; }
}
