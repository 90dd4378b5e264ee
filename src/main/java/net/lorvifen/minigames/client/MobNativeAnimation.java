/*
 * Uses reflection to make mob classes show their idle motion in previews without a running world.
 * For each entity class it looks up, once, the public idle AnimationState fields and, for classes
 * under one package prefix, the activation hooks and intermittent-animation controllers. Each
 * prepare call first applies the clip loop, then starts or stops the idle states, does one-time
 * activation on an entity's first call, and steps the intermittent controllers forward by the
 * ticks elapsed.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorvifen.minigames.Minigames;
import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.LivingEntity;

final class MobNativeAnimation {
    private record Access(List<Field> idle, List<Field> intermittent, Field activate, Field activeFlag, Method active, Method activateTarget, Method infant) {}
    /**
     * ClassValue computes the Access record once per class and caches it, so later calls only read
     * the stored fields and methods.
     */
    private static final ClassValue<Access> ACCESS = new ClassValue<>() {
        @Override protected Access computeValue(Class<?> type) {
            var idle = new ArrayList<Field>();
            var intermittent = new ArrayList<Field>();
            Field activate = null, flag = null;
            Method active = null, target = null, infant = null;
            boolean mowzie = type.getName().startsWith("com.bobmowzie.mowziesmobs.");
            // getFields returns public fields only, including inherited ones; idle states are
            // matched by type and a case-insensitive "idle" in the field name.
            for (var field : type.getFields()) {
                if (field.getType() == AnimationState.class && field.getName().toLowerCase(Locale.ROOT).contains("idle")) idle.add(field);
                if (mowzie && field.getType().getSimpleName().equals("IntermittentAnimation")) intermittent.add(field);
                if (mowzie && field.getName().equals("activate")) activate = field;
                if (mowzie && field.getName().equals("active") && field.getType() == boolean.class) flag = field;
            }
            if (mowzie) {
                // A missing method leaves its slot null, and prepare skips null slots.
                try { active = type.getMethod("setActive", boolean.class); } catch (ReflectiveOperationException ignored) {}
                try { target = type.getMethod("setActivateTarget", int.class); } catch (ReflectiveOperationException ignored) {}
                try { infant = type.getMethod("setInfant", boolean.class); } catch (ReflectiveOperationException ignored) {}
            }
            return new Access(List.copyOf(idle), List.copyOf(intermittent), activate, flag, active, target, infant);
        }
    };
    static void prepare(LivingEntity entity, int previous, int tick, boolean animated) {
        MobNativeClips.prepare(entity, tick, animated);
        var access = ACCESS.get(entity.getClass());
        try {
            for (var field : access.idle) {
                var state = (AnimationState)field.get(entity);
                if (state == null) continue;
                if (animated) state.startIfStopped(0);
                else state.stop();
            }
            // A negative previous tick marks the entity's first preparation: it is set active and
            // not infant, given an activate target of 30, and its activation controller's timer is
            // set to the controller's own duration.
            if (previous < 0) {
                if (access.active != null) access.active.invoke(entity, true);
                if (access.activeFlag != null) access.activeFlag.setBoolean(entity, true);
                if (access.infant != null) access.infant.invoke(entity, false);
                if (access.activateTarget != null) access.activateTarget.invoke(entity, 30);
                if (access.activate != null) {
                    var controller = access.activate.get(entity);
                    var duration = controller.getClass().getDeclaredField("duration");
                    // duration is read from a declared field, which may not be public, so access
                    // is opened before reading it.
                    duration.setAccessible(true);
                    controller.getClass().getMethod("setTimer", int.class).invoke(controller, duration.getInt(controller));
                    controller.getClass().getMethod("updatePrevTimer").invoke(controller);
                }
            }
            // Steps are tick - previous, floored at 0 and capped at 4: previous 10 and tick 17
            // give 4 steps, previous -1 and tick 0 give 1, and an unchanged tick gives none. The
            // frozen pose (animated false) never steps.
            if (animated) for (int n = 0; n < Math.min(4, Math.max(0, tick - previous)); n++) for (var field : access.intermittent) {
                var controller = field.get(entity);
                if (controller != null) {
                    controller.getClass().getMethod("updatePrevTimer").invoke(controller);
                    controller.getClass().getMethod("update").invoke(controller);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Minigames.LOG.debug("Preview idle channel unavailable: {}", entity.getClass().getName(), ex);
        }
    }
    private MobNativeAnimation() {}
}
