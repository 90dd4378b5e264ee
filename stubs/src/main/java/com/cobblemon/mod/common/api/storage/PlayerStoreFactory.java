// Stand-in for Cobblemon (com.cobblemon), not served: makes and caches one kind of player store; its adapter and save executor keep the saves.
package com.cobblemon.mod.common.api.storage;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;

public final class PlayerStoreFactory<T extends PokemonStore> {
    private final Class<T> type;
    private final Function<UUID, T> maker;
    private final MemoryStoreAdapter adapter;
    private final ExecutorService saveExecutor;
    private final Map<UUID, T> cache = new ConcurrentHashMap<>();

    PlayerStoreFactory(Class<T> type, Function<UUID, T> maker, MemoryStoreAdapter adapter, ExecutorService saveExecutor) {
        this.type = type; this.maker = maker; this.adapter = adapter; this.saveExecutor = saveExecutor;
    }

    public boolean isCached(PokemonStore store) { return cache.get(store.getUuid()) == store; }

    /** The player's store, loaded from what the adapter last saved the first time it is asked for. */
    public T get(UUID player, RegistryAccess registries) {
        return cache.computeIfAbsent(player, id -> {
            T store = maker.apply(id);
            JsonObject saved = adapter.load(type, id);
            if (saved != null) store.loadFromJSON(registries, saved);
            return store;
        });
    }
}
