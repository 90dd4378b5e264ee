/*
 * Loads animated prop meshes from JSON resources, caches each parsed model by name until clear is
 * called, and draws it by walking its bone tree from every root bone. Each bone samples position,
 * rotation and scale from the named clip at the given progress and transforms about its pivot. It
 * then emits its quads and recurses into its children inside the same pose push. rootOffset
 * returns the revolver clip's rig_root position without drawing anything.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

final class RussianRouletteModel {
    /**
     * A face is one quad: four corner points, texture coordinates already divided into the 0 to 1
     * range, and a part name that the variant filter checks.
     */
    private record Face(String bone, String part, float[][] points, float[][] uv, float[] normal) {
    }

    /**
     * A bone with an empty parent name is a root, and pivot is the point its rotation and scale
     * turn about.
     */
    private record Bone(String name, String parent, float[] pivot) {
    }

    /**
     * clips maps a clip name to a bone name, then to a channel (position, rotation or scale), then
     * to a time-keyed object of three-value vectors.
     */
    private record Model(Identifier texture, List<Bone> bones, List<Face> faces, JsonObject clips) {
    }

    private static final Map<String, Model> MODELS = new HashMap<>();

    static void clear() {
        MODELS.clear();
    }

    private static Model load(String name) {
        // If loading throws, computeIfAbsent stores nothing, so the next call for that name tries
        // the load again.
        return MODELS.computeIfAbsent(name, id -> {
            Identifier location = Identifier.parse("lorvifen_minigames:models/scene/russian_roulette/" + id + ".mesh.json");
            try (InputStreamReader reader = new InputStreamReader(
                    Minecraft.getInstance().getResourceManager().open(location),
                    StandardCharsets.UTF_8
            )) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (!root.get("schema").getAsString().equals("lorvifen.toy-mesh.v1")) {
                    throw new IllegalArgumentException("toy_mesh");
                }
                ArrayList<Face> faces = new ArrayList<>();
                // Pixel UVs are divided by a single texture size, so a value of 32 in a 64-pixel
                // texture becomes 0.5.
                float size = root.get("textureSize").getAsFloat();
                for (JsonElement value : root.getAsJsonArray("faces")) {
                    JsonObject f = value.getAsJsonObject();
                    float[][] xyz = new float[4][3];
                    float[][] uv = new float[4][2];
                    for (int n = 0; n < 4; n++) {
                        xyz[n] = vector(f.getAsJsonArray("points").get(n));
                        uv[n] = new float[]{
                                f.getAsJsonArray("uv").get(n).getAsJsonArray().get(0).getAsFloat() / size,
                                f.getAsJsonArray("uv").get(n).getAsJsonArray().get(1).getAsFloat() / size
                        };
                    }
                    faces.add(new Face(f.get("bone").getAsString(), f.get("part").getAsString(), xyz, uv, vector(f.get("normal"))));
                }
                ArrayList<Bone> bones = new ArrayList<>();
                for (JsonElement value : root.getAsJsonArray("bones")) {
                    JsonObject b = value.getAsJsonObject();
                    bones.add(new Bone(b.get("name").getAsString(), b.get("parent").getAsString(), vector(b.get("pivot"))));
                }
                return new Model(Identifier.parse(root.get("texture").getAsString()), List.copyOf(bones), List.copyOf(faces), root.getAsJsonObject("clips"));
            } catch (Exception ex) {
                throw new IllegalStateException("Cannot load modeled roulette prop " + id, ex);
            }
        });
    }

    static void draw(String name, String clip, float progress, PoseStack pose, PortBuffers buffers, int variant) {
        Model model = load(name);
        // An unknown clip yields an empty object, so every bone falls back to its rest pose.
        JsonObject channel = model.clips.has(clip) ? model.clips.getAsJsonObject(clip) : new JsonObject();
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(model.texture));
        for (Bone bone : model.bones) {
            if (bone.parent.isEmpty()) {
                bone(model, bone, channel, progress, pose, out, variant);
            }
        }
    }

    /**
     * This always reads the toy_revolver model, and it returns a zero vector when the clip or its
     * rig_root channels are absent.
     */
    static float[] rootOffset(String clip, float progress) {
        Model model = load("toy_revolver");
        if (!model.clips.has(clip)) return new float[3];
        JsonObject channels = model.clips.getAsJsonObject(clip).getAsJsonObject("rig_root");
        return channels == null ? new float[3] : sample(channels.get("position"), progress, new float[3]);
    }

    private static void bone(Model model, Bone bone, JsonObject clip, float progress, PoseStack pose, VertexConsumer out, int variant) {
        // Missing channels fall back to zero offset, zero rotation and unit scale.
        JsonObject channels = clip.has(bone.name) ? clip.getAsJsonObject(bone.name) : new JsonObject();
        float[] p = sample(channels.get("position"), progress, new float[3]);
        float[] r = sample(channels.get("rotation"), progress, new float[3]);
        float[] s = sample(channels.get("scale"), progress, new float[]{1, 1, 1});
        // The pose is moved to the pivot plus the animated offset, rotated Z then Y then X in
        // degrees, scaled, and moved back, so rotation and scale turn about the pivot. The pop
        // comes only after the children draw, so they inherit this transform.
        pose.pushPose();
        pose.translate(p[0] + bone.pivot[0], p[1] + bone.pivot[1], p[2] + bone.pivot[2]);
        pose.rotate(Axis.ZP.rotationDegrees(r[2]));
        pose.rotate(Axis.YP.rotationDegrees(r[1]));
        pose.rotate(Axis.XP.rotationDegrees(r[0]));
        pose.scale(s[0], s[1], s[2]);
        pose.translate(-bone.pivot[0], -bone.pivot[1], -bone.pivot[2]);
        for (Face face : model.faces) {
            // A negative variant draws every face. Otherwise folded_strip_ parts draw only when
            // they end in _ plus the variant, so variant 2 keeps folded_strip_2 and skips
            // folded_strip_1, while all other parts always draw.
            if (face.bone.equals(bone.name) && (variant < 0 || !face.part.startsWith("folded_strip_") || face.part.endsWith("_" + variant))) {
                for (int n = 0; n < 4; n++) {
                    // Light 0xF000F0 is full brightness and colour -1 is opaque white, so the
                    // props show their texture untinted and fully lit.
                    vertex(out, pose, face.points[n][0], face.points[n][1], face.points[n][2], face.uv[n][0], face.uv[n][1], face.normal, 0xF000F0, -1);
                }
            }
        }
        for (Bone child : model.bones) if (child.parent.equals(bone.name)) bone(model, child, clip, progress, pose, out, variant);
        pose.popPose();
    }

    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float z, float u, float v, float[] normal, int light, int color) {
        out.addVertex(pose.last().pose(), x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose.last(), normal[0], normal[1], normal[2]);
    }

    private static float[] vector(JsonElement value) {
        JsonArray a = value.getAsJsonArray();
        return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
    }

    /**
     * Picks the nearest key at or before time and the nearest at or after it, then interpolates
     * linearly: with keys 0 → [0,0,0] and 1 → [10,0,0], time 0.25 gives [2.5,0,0].
     */
    private static float[] sample(JsonElement element, float time, float[] fallback) {
        if (element == null) return fallback;
        float low = -Float.MAX_VALUE;
        float high = Float.MAX_VALUE;
        float[] a = null;
        float[] b = null;
        for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            float key = Float.parseFloat(entry.getKey());
            if (key <= time && key > low) {
                low = key;
                a = vector(entry.getValue());
            }
            if (key >= time && key < high) {
                high = key;
                b = vector(entry.getValue());
            }
        }
        // Before the first key the first value is held and after the last key the last value,
        // while a missing channel returns the fallback.
        if (a == null) return b == null ? fallback : b;
        // An exact key match makes low equal high, so that value is returned without dividing by
        // zero.
        if (b == null || high == low) return a;
        float t = (time - low) / (high - low);
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    private RussianRouletteModel() {
    }
}
