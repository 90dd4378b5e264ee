// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a kind of GUI the GUI maker edits.
package net.lorvifen.gameeditor.api;

import com.google.gson.JsonObject;

/**
 * stageWidth/Height is the design canvas; defaultName/defaultPath name the layout file the type
 * starts from (relative to the editor's gui folder); storageFolder/storageKind where the GUI maker
 * saves layouts of this type; defaultLayout is the layout a new one starts as.
 */
public record GuiTypeDescriptor(String id, String titleKey, String descriptionKey, int sortOrder, int stageWidth, int stageHeight,
        String defaultName, String defaultPath, String storageFolder, String storageKind, JsonObject defaultLayout) {
    public static Builder builder(String id, String titleKey) { return new Builder(id, titleKey); }

    public static final class Builder {
        private final String id, titleKey;
        private String descriptionKey = "", defaultName = "", defaultPath = "", storageFolder = "gui", storageKind = "gui";
        private int sortOrder, stageWidth = 960, stageHeight = 540;
        private JsonObject defaultLayout = new JsonObject();

        private Builder(String id, String titleKey) { this.id = id; this.titleKey = titleKey; }
        public Builder description(String key) { descriptionKey = key; return this; }
        public Builder sortOrder(int order) { sortOrder = order; return this; }
        public Builder stage(int width, int height) { stageWidth = width; stageHeight = height; return this; }
        public Builder defaults(String name, String path) { defaultName = name; defaultPath = path; return this; }
        public Builder storage(String folder, String kind) { storageFolder = folder; storageKind = kind; return this; }
        public Builder defaultLayout(JsonObject layout) { defaultLayout = layout.deepCopy(); return this; }
        public GuiTypeDescriptor build() { return new GuiTypeDescriptor(id, titleKey, descriptionKey, sortOrder, stageWidth, stageHeight, defaultName, defaultPath, storageFolder, storageKind, defaultLayout); }
    }
}
