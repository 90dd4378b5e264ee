// Stand-in for lorvifen_npc (net.lorvifen.npc), not served: the NPC entity (lorvifen_npc:npc), shaped by its settings.
package net.lorvifen.npc;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class NpcEntity extends LivingEntity {
    public static final EntityType<NpcEntity> TYPE = new EntityType<>("npc", true, NpcEntity::new);
    private NpcSettings settings = NpcSettings.fromJson("{}");

    private NpcEntity(EntityType<NpcEntity> type, Level level) { super(type, level); }

    /** The mod's start: registers the entity type. */
    public static void register() { Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("lorvifen_npc", "npc"), TYPE); }

    public void setSettings(NpcSettings settings) { this.settings = settings; }
}
