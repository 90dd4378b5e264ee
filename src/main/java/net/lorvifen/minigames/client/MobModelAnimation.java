/*
 * Drives the idle animation of preview mobs from wall-clock time rather than world ticks, and can
 * also freeze a mob in a fixed pose. Each call sets the entity's tick count, then runs the native
 * animation hooks and the card-model animation with that tick.
 */
package net.lorvifen.minigames.client;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.Util;
import net.minecraft.world.entity.LivingEntity;

final class MobModelAnimation {
    private static final Map<LivingEntity, Long> origins = new WeakHashMap<>();
    private static final Map<LivingEntity, Integer> ticks = new WeakHashMap<>();
    static float prepare(LivingEntity entity) {
        long now = Util.getMillis();
        // The first call for an entity records its start time; both maps are weak, so entries go
        // away once the entity is no longer held elsewhere.
        long origin = origins.computeIfAbsent(entity, ignored -> now);
        // 50 ms per tick: 1234 ms elapsed gives 24.68, so age 24 and partial 0.68.
        double storedAge = Math.max(0, now - origin) / 50.0D;
        int age = (int)Math.min(Integer.MAX_VALUE - 1, storedAge);
        float partial = (float)(storedAge - age);
        entity.tickCount = age;
        entity.xRotO = entity.getXRot();
        // -1 means this entity has not been prepared yet, which triggers the one-time setup in
        // MobNativeAnimation.
        var previous = ticks.getOrDefault(entity, -1);
        MobNativeAnimation.prepare(entity, previous, age, true);
        ticks.put(entity, age);
        ModCardModels.animate(entity, age, partial);
        return partial;
    }
    static double portrait(LivingEntity entity, boolean animated) {
        // The frozen pose uses tick 0, zero walk speed and zero partial tick, and records 0 as the
        // last tick.
        if (!animated) {
            entity.tickCount = 0;
            entity.walkAnimation.setSpeed(0);
            MobNativeAnimation.prepare(entity, ticks.getOrDefault(entity, -1), 0, false);
            ticks.put(entity, 0);
            ModCardModels.animate(entity, 0, 0);
            return 0;
        }
        float partial = prepare(entity);
        return entity.tickCount + partial;
    }
    private MobModelAnimation() {}
}
