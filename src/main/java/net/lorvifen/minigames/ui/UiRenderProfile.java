/*
 * Combines a render style, a normalized sprite sheet path and an optional sprite policy read from
 * a GUI document, and also edits such documents to switch them to sprite mode or to fill in
 * missing sprite keys. A null policy, which from gives for the currency_hud GUI type, makes
 * forComponent and atScale return the profile unchanged. spriteLocation turns the sheet path into
 * a resource identifier and falls back to the default sheet when the path cannot be mapped.
 */
package net.lorvifen.minigames.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.resources.Identifier;

/** A GUI's render style together with its sprite sheet and sprite policy. */
public record UiRenderProfile(
        UiRenderStyle style,
        String spriteSheet,
        SpriteRenderPolicy spritePolicy
) {
    public static final String DEFAULT_SPRITE_SHEET = "lorvifen_minigames:textures/gui/drm_ui_1.png";
    public static final String DEFAULT_SPRITE_LAYOUT = "drm_v1";

    public UiRenderProfile(UiRenderStyle style, String spriteSheet) {
        this(style, spriteSheet, null);
    }

    /**
     * A null style becomes DRAWING. The sheet is trimmed, its backslashes become slashes, and a
     * blank sheet becomes the default. spritePolicy may stay null.
     */
    public UiRenderProfile {
        style = style == null ? UiRenderStyle.DRAWING : style;
        spriteSheet = normalizeSpriteSheet(spriteSheet);
    }

    public UiRenderProfile forComponent(JsonObject source) {
        if (spritePolicy == null) return this;
        // The policy's current ratios serve as the fallback, so a component object that lacks the
        // ratio keys, or a null one, keeps those ratios.
        ComponentTileRatio legacy = new ComponentTileRatio(
                spritePolicy.tileWidthRatio(), spritePolicy.tileHeightRatio());
        return new UiRenderProfile(style, spriteSheet,
                ComponentTileRatio.from(source, legacy).apply(spritePolicy));
    }

    public UiRenderProfile atScale(double coordinateScale) {
        return spritePolicy == null ? this
                : new UiRenderProfile(style, spriteSheet, spritePolicy.atScale(coordinateScale));
    }

    public static UiRenderProfile drawing() {
        return new UiRenderProfile(UiRenderStyle.DRAWING, DEFAULT_SPRITE_SHEET);
    }

    public static UiRenderProfile from(JsonObject root) {
        return new UiRenderProfile(
                UiRenderStyle.from(root),
                string(root, "spriteSheet", DEFAULT_SPRITE_SHEET),
                "currency_hud".equals(string(root, "guiType", ""))
                        ? null : SpriteRenderPolicy.from(root));
    }

    /** Switches the document to sprite mode with the default sprite sheet and layout. */
    public static void applyDefaultSprite(JsonObject root) {
        if (root == null) return;
        // addProperty replaces existing values, so any earlier style, sheet or layout is
        // overwritten.
        root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
        root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
        root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
    }

    /** Fills in missing render style and sprite keys; returns whether anything was added. */
    public static boolean ensureDefaultSprite(JsonObject root) {
        if (root == null) return false;
        boolean changed = false;
        if (missingString(root, "renderStyle")) {
            root.addProperty("renderStyle", UiRenderStyle.TEXTURE.serializedName());
            changed = true;
        }
        // Sheet and layout are filled only when the resulting style is sprite. An empty root gains
        // all three keys and returns true, while a root with renderStyle drawing and no sheet is
        // left alone and returns false.
        if (UiRenderStyle.from(root).texture()) {
            if (missingString(root, "spriteSheet")) {
                root.addProperty("spriteSheet", DEFAULT_SPRITE_SHEET);
                changed = true;
            }
            if (missingString(root, "spriteLayout")) {
                root.addProperty("spriteLayout", DEFAULT_SPRITE_LAYOUT);
                changed = true;
            }
        }
        return changed;
    }

    public boolean sprite() {
        return style.texture();
    }

    public Identifier spriteLocation() {
        String clean = normalizeSpriteSheet(spriteSheet);
        try {
            // "assets/textures/gui/a.png" becomes "lorvifen_minigames:textures/gui/a.png".
            if (clean.startsWith("assets/textures/")) {
                clean = "lorvifen_minigames:" + clean.substring("assets/".length());
            } else if (clean.startsWith("assets/")) {
                String[] split = clean.split("/", 3);
                if (split.length == 3 && !split[1].isBlank()) clean = split[1] + ':' + split[2];
            } else if (clean.startsWith("textures/")) {
                clean = "lorvifen_minigames:" + clean;
            }
            int separator = clean.indexOf(':');
            // Without a colon, or with a colon at either end, there is no usable namespace and
            // path, so the default sheet is used; gui/c, for example, resolves to the default.
            if (separator <= 0 || separator >= clean.length() - 1) {
                return Identifier.parse(DEFAULT_SPRITE_SHEET);
            }
            String namespace = clean.substring(0, separator);
            String path = clean.substring(separator + 1);
            // The path is completed with textures/ and .png as needed: mymod:gui/panel becomes
            // mymod:textures/gui/panel.png.
            if (!path.startsWith("textures/")) path = "textures/" + path;
            if (!path.toLowerCase(Locale.ROOT).endsWith(".png")) path += ".png";
            return Identifier.fromNamespaceAndPath(namespace, path);
        } catch (RuntimeException ignored) {
            return Identifier.parse(DEFAULT_SPRITE_SHEET);
        }
    }

    public static String normalizeSpriteSheet(String raw) {
        String clean = raw == null ? "" : raw.trim().replace('\\', '/');
        return clean.isBlank() ? DEFAULT_SPRITE_SHEET : clean;
    }

    private static String string(JsonObject root, String key, String fallback) {
        if (root == null) return fallback;
        try {
            JsonElement value = root.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean missingString(JsonObject root, String key) {
        try {
            JsonElement value = root.get(key);
            // A value that is JSON null, blank, or cannot be read as a string counts as missing,
            // so ensureDefaultSprite overwrites it.
            return value == null || value.isJsonNull() || value.getAsString().isBlank();
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
