// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the NPC click handlers.
package net.lorvifen.gameeditor.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class NpcRuntimeInteractionRegistry {
    private record Entry(String id, int priority, NpcRuntimeInteractionProvider provider) {}
    private static final List<Entry> PROVIDERS = new ArrayList<>();

    /** A later registration under the same id replaces the earlier one. */
    public static synchronized void register(String id, int priority, NpcRuntimeInteractionProvider provider) {
        PROVIDERS.removeIf(e -> e.id().equals(id));
        PROVIDERS.add(new Entry(id, priority, provider));
        PROVIDERS.sort(Comparator.comparingInt(Entry::priority).reversed());
    }

    /** What a right click on an NPC does: providers are asked highest priority first until one consumes it. */
    public static NpcRuntimeInteractionProvider.Result interact(ServerPlayer player, LivingEntity npc) {
        List<Entry> providers;
        synchronized (NpcRuntimeInteractionRegistry.class) { providers = List.copyOf(PROVIDERS); }
        for (Entry e : providers) if (e.provider().interact(player, npc).consumed()) return NpcRuntimeInteractionProvider.Result.consume();
        return NpcRuntimeInteractionProvider.Result.pass();
    }

    private NpcRuntimeInteractionRegistry() {}
}
