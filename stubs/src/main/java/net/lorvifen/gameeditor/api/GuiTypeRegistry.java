// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the GUI types of the GUI maker.
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GuiTypeRegistry {
    private static final Map<String, GuiTypeDescriptor> TYPES = new ConcurrentHashMap<>();

    public static void register(GuiTypeDescriptor type) { TYPES.put(type.id(), type); }
    public static List<GuiTypeDescriptor> all() { return TYPES.values().stream().sorted(Comparator.comparingInt(GuiTypeDescriptor::sortOrder)).toList(); }

    private GuiTypeRegistry() {}
}
