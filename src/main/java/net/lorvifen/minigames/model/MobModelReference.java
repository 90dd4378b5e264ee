/*
 * Describes and checks the asset references of a custom card model. The compact constructor
 * replaces null strings with empty ones, so validate can call string methods on every text field.
 * validate then throws IllegalArgumentException with a message key at the first rule that fails.
 */
package net.lorvifen.minigames.model;

import java.util.Set;

/** Reference to a card's custom model assets: a preset or model, animation
 * and texture paths, clip names, bounds and placement, with validation. */
public record MobModelReference(String preset, String model,
        String animation, String texture, String idle, String attack,
        float width, float height, float depth, float offsetX,
        float offsetY, float scale) {
    public MobModelReference {
        preset = clean(preset);
        model = clean(model);
        animation = clean(animation);
        texture = clean(texture);
        idle = clean(idle);
        attack = clean(attack);
    }

    private static String clean(String value) {
        return value == null ? "" : value;
    }

    public void validate() {
        if (!preset.matches("[a-z0-9_]{0,64}")) {
            throw new IllegalArgumentException("mobBattle.cards.model.preset");
        }
        // A blank preset passes both checks; a non-blank one must be one of these five names.
        if (!preset.isBlank() && !Set.of("default_zombie", "skeleton", "jar_fist",
                "mushroom", "crow_king").contains(preset)) {
            throw new IllegalArgumentException("mobBattle.cards.model.preset");
        }
        // Blank model or animation paths are allowed here; "geometry/crow.geo.json" passes, while
        // "models/crow.geo.json" fails the prefix test.
        path(model, "geometry/", ".geo.json");
        path(animation, "animations/", ".animation.json");
        // Only a preset can stand in for the model and texture.
        if (preset.isBlank() && (model.isBlank() || texture.isBlank())) {
            throw new IllegalArgumentException(
                    "mobBattle.cards.model (model and texture required)");
        }
        // A texture must be a namespaced id such as "ns:path/skin.png", at most 256 characters
        // long and without "..".
        if (!texture.isBlank() && (texture.length() > 256
                || texture.contains("..")
                || !texture.matches("[a-z0-9_.-]+:[a-z0-9_./-]+\\.png"))) {
            throw new IllegalArgumentException("mobBattle.cards.model.texture");
        }
        for (String clip : new String[] {idle, attack}) {
            if (clip.length() > 96 || clip.contains("\n")
                    || clip.contains("\r")) {
                throw new IllegalArgumentException("mobBattle.cards.model.clip");
            }
        }
        // Each bound must be finite and within 0.1 to 16; NaN fails isFinite before the range
        // tests run.
        for (float size : new float[] {width, height, depth}) {
            if (!Float.isFinite(size) || size < .1f || size > 16f) {
                throw new IllegalArgumentException("mobBattle.cards.model.bounds");
            }
        }
        if (!Float.isFinite(offsetX) || !Float.isFinite(offsetY)
                || Math.abs(offsetX) > 16f || Math.abs(offsetY) > 16f
                || !Float.isFinite(scale) || scale < .05f || scale > 8f) {
            throw new IllegalArgumentException("mobBattle.cards.model.scale");
        }
    }

    private static void path(String value, String prefix, String suffix) {
        // The pattern allows letters and digits of any script plus underscore, dot, slash, space
        // and hyphen; paths over 512 characters or containing ".." are rejected.
        if (!value.isBlank() && (value.length() > 512 || value.contains("..")
                || !value.startsWith(prefix) || !value.endsWith(suffix)
                || !value.matches("[\\p{L}\\p{N}_./ -]+"))) {
            throw new IllegalArgumentException("mobBattle.cards.model.path");
        }
    }
}
