// Stand-in for Cobblemon (com.cobblemon), not served: the species registry, a small built-in list.
package com.cobblemon.mod.common.api.pokemon;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;

public final class PokemonSpecies {
    private static final List<String> ALOLAN = List.of("vulpix", "diglett", "meowth", "geodude");
    /**
     * This stub knows only these fourteen species, whereas Cobblemon loads its species and forms
     * from data.
     */
    private static final List<Species> SPECIES = List.of("bulbasaur", "charmander", "squirtle", "pikachu", "eevee", "vulpix", "diglett",
            "meowth", "psyduck", "geodude", "voltorb", "magikarp", "snorlax", "mew").stream()
            .map(name -> new Species(name, ALOLAN.contains(name) ? List.of(new FormData("Normal", Set.of()), new FormData("Alola", Set.of("alolan"))) : List.of(new FormData("Normal", Set.of()))))
            .toList();

    public static Collection<Species> getSpecies() { return SPECIES; }

    /** By "name" or "cobblemon:name"; null when unknown. */
    public static Species getByName(String name) {
        String id = name.toLowerCase(Locale.ROOT).startsWith("cobblemon:") ? name.substring(10) : name;
        return SPECIES.stream().filter(s -> s.getName().equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    private PokemonSpecies() {}
}
