/*
 * Builds the environment that deck checks run against: the mod list in Minigames.loaded, plus two
 * lookups that tell whether an id string names a registered entity type or item.
 */
package net.lorvifen.minigames.runtime;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The deck environment of this game instance: its loaded mods and registered entities and items. */
public final class MobDeckSupport {
    public static MobDeckEnvironment environment() {
        return new MobDeckEnvironment(Minigames.loaded, id -> registered(BuiltInRegistries.ENTITY_TYPE, id),
                id -> registered(BuiltInRegistries.ITEM, id));
    }

    private static boolean registered(Registry<?> registry, String id) {
        // An id that does not parse counts as unregistered instead of throwing.
        Identifier key = Identifier.tryParse(id);
        return key != null && registry.containsKey(key);
    }

    private MobDeckSupport() {}
}
