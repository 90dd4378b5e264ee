// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a component the GUI maker can place on a GUI type.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** singleton components may appear once per layout; defaultElement is what a newly placed one looks like. */
public record GuiComponentType(String id, String guiType, String titleKey, String descriptionKey, String section, int sortOrder,
        boolean singleton, JsonObject defaultElement, List<GuiInspectorField> inspectorFields) {
    public static Builder builder(String id, String guiType, String titleKey) { return new Builder(id, guiType, titleKey); }

    public static final class Builder {
        private final String id, guiType, titleKey;
        private String descriptionKey = "", section = "";
        private int sortOrder;
        private boolean singleton;
        private JsonObject defaultElement = new JsonObject();
        private final List<GuiInspectorField> fields = new ArrayList<>();

        private Builder(String id, String guiType, String titleKey) { this.id = id; this.guiType = guiType; this.titleKey = titleKey; }
        public Builder description(String key) { descriptionKey = key; return this; }
        public Builder section(String name) { section = name; return this; }
        public Builder sortOrder(int order) { sortOrder = order; return this; }
        public Builder singleton(boolean value) { singleton = value; return this; }
        public Builder defaultElement(JsonObject element) { defaultElement = element.deepCopy(); return this; }
        public Builder inspectorField(GuiInspectorField field) { fields.add(field); return this; }
        public GuiComponentType build() { return new GuiComponentType(id, guiType, titleKey, descriptionKey, section, sortOrder, singleton, defaultElement, fields.stream().sorted(Comparator.comparingInt(GuiInspectorField::sortOrder)).toList()); }
    }
}
