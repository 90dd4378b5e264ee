// Stand-in for Cobblemon (com.cobblemon), not served: turns stores into JSON and keeps the saved JSON in memory.
package com.cobblemon.mod.common.api.storage;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;

public final class MemoryStoreAdapter {
    private final Map<String, JsonObject> saved = new ConcurrentHashMap<>();

    public JsonObject serialize(PokemonStore store, RegistryAccess registries) { return store.saveToJSON(registries); }
    public void save(Class<?> storeClass, UUID uuid, Object serialized) { saved.put(storeClass.getName() + "/" + uuid, ((JsonObject) serialized).deepCopy()); }
    public JsonObject load(Class<?> storeClass, UUID uuid) { JsonObject json = saved.get(storeClass.getName() + "/" + uuid); return json == null ? null : json.deepCopy(); }
}
