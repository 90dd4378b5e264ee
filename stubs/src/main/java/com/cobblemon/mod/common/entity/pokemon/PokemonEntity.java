// Stand-in for Cobblemon (com.cobblemon), not served: the entity of a Pokémon, with its client delegate.
package com.cobblemon.mod.common.entity.pokemon;

import com.cobblemon.mod.common.client.entity.PokemonClientDelegate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public final class PokemonEntity extends LivingEntity {
    /** Registered as cobblemon:pokemon when the mod starts (Cobblemon.initialize). */
    public static final EntityType<PokemonEntity> TYPE = new EntityType<>("pokemon", true);
    private final Pokemon pokemon;
    private final PokemonClientDelegate delegate = new PokemonClientDelegate();

    public PokemonEntity(Level level, Pokemon pokemon) { super(TYPE, level); this.pokemon = pokemon; }

    public Pokemon getPokemon() { return pokemon; }
    public PokemonClientDelegate getDelegate() { return delegate; }
}
