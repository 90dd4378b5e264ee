// Stand-in for Cobblemon (com.cobblemon), not served: finds each player's party and PC through the store factories.
package com.cobblemon.mod.common.api.storage;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.server.level.ServerPlayer;

public final class PokemonStoreManager {
    private final MemoryStoreAdapter adapter = new MemoryStoreAdapter();
    /**
     * This stub keeps stores only in memory and never queues a save, whereas Cobblemon writes
     * player stores to disk itself.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor(task -> { Thread t = new Thread(task, "Cobblemon save"); t.setDaemon(true); return t; });
    private final PlayerStoreFactory<PokemonStore.Party> parties = new PlayerStoreFactory<>(PokemonStore.Party.class, PokemonStore.Party::new, adapter, saveExecutor);
    private final PlayerStoreFactory<PokemonStore.PC> pcs = new PlayerStoreFactory<>(PokemonStore.PC.class, PokemonStore.PC::new, adapter, saveExecutor);
    private final List<PlayerStoreFactory<?>> factories = List.of(parties, pcs);

    public PokemonStore.Party getParty(ServerPlayer player) { return parties.get(player.getUUID(), player.level().registryAccess()); }
    public PokemonStore.PC getPC(ServerPlayer player) { return pcs.get(player.getUUID(), player.level().registryAccess()); }
}
