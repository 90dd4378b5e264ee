/*
 * Loops a named attack or idle clip on certain mob classes in previews by writing their
 * current-animation and animation-tick fields through reflection. Matching classes and their clip
 * data are found once per class and cached; prepare then picks clip or rest from the entity's age.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;

final class MobNativeClips {
    private record Clip(Field current, Field tick, Object action, Object rest, int duration) {}
    /**
     * Keys are class simple names; values are the names of public static fields holding the clip
     * to play.
     */
    private static final Map<String, String> CLIPS = Map.ofEntries(
            Map.entry("EntityGrottol", "IDLE_ANIMATION"),
            Map.entry("EntityLantern", "PUFF_ANIMATION"),
            Map.entry("EntityBabyFoliaath", "EAT_ANIMATION"),
            Map.entry("EntityNaga", "FLAP_ANIMATION"),
            Map.entry("EntityWroughtnaut", "ACTIVATE_ANIMATION"),
            Map.entry("Endermaptera_Entity", "JAW_ATTACK"),
            Map.entry("Deepling_Entity", "DEEPLING_MELEE"),
            Map.entry("Deepling_Brute_Entity", "DEEPLING_BRUTE_MELEE"),
            Map.entry("Deepling_Angler_Entity", "DEEPLING_MELEE"),
            Map.entry("Deepling_Priest_Entity", "DEEPLING_MELEE"),
            Map.entry("Coral_Golem_Entity", "CORAL_GOLEM_LEFT_SMASH"),
            Map.entry("Ender_Guardian_Entity", "GUARDIAN_RIGHT_ATTACK"));
    private static final ClassValue<Optional<Clip>> ACCESS = new ClassValue<>() {
        @Override protected Optional<Clip> computeValue(Class<?> type) {
            // Only classes under these two package prefixes are considered; ClassValue also caches
            // an empty result, so failed lookups are not retried.
            if (!type.getName().startsWith("com.bobmowzie.mowziesmobs.") && !type.getName().startsWith("com.github.L_Ender.cataclysm.")) return Optional.empty();
            var name = CLIPS.get(type.getSimpleName());
            if (name == null) return Optional.empty();
            try {
                var action = type.getField(name).get(null);
                var rest = type.getField("NO_ANIMATION").get(null);
                Field current = null, tick = null;
                // Walks the class and all its superclasses; a later match overwrites an earlier
                // one, so the field found furthest up the hierarchy is used.
                for (Class<?> at = type; at != null; at = at.getSuperclass()) for (var f : at.getDeclaredFields()) {
                    if ((f.getName().equals("animation") || f.getName().equals("currentAnimation")) && f.getType() == action.getClass()) current = f;
                    if (f.getName().equals("animationTick") && f.getType() == int.class) tick = f;
                }
                if (current == null || tick == null) return Optional.empty();
                current.setAccessible(true); tick.setAccessible(true);
                // The clip's duration comes from its getDuration; zero or less yields no clip.
                int duration = ((Number)action.getClass().getMethod("getDuration").invoke(action)).intValue();
                return duration > 0 ? Optional.of(new Clip(current, tick, action, rest, duration)) : Optional.empty();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                return Optional.empty();
            }
        }
    };
    static void prepare(LivingEntity entity, int age, boolean animated) {
        ACCESS.get(entity.getClass()).ifPresent(c -> {
            try {
                // After a 15-tick delay, play the clip then rest for 60 ticks, repeating.
                int phase = animated && age >= 15 ? ((age - 15) % (c.duration + 60)) : c.duration;
                c.current.set(entity, phase < c.duration ? c.action : c.rest);
                c.tick.setInt(entity, phase < c.duration ? phase : 0);
            } catch (IllegalAccessException ignored) {}
        });
    }
    private MobNativeClips() {}
}
