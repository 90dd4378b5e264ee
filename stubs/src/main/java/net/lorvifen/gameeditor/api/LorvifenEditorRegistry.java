// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the editor list.
package net.lorvifen.gameeditor.api;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LorvifenEditorRegistry {
    private static final Map<String, EditorDescriptor> EDITORS = new ConcurrentHashMap<>();

    /** A later registration under the same id replaces the earlier one. */
    public static void register(EditorDescriptor editor) { EDITORS.put(editor.id(), editor); }
    /** The editor list as the editor select screen shows it: by sort order, then id. */
    public static List<EditorDescriptor> all() { return EDITORS.values().stream().sorted(Comparator.comparingInt(EditorDescriptor::sortOrder).thenComparing(EditorDescriptor::id)).toList(); }

    private LorvifenEditorRegistry() {}
}
