// Stand-in for Cobblemon (com.cobblemon), not served: a property string such as "pikachu level=5 shiny" and the Pokémon made from it.
package com.cobblemon.mod.common.api.pokemon;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import net.minecraft.world.level.Level;

public final class PokemonProperties {
    public static final Companion Companion = new Companion();
    private String species, form;
    private Integer level;
    private Boolean shiny;
    /** Every other key (gender, nature, ability, pokeball, held_item, ...), kept as written. */
    private final Map<String, String> other = new LinkedHashMap<>();

    public static final class Companion {
        /** The first bare word is the species; a bare word "shiny" (or another flag) sets it true. */
        public PokemonProperties parse(String text) {
            PokemonProperties p = new PokemonProperties();
            for (String part : text.trim().split("\\s+")) {
                if (part.isEmpty()) continue;
                String[] pair = part.split("=", 2);
                String key = pair[0].toLowerCase(Locale.ROOT), value = pair.length > 1 ? pair[1] : null;
                if (value == null && p.species == null && !key.equals("shiny")) { p.species = pair[0]; continue; }
                switch (key) {
                    case "species" -> p.species = value;
                    case "level" -> p.level = Integer.parseInt(value);
                    case "shiny" -> p.shiny = value == null || Boolean.parseBoolean(value);
                    case "form" -> p.form = value;
                    default -> p.other.put(key, value == null ? "true" : value);
                }
            }
            return p;
        }
        private Companion() {}
    }

    public String getSpecies() { return species; }
    public String getForm() { return form; }
    public Integer getLevel() { return level; }
    public Boolean getShiny() { return shiny; }

    /** A new Pokémon with these properties; level 1 and not shiny unless given. An unknown species throws. */
    public Pokemon create() {
        Species kind = species == null ? null : PokemonSpecies.getByName(species);
        if (kind == null) throw new IllegalStateException("Unknown species: " + species);
        Pokemon pokemon = new Pokemon();
        pokemon.setSpecies(kind);
        if (form != null) kind.getForms().stream().filter(f -> f.getName().equalsIgnoreCase(form)).findFirst().ifPresent(pokemon::setForm);
        pokemon.setLevel(level == null ? 1 : level);
        pokemon.setShiny(Boolean.TRUE.equals(shiny));
        pokemon.getProperties().putAll(other);
        return pokemon;
    }

    public PokemonEntity createEntity(Level level) { return new PokemonEntity(level, create()); }
}
