// Stand-in for Cobblemon (com.cobblemon), not served: a player's Pokémon store with a fixed number of slots.
package com.cobblemon.mod.common.api.storage;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.core.RegistryAccess;

public abstract class PokemonStore {
    private final UUID uuid;
    private final int capacity;
    private final List<Pokemon> pokemon = new ArrayList<>();

    protected PokemonStore(UUID uuid, int capacity) { this.uuid = uuid; this.capacity = capacity; }

    /** The owner's UUID. */
    public UUID getUuid() { return uuid; }
    public synchronized List<Pokemon> all() { return List.copyOf(pokemon); }
    public synchronized Pokemon get(UUID id) { return pokemon.stream().filter(p -> p.getUuid().equals(id)).findFirst().orElse(null); }
    /** False when the store is full or already holds this Pokémon. */
    public synchronized boolean add(Pokemon added) {
        if (pokemon.size() >= capacity || get(added.getUuid()) != null) return false;
        return pokemon.add(added);
    }
    public synchronized boolean remove(Pokemon removed) { return pokemon.remove(removed); }

    public synchronized JsonObject saveToJSON(RegistryAccess registries) {
        JsonArray all = new JsonArray();
        for (Pokemon p : pokemon) all.add(p.saveToJSON(registries, new JsonObject()));
        JsonObject json = new JsonObject();
        json.add("pokemon", all);
        return json;
    }
    public synchronized void loadFromJSON(RegistryAccess registries, JsonObject json) {
        pokemon.clear();
        for (JsonElement p : json.getAsJsonArray("pokemon")) pokemon.add(new Pokemon().loadFromJSON(registries, p.getAsJsonObject()));
    }

    /**
     * Unlike Cobblemon's stores, these keep Pokémon in a plain list without slot positions, and
     * the PC here has a single box where Cobblemon's has many.
     */
    public static final class Party extends PokemonStore { public Party(UUID uuid) { super(uuid, 6); } }
    /** One box of 30. */
    public static final class PC extends PokemonStore { public PC(UUID uuid) { super(uuid, 30); } }
}
