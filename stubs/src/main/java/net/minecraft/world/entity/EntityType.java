// Stand-in for Minecraft (net.minecraft): an entity kind; living kinds create a LivingEntity, players cannot be created this way.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private final String name;
    private final boolean living;
    private final BiFunction<EntityType<T>, Level, T> factory;
    public EntityType(String name, boolean living) { this(name, living, null); }
    /** A kind whose entities are made by factory (other mods' entity classes). */
    public EntityType(String name, boolean living, BiFunction<EntityType<T>, Level, T> factory) { this.name = name; this.living = living; this.factory = factory; }
    public boolean living() { return living; }
    @SuppressWarnings("unchecked")
    public T create(Level level, EntitySpawnRequest request) { return factory != null ? factory.apply(this, level) : name.equals("player") ? null : (T) (living ? new LivingEntity(this, level) : new Entity(this, level)); }
    public T create(Level level, EntitySpawnReason reason) { return create(level, new EntitySpawnRequest(reason, false)); }
    public String getDescriptionId() { return "entity.minecraft." + name; }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }
    @Override public String toString() { return name; }
}
