// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the apply targets the NPC editor offers.
package net.lorvifen.gameeditor.api.client;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplyTargetRegistry {
    private static final Map<String, ApplyTargetDescriptor> TARGETS = new ConcurrentHashMap<>();

    public static void register(ApplyTargetDescriptor target) { TARGETS.put(target.id(), target); }
    public static List<ApplyTargetDescriptor> all() { return TARGETS.values().stream().sorted(Comparator.comparingInt(ApplyTargetDescriptor::sortOrder)).toList(); }

    private ApplyTargetRegistry() {}
}
