/*
 * Assigns ids to entities that lack one, counting down from -1, so each assignment hands out a
 * distinct negative id.
 */
package net.lorvifen.minigames.client;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

/** Gives client-only presentation entities a unique negative renderer id. */
public final class PortEntities {
    private static final AtomicInteger nextId = new AtomicInteger(-1);

    public static void prepare(Entity entity) {
        if (entity == null) return;
        try {
            // An IllegalStateException from getId marks an unassigned id; an entity that already
            // has an id is left untouched.
            entity.getId();
        } catch (IllegalStateException unassigned) {
            entity.setId(nextId.getAndDecrement());
        }
    }

    private PortEntities() {}
}
