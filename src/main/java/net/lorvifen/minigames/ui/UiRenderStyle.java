/*
 * Maps the two GUI styles to and from their JSON names. Several spellings of the sprite style are
 * accepted, and anything else, including null or unreadable input, is treated as DRAWING.
 */
package net.lorvifen.minigames.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Top-level visual style for a GUI document. */
public enum UiRenderStyle {
    DRAWING("drawing"),
    TEXTURE("sprite");

    private final String serializedName;

    UiRenderStyle(String serializedName) {
        this.serializedName = serializedName;
    }

    public String serializedName() {
        return serializedName;
    }

    public boolean texture() {
        return this == TEXTURE;
    }

    public UiRenderStyle next() {
        return this == DRAWING ? TEXTURE : DRAWING;
    }

    public static UiRenderStyle from(String value) {
        // Input is trimmed and lowercased first, so a padded Sprite gives TEXTURE, while drawing
        // or any unknown word gives DRAWING. TEXTURE is written as sprite, which reads back as
        // TEXTURE.
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_').replace(' ', '_');
        return switch (clean) {
            case "texture", "textured", "sprite", "sprites" -> TEXTURE;
            default -> DRAWING;
        };
    }

    public static UiRenderStyle from(JsonObject root) {
        if (root == null) return DRAWING;
        try {
            JsonElement element = root.get("renderStyle");
            return element == null || element.isJsonNull() ? DRAWING : from(element.getAsString());
        } catch (RuntimeException ignored) {
            return DRAWING;
        }
    }
}
