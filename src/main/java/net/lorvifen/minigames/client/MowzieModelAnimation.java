/*
 * Writes a tick into the public int field frame of entities whose class lies under
 * com.bobmowzie.mowziesmobs., so a previewed model is posed at that frame. The field lookup is
 * cached per class in a ClassValue, and classes without a matching int field are skipped.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.world.entity.Entity;

/** Sets the public int "frame" field of Mowzie's Mobs entities to the given tick. */
final class MowzieModelAnimation {
    private static final ClassValue<Optional<Field>> FRAME = new ClassValue<>() {
        @Override protected Optional<Field> computeValue(Class<?> type) {
            if(!type.getName().startsWith("com.bobmowzie.mowziesmobs.")) return Optional.empty();
            try {
                Field field=type.getField("frame");
                return field.getType()==int.class ? Optional.of(field) : Optional.empty();
            } catch(ReflectiveOperationException | LinkageError ignored) { return Optional.empty(); }
        }
    };

    static void prepare(Entity entity, int tick) {
        FRAME.get(entity.getClass()).ifPresent(field -> {
            try { field.setInt(entity, tick); } catch(IllegalAccessException ignored) {}
        });
    }

    private MowzieModelAnimation() {}
}
