/*
 * Temporarily sets a GeckoLib model's animation clock to a chosen age so one entity can be drawn
 * at that moment, then puts the old clock back. prepare reads the renderer's model and instance id
 * through reflection, asks the entity's animatable cache for that instance's manager, and calls
 * its updatedAt(NaN). It then records the model's two time fields and writes the age into both.
 * close writes the recorded values back and sets lastRenderedInstance to Long.MIN_VALUE. Every
 * reflective lookup is cached per runtime class, and a null from prepare means there is nothing to
 * close.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

final class MobGeckoClock implements AutoCloseable {
    /**
     * Renderer-side methods found once per renderer class: getGeoModel to reach the model, and
     * getInstanceId to key the animation manager.
     */
    private record Access(Method model, Method id) {
    }

    private record ModelAccess(Field time, Field last, Field instance) {
    }

    /**
     * Climbs the superclass chain until the class named exactly GeoModel, because the three fields
     * are declared there and getDeclaredField does not see inherited fields. A model outside that
     * hierarchy, a missing field or a refused setAccessible all cache an empty result for that
     * class.
     */
    private static final ClassValue<Optional<ModelAccess>> MODELS = new ClassValue<>() {
        @Override
        protected Optional<ModelAccess> computeValue(Class<?> type) {
            try {
                while (type != null && !type.getName().equals("software.bernie.geckolib.model.GeoModel")) {
                    type = type.getSuperclass();
                }
                if (type == null) {
                    return Optional.empty();
                }
                var time = type.getDeclaredField("animTime");
                var last = type.getDeclaredField("lastGameTickTime");
                var instance = type.getDeclaredField("lastRenderedInstance");
                time.setAccessible(true);
                last.setAccessible(true);
                instance.setAccessible(true);
                return Optional.of(new ModelAccess(time, last, instance));
            } catch (ReflectiveOperationException | RuntimeException absent) {
                return Optional.empty();
            }
        }
    };
    private static final ClassValue<Optional<Method>> CACHES = method("getAnimatableInstanceCache");
    private static final ClassValue<Optional<Method>> MANAGERS = method("getManagerForId", long.class);
    private static final ClassValue<Optional<Method>> UPDATES = method("updatedAt", double.class);

    /**
     * Builds a per-class cache of one public method, inherited ones included, looked up by name
     * and exact parameter types; a missing method or a linkage failure caches empty rather than
     * throwing on each frame.
     */
    private static ClassValue<Optional<Method>> method(String name, Class<?>... parameters) {
        return new ClassValue<>() {
            @Override
            protected Optional<Method> computeValue(Class<?> type) {
                try {
                    return Optional.of(type.getMethod(name, parameters));
                } catch (ReflectiveOperationException | LinkageError absent) {
                    return Optional.empty();
                }
            }
        };
    }

    /**
     * getInstanceId is matched by name and a single parameter, with bridge methods skipped, so
     * that the declared method is chosen over its generic bridge. No match throws
     * NoSuchElementException inside the stream, which is caught and cached as empty.
     */
    private static final ClassValue<Optional<Access>> ACCESS = new ClassValue<>() {
        @Override
        protected Optional<Access> computeValue(Class<?> type) {
            try {
                var model = type.getMethod("getGeoModel");
                var id = Arrays.stream(type.getMethods())
                        .filter(candidate -> candidate.getName().equals("getInstanceId")
                                && candidate.getParameterCount() == 1 && !candidate.isBridge())
                        .findFirst().orElseThrow();
                return Optional.of(new Access(model, id));
            } catch (ReflectiveOperationException | NoSuchElementException | LinkageError absent) {
                return Optional.empty();
            }
        }
    };
    private final Object model;
    private final Field time;
    private final Field last;
    private final Field instance;
    private final double oldTime;
    private final double oldLast;

    private MobGeckoClock(Object model, Field time, Field last, Field instance, double oldTime, double oldLast) {
        this.model = model;
        this.time = time;
        this.last = last;
        this.instance = instance;
        this.oldTime = oldTime;
        this.oldLast = oldLast;
    }

    /**
     * Returns null when the renderer class lacks either method, or when any later step throws,
     * including an empty cache entry turned into NoSuchElementException by orElseThrow.
     */
    static MobGeckoClock prepare(Object renderer, LivingEntity entity, double age) {
        var found = ACCESS.get(renderer.getClass());
        if (found.isEmpty()) {
            return null;
        }
        try {
            var access = found.get();
            var model = access.model.invoke(renderer);
            var fields = MODELS.get(model.getClass()).orElseThrow();
            var time = fields.time;
            var last = fields.last;
            var instance = fields.instance;
            var cache = CACHES.get(entity.getClass()).orElseThrow().invoke(entity);
            var manager = MANAGERS.get(cache.getClass()).orElseThrow()
                    .invoke(cache, ((Number) access.id.invoke(renderer, entity)).longValue());
            UPDATES.get(manager.getClass()).orElseThrow().invoke(manager, Double.NaN);
            // The current field values are captured before the overwrite, so close can restore
            // exactly what the model held.
            var scope = new MobGeckoClock(model, time, last, instance, time.getDouble(model), last.getDouble(model));
            // Both time fields get the same age, so the model sees the current render time and the
            // last game tick time as one moment.
            time.setDouble(model, age);
            last.setDouble(model, age);
            return scope;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    @Override
    public void close() {
        try {
            time.setDouble(model, oldTime);
            last.setDouble(model, oldLast);
            instance.setLong(model, Long.MIN_VALUE);
        } catch (IllegalAccessException ignored) {
        }
    }
}
