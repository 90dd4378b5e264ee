// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a property of a GUI component shown in the GUI maker's inspector.
package net.lorvifen.gameeditor.api;

import java.util.List;

/** kind is "select" (one of options) or "integer" (min..max). */
public record GuiInspectorField(String kind, String key, String labelKey, String defaultValue, List<String> options, int min, int max, int sortOrder) {
    public static GuiInspectorField select(String key, String labelKey, String defaultValue, List<String> options, int sortOrder) { return new GuiInspectorField("select", key, labelKey, defaultValue, List.copyOf(options), 0, 0, sortOrder); }
    public static GuiInspectorField integer(String key, String labelKey, int defaultValue, int min, int max, int sortOrder) { return new GuiInspectorField("integer", key, labelKey, Integer.toString(defaultValue), List.of(), min, max, sortOrder); }
}
