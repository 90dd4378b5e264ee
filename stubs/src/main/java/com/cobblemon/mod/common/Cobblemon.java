// Stand-in for Cobblemon (com.cobblemon), not served: the mod's singleton, giving the Pokémon storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    private final PokemonStoreManager storage = new PokemonStoreManager();

    public PokemonStoreManager getStorage() { return storage; }

    /** The mod's start: registers the cobblemon:pokemon entity type. */
    public void initialize() { Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("cobblemon", "pokemon"), PokemonEntity.TYPE); }

    private Cobblemon() {}
}
