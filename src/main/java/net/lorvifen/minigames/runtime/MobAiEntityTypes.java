/*
 * Checks whether an entity type id can be built as a living entity in a given level, caching the
 * answer for each level and id.
 */
package net.lorvifen.minigames.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Per-level cache of which entity types construct safely as living entities. */
public final class MobAiEntityTypes {
    /**
     * A WeakHashMap keyed by level lets the entries for an unloaded level be collected. The inner
     * map is keyed by the raw id string.
     */
    private static final Map<ServerLevel, Map<String, Boolean>> CACHE = new WeakHashMap<>();

    public static boolean supported(ServerLevel level, String id) {
        if (level == null || id == null) return false;
        Identifier key = Identifier.tryParse(id);
        // Unparsable or unregistered ids return false before the cache is consulted, so they are
        // never stored.
        if (key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)) return false;
        return CACHE.computeIfAbsent(level, ignored -> new HashMap<>()).computeIfAbsent(id, ignored -> {
            try {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(key);
                // Builds a throwaway entity with a LOAD spawn reason and keeps only whether it is
                // a LivingEntity. A construction failure is cached as false, so it is not retried
                // for that level.
                return type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true)) instanceof LivingEntity;
            } catch (RuntimeException | LinkageError unavailable) { return false; }
        });
    }

    private MobAiEntityTypes() {
    }
}
