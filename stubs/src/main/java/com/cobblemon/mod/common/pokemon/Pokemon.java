// Stand-in for Cobblemon (com.cobblemon), not served: one Pokémon, saved to and loaded from JSON.
package com.cobblemon.mod.common.pokemon;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import net.minecraft.core.RegistryAccess;

public final class Pokemon {
    private UUID uuid = UUID.randomUUID(), originalTrainer;
    private Species species = PokemonSpecies.getByName("eevee");
    private FormData form = species.getStandardForm();
    private int level = 1;
    private boolean shiny;
    private Set<String> forcedAspects = new HashSet<>();
    private final Map<String, String> properties = new LinkedHashMap<>();

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; this.form = species.getStandardForm(); }
    public FormData getForm() { return form; }
    public void setForm(FormData form) { this.form = form; }
    public int getLevel() { return level; }
    public void setLevel(int level) { if (level < 1 || level > 100) throw new IllegalArgumentException("level " + level); this.level = level; }
    public boolean getShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }
    public UUID getOriginalTrainer() { return originalTrainer; }
    public void setOriginalTrainer(UUID trainer) { this.originalTrainer = trainer; }
    public Set<String> getForcedAspects() { return forcedAspects; }
    public void setForcedAspects(Set<String> aspects) { this.forcedAspects = new HashSet<>(aspects); }
    public Map<String, String> getProperties() { return properties; }

    /** Writes this Pokémon into json and returns it. */
    public JsonObject saveToJSON(RegistryAccess registries, JsonObject json) {
        // This stub writes only these fields. It leaves out the forced aspects and the moves,
        // nature, ability and stats that Cobblemon saves, and it ignores the registries argument.
        json.addProperty("uuid", uuid.toString());
        json.addProperty("species", species.getResourceIdentifier().toString());
        json.addProperty("form", form.getName());
        json.addProperty("level", level);
        json.addProperty("shiny", shiny);
        if (originalTrainer != null) json.addProperty("originalTrainer", originalTrainer.toString());
        JsonObject other = new JsonObject();
        properties.forEach(other::addProperty);
        json.add("properties", other);
        return json;
    }

    /** Reads what saveToJSON wrote; an unknown species throws. */
    public Pokemon loadFromJSON(RegistryAccess registries, JsonObject json) {
        Species kind = PokemonSpecies.getByName(json.get("species").getAsString());
        if (kind == null) throw new IllegalArgumentException("Unknown species: " + json.get("species").getAsString());
        setSpecies(kind);
        uuid = UUID.fromString(json.get("uuid").getAsString());
        String formName = json.get("form").getAsString();
        kind.getForms().stream().filter(f -> f.getName().equals(formName)).findFirst().ifPresent(this::setForm);
        setLevel(json.get("level").getAsInt());
        shiny = json.get("shiny").getAsBoolean();
        originalTrainer = json.has("originalTrainer") ? UUID.fromString(json.get("originalTrainer").getAsString()) : null;
        properties.clear();
        json.getAsJsonObject("properties").entrySet().forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
        return this;
    }
}
