/*
 * Lists the selectable atlas textures, each with a short id, a PNG file under textures/gui/ in the
 * lorvifen_minigames namespace, and a display label. from() turns a stored string back into a
 * constant, and next() cycles through the constants in declaration order.
 */
package net.lorvifen.minigames.client;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/** Selectable UI atlas skins. */
public enum MinigamesUiAtlasVariant {
    CLASSIC("classic", "drm_ui_1.png", "Classic"),
    FORGE_2("forge_2", "drm_ui_2.png", "Forge 2"),
    FORGE_3("forge_3", "drm_ui_3.png", "Forge 3"),
    FORGE_4("forge_4", "drm_ui_4.png", "Forge 4");

    public static final MinigamesUiAtlasVariant DEFAULT = CLASSIC;
    private static final String RESOURCE_PREFIX = "textures/gui/";

    private final String id;
    private final String fileName;
    private final String fallbackName;
    private final Identifier location;

    MinigamesUiAtlasVariant(String id, String fileName, String fallbackName) {
        this.id = id;
        this.fileName = fileName;
        this.fallbackName = fallbackName;
        // Built once per constant, e.g. lorvifen_minigames:textures/gui/drm_ui_1.png.
        this.location = Identifier.fromNamespaceAndPath(
                "lorvifen_minigames", RESOURCE_PREFIX + fileName
        );
    }

    public String id() { return id; }

    public String fallbackName() { return fallbackName; }

    public Identifier location() { return location; }

    /** Resource location of the sprite sheet as a string. */
    public String spriteSheet() { return location.toString(); }

    /**
     * Wraps around through the modulo, so FORGE_4 is followed by CLASSIC.
     */
    public MinigamesUiAtlasVariant next() {
        MinigamesUiAtlasVariant[] variants = values();
        return variants[(ordinal() + 1) % variants.length];
    }

    /**
     * Trims and lower-cases the input, then accepts the id, the bare file name or the full
     * location string, so "Classic", "drm_ui_1.png" and
     * "lorvifen_minigames:textures/gui/drm_ui_1.png" all give CLASSIC. Null, blank or unmatched
     * input falls back to DEFAULT instead of throwing.
     */
    public static MinigamesUiAtlasVariant from(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (MinigamesUiAtlasVariant variant : values()) {
            if (variant.id.equals(clean)
                    || variant.fileName.equals(clean)
                    || variant.spriteSheet().equals(clean)) return variant;
        }
        return DEFAULT;
    }
}
