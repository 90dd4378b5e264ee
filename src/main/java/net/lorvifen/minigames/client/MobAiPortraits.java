/*
 * Resolves entity type ids for portraits. `registered` checks only the registry, while `create`
 * builds a real entity in the current client level and keeps it only if it is a living entity.
 * `supported` caches the result of a trial `create` for each id string and clears the cache
 * whenever the client level changes. The level is held through a weak reference, so the cache does
 * not keep an unloaded level in memory.
 */
package net.lorvifen.minigames.client;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Client-side entity instances for portraits, created with the LOAD spawn reason. */
final class MobAiPortraits {
    private static WeakReference<Level> cachedLevel = new WeakReference<>(null);
    /**
     * The cache is keyed by the raw string, so different spellings of the same id get separate
     * entries.
     */
    private static final Map<String, Boolean> supported = new HashMap<>();

    static boolean registered(String raw) {
        // `tryParse` returns null for malformed ids, which then counts as not registered.
        Identifier id = Identifier.tryParse(raw);
        return id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id);
    }
    static LivingEntity create(String raw) {
        ClientLevel level = Minecraft.getInstance().level; Identifier id = Identifier.tryParse(raw);
        // Returns null when no world is loaded, the id is malformed, or no entity type is
        // registered under it.
        if (level == null || id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return null;
        Entity entity = ((EntityType<?>) BuiltInRegistries.ENTITY_TYPE.getValue(id)).create(
                level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
        return entity instanceof LivingEntity living ? living : null;
    }

    /** Whether an id yields a living entity; cached per level. */
    static boolean supported(String raw) {
        Level level = Minecraft.getInstance().level;
        if (level == null) return false;
        // Levels are compared by identity, so joining a new world or changing dimension clears all
        // cached answers.
        if (cachedLevel.get() != level) { cachedLevel = new WeakReference<>(level); supported.clear(); }
        return supported.computeIfAbsent(raw, key -> {
            // A failure while creating the entity counts as unsupported and is cached, so it is
            // not tried again until the level changes.
            try { return create(key) != null; } catch (RuntimeException | LinkageError unavailable) { return false; }
        });
    }

    private MobAiPortraits() {}
}
