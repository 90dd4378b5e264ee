// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the GUI maker's component palette.
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GuiComponentRegistry {
    private static final Map<String, GuiComponentType> COMPONENTS = new ConcurrentHashMap<>();

    public static void register(GuiComponentType component) { COMPONENTS.put(component.id(), component); }
    /** The palette for one GUI type, by sort order. */
    public static List<GuiComponentType> forType(String guiType) { return COMPONENTS.values().stream().filter(c -> c.guiType().equals(guiType)).sorted(Comparator.comparingInt(GuiComponentType::sortOrder)).toList(); }

    private GuiComponentRegistry() {}
}
