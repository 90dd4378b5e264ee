/*
 * Parses the bundled siege model resource once during class initialization, rejecting any model,
 * bone or part that breaks its limits, and then serves read-only lookups on that shared data. The
 * remaining static methods derive animation and layout values: recoil progress after firing,
 * reload progress, a fit-to-field scale, and the screen rectangle of a rotated model's bounds.
 */
package net.lorvifen.minigames.model;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loads and validates the owned siege models. */
public final class MobMachineGeometry {
    public record Part(String name, String group, String material, float[] from, float[] to, float[] pivot, float[] rotation, String externalBlock, String shape, float bore, float taper) {}
    public record Bone(String name, String parent, float[] pivot) {}
    public record Model(String id, float width, float height, float depth, float[] bounds, java.util.List<Bone> bones, java.util.List<Part> parts) {}
    public record Data(Map<String, String> materials, Map<String, Integer> tints, java.util.List<Model> models) {}

    /**
     * Accepts exactly three finite components within ±360, so one check serves both positions and
     * rotation angles.
     */
    private static void vector(float[] value) {
        if (value == null || value.length != 3) throw new IllegalArgumentException("siege vector");
        for (float component : value) if (!Float.isFinite(component) || Math.abs(component) > 360) throw new IllegalArgumentException("siege vector");
    }

    private static final Data DATA = load();
    private static Data load() {
        try (var stream = MobMachineGeometry.class.getResourceAsStream("/lorvifen_minigames/siege/models.json")) {
            if (stream == null) throw new IllegalStateException("Missing owned siege models");
            var data = GameDocument.JSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), Data.class);
            var keys = new HashSet<String>();
            for (var model : data.models) {
                // Rejects an unknown or repeated id, a part count outside 1 to 384, width outside
                // (0, 3], height or depth outside (0, 3.1], and bounds that are not six values.
                if (!MobMachineAppearance.MODELS.contains(model.id) || !keys.add(model.id) || model.parts == null || model.parts.isEmpty() || model.parts.size() > 384 || model.width <= 0 || model.width > 3 || model.height <= 0 || model.height > 3.1 || model.depth <= 0 || model.depth > 3.1 || model.bounds == null || model.bounds.length != 6) throw new IllegalArgumentException("siege model");
                var bones = new HashMap<String, Bone>();
                for (var bone : model.bones) { vector(bone.pivot); if (bone.name == null || bones.put(bone.name, bone) != null) throw new IllegalArgumentException("siege bone"); }
                // Walks each bone's parent chain until an empty parent; a name seen twice on one
                // walk means a cycle, and a parent missing from the map means a dangling link.
                for (var bone : model.bones) for (var cycle = new HashSet<String>(); !bone.parent.isEmpty(); bone = bones.get(bone.parent)) if (!cycle.add(bone.name) || !bones.containsKey(bone.parent)) throw new IllegalArgumentException("siege bone hierarchy");
                for (var part : model.parts) {
                    vector(part.from); vector(part.to); vector(part.pivot); vector(part.rotation);
                    if (!data.materials.containsKey(part.material) || !bones.containsKey(part.group) || !Set.of("cube", "tube", "prism", "cord").contains(part.shape) || !Float.isFinite(part.bore) || part.bore < 0 || part.bore >= 1 || !Float.isFinite(part.taper) || part.taper <= 0 || part.taper > 1.5) throw new IllegalArgumentException("siege part");
                    // A cord is a segment and only needs a squared length of at least 0.001; the
                    // other shapes are boxes and need from strictly below to on every axis.
                    if (part.shape.equals("cord")) { var delta = 0.0; for (int i = 0; i < 3; i++) delta += Math.pow(part.to[i] - part.from[i], 2); if (delta < 0.001) throw new IllegalArgumentException("siege cord"); }
                    else for (int i = 0; i < 3; i++) if (part.from[i] >= part.to[i]) throw new IllegalArgumentException("siege cuboid");
                }
            }
            // With the membership check above, this makes the loaded ids exactly the
            // MobMachineAppearance.MODELS set, none missing.
            if (!keys.equals(new HashSet<>(MobMachineAppearance.MODELS))) throw new IllegalArgumentException("Missing siege model");
            return data;
        } catch (IOException ex) { throw new IllegalStateException(ex); }
    }

    /**
     * Linear search; an unknown id throws NoSuchElementException.
     */
    public static Model get(String id) { return DATA.models.stream().filter(model -> model.id.equals(id)).findFirst().orElseThrow(); }
    public static String texture(String key) { return DATA.materials.get(key); }
    /**
     * -1 means no tint, whether the whole tints map or just this texture's entry is absent.
     */
    public static int tint(String texture) { return DATA.tints == null ? -1 : DATA.tints.getOrDefault(texture, -1); }
    public static java.util.List<Model> all() { return DATA.models; }
    /**
     * Long.MAX_VALUE marks never fired (firedAt zero or below) or a firing time after now, which
     * puts kick outside its window.
     */
    public static long age(long now, long firedAt) { return firedAt <= 0 || now < firedAt ? Long.MAX_VALUE : now - firedAt; }
    /**
     * A quarter sine rises to 1 over the first 15 percent of the 700-unit window, then a squared
     * falloff returns to 0: age 105 gives the peak 1, and age 402.5 gives (1 − 0.425/0.85)² =
     * 0.25.
     */
    public static double kick(long now, long firedAt) { long age = age(now, firedAt); if (age >= 700) return 0; double sample = age / 700.0; return sample < 0.15 ? Math.sin(sample / 0.15 * Math.PI / 2) : Math.pow(1 - (sample - 0.15) / 0.85, 2); }
    public static double reload(int cooledTurns) { return Math.max(0, Math.min(1, cooledTurns / 3.0)); }
    /**
     * Only ever shrinks: width 2 and depth 2 give min(1, 0.85, 1.325) = 0.85.
     */
    public static float fieldScale(Model model) { return Math.min(1, Math.min(1.7f / model.width, 2.65f / model.depth)); }

    /** Yaw is applied before pitch. */
    public static float[] projected(Model model, float yaw, float pitch) {
        double radians = Math.toRadians(yaw), tilt = Math.toRadians(pitch);
        float minX = Float.POSITIVE_INFINITY, minY = minX, maxX = Float.NEGATIVE_INFINITY, maxY = maxX;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick one of the two stored values per axis, covering all eight
            // box corners; dividing by 16 gives block units.
            double x = model.bounds[(i & 1) == 0 ? 0 : 3] / 16.0;
            double y = model.bounds[(i & 2) == 0 ? 1 : 4] / 16.0;
            double z = model.bounds[(i & 4) == 0 ? 2 : 5] / 16.0;
            double rotatedX = x * Math.cos(radians) + z * Math.sin(radians);
            double rotatedZ = -x * Math.sin(radians) + z * Math.cos(radians);
            // Pitch tilts the yawed depth into screen height, while screen x depends on yaw alone.
            double screenY = y * Math.cos(tilt) - rotatedZ * Math.sin(tilt);
            minX = Math.min(minX, (float) rotatedX); maxX = Math.max(maxX, (float) rotatedX);
            minY = Math.min(minY, (float) screenY); maxY = Math.max(maxY, (float) screenY);
        }
        return new float[]{minX, minY, maxX, maxY};
    }
    private MobMachineGeometry() {}
}
