/*
 * Draws a minigame table block from geometry and animation JSON loaded through WorkstationAssets,
 * posed from the table's current WorkstationView. extractRenderState picks the model for the
 * block's game, orients the block, and walks the bone tree from its root bones. Each bone's motion
 * adds an animation-clip offset chosen by bone name and view state. Its cubes, the slot reel mesh
 * or item and text labels are then drawn, and its children are drawn inside its transform. Parsed
 * JSON pieces are memoised in static caches keyed by node identity, and clear() empties them all
 * so the next render reloads from the assets.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import net.lorvifen.minigames.model.SlotsReelMotion;
import net.lorvifen.minigames.model.WorkstationAssets;
import net.lorvifen.minigames.model.WorkstationView;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.TableGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders workstation tables from their geometry and animation files, driven by the current game view. */
final class WorkstationRenderer {
    /**
     * geometry is the first entry of the file's minecraft:geometry array; size is the
     * description's texture_width, which divides cube UVs unless a cube gives its own width.
     */
    private record Model(
        JsonObject geometry,
        JsonObject animations,
        Identifier texture,
        int size
    ) {}

    /**
     * Keyed by model id; the caches below are identity maps on parsed JSON nodes, so they hit only
     * for the very node objects held by MODELS, and equal-valued arrays from different nodes get
     * separate entries.
     */
    private static final Map<String, Model> MODELS = new HashMap<>();
    /**
     * Maps a bone to the bones whose "parent" equals its name, in file order.
     */
    private static final Map<JsonObject, List<JsonObject>> CHILDREN = new IdentityHashMap<>();
    private static final Map<JsonElement, double[]> VECTORS = new IdentityHashMap<>();
    /**
     * For each keyframed channel object, its keyframes sorted by the numeric time in each key.
     */
    private static final Map<JsonElement, NavigableMap<Double, double[]>> CHANNELS = new IdentityHashMap<>();
    /**
     * Per cube, four corners for each of the six faces in FACES order.
     */
    private static final Map<JsonObject, float[][][]> VERTICES = new IdentityHashMap<>();
    private static final Map<JsonObject, Identifier[]> TEXTURES = new IdentityHashMap<>();
    /**
     * Per cube, normalised {u1, v1, u2, v2} per face; entries stay null for faces absent from the
     * cube's "uv" object.
     */
    private static final Map<JsonObject, float[][]> UVS = new IdentityHashMap<>();
    /**
     * FACES and NORMALS are parallel: index j names a face and gives its outward normal, and the
     * same index selects rows of VERTICES, TEXTURES and UVS.
     */
    private static final String[] FACES = {"north", "south", "west", "east", "up", "down"};
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /**
     * Resets the memo of every cache, including ITEMS and the shared reel mesh; the next render
     * reads the model, animation and mesh files again.
     */
    static void clear() {
        MODELS.clear();
        CHILDREN.clear();
        VECTORS.clear();
        CHANNELS.clear();
        VERTICES.clear();
        TEXTURES.clear();
        UVS.clear();
        ITEMS.clear();
        reelMesh = null;
    }

    /**
     * Texture used when a geometry description has no "texture" entry.
     */
    private static final Identifier ATLAS = Identifier.parse("lorvifen_minigames:textures/block/workstations/workstation_atlas.png");

    private static final Map<Identifier, ItemStack> ITEMS = new HashMap<>();

    private static final Identifier REEL_TEXTURE = Identifier.parse("lorvifen_minigames:textures/block/workstations/slots_reel.png");

    /** Symbols shown on the reels while no game supplies its own. */
    private static final List<String> IDLE_REEL_SYMBOLS = List.of("minecraft:apple", "minecraft:diamond", "minecraft:emerald");

    /**
     * now is measured in ticks with the partial tick added; motion() divides tick differences by
     * 20 to get seconds. Only root bones are started here, and bone() recurses into the rest.
     */
    static void extractRenderState(PortWorkstationState table, float delta, PoseStack pose, PortBuffers buffers, int light) {
        TableGame game = table.getBlockState().getValue(MwentTableBlock.GAME);
        WorkstationAssets.Model spec = WorkstationAssets.model(game.getSerializedName());
        // The first render of each model id reads its two files; a description without
        // texture_width fails here, since that field is read unconditionally.
        Model model = MODELS.computeIfAbsent(spec.id(), id -> {
            JsonObject geometry = WorkstationAssets.resource("geometry/" + id + ".geo.json")
                .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            JsonObject desc = geometry.getAsJsonObject("description");
            return new Model(
                geometry,
                WorkstationAssets.resource("animations/" + id + ".animation.json").getAsJsonObject("animations"),
                desc.has("texture") ? Identifier.parse(desc.get("texture").getAsString()) : ATLAS,
                desc.get("texture_width").getAsInt()
            );
        });
        WorkstationView view = table.playback();
        // A view belonging to another game is swapped for a default one, so state left over from a
        // different game never poses this model.
        if (!view.game.equals(game.getSerializedName())) view = new WorkstationView();
        // Idle whack tables get a synthetic view of nine holes with just the table's idle mole
        // raised; value 1 is one of the states motion() poses as popped.
        if (game == TableGame.WHACK && view.phase.equals("idle")) {
            view = new WorkstationView();
            view.game = "whack";
            view.visible = new int[9];
            view.changed = new long[9];
            view.visible[table.idleMole()] = 1;
        }
        double now = table.gameTime + delta;
        pose.pushPose();
        // Rotations are applied about the block centre, so the table turns in place.
        pose.translate(.5, 0, .5);
        float facingAngle = switch (table.getBlockState().getValue(MwentTableBlock.FACING)) {
            case NORTH -> 0;
            case EAST -> -90;
            case SOUTH -> 180;
            case WEST -> 90;
            default -> 0;
        };
        final float turn = facingAngle;
        pose.rotate(Axis.YP.rotationDegrees(turn));
        // Geometry is in pixel units, 16 per block; the negative X scale also mirrors the model
        // along X.
        pose.scale(-1 / 16f, 1 / 16f, 1 / 16f);
        for (JsonElement element : model.geometry.getAsJsonArray("bones")) {
            JsonObject bone = element.getAsJsonObject();
            if (!bone.has("parent")) bone(model, bone, view, now, pose, buffers, light);
        }
        pose.popPose();
    }

    /**
     * The transform is translate to pivot plus animated offset, rotate Z then Y then X, and
     * translate back, so rotation happens about the pivot. Children are drawn before popPose and
     * so inherit this bone's transform.
     */
    private static void bone(Model model, JsonObject bone, WorkstationView view, double now, PoseStack pose, PortBuffers buffers, int light) {
        String name = bone.get("name").getAsString();
        double[] p = vector(bone.get("pivot"));
        // Cloned because vector() returns the cached array; adding motion in place would corrupt
        // the rest pose for later frames.
        double[] rotation = vector(bone.get("rotation")).clone();
        double[] position = new double[3];
        double[][] motion = motion(model, name, view, now);
        for (int i = 0; i < 3; i++) {
            position[i] += motion[0][i];
            rotation[i] += motion[1][i];
        }
        pose.pushPose();
        pose.translate(p[0] + position[0], p[1] + position[1], p[2] + position[2]);
        pose.rotate(Axis.ZP.rotationDegrees((float) rotation[2]));
        pose.rotate(Axis.YP.rotationDegrees((float) rotation[1]));
        pose.rotate(Axis.XP.rotationDegrees((float) rotation[0]));
        pose.translate(-p[0], -p[1], -p[2]);
        boolean reel = name.startsWith("reel_") && index(name) >= 0 && index(name) < 3;
        // Precedence is reel || (mole && whack && Diglett call), so the Diglett renderer runs only
        // for whack mole bones, and its return decides whether the bone's own cubes are skipped.
        boolean replaced = reel || name.startsWith("mole_") && view.game.equals("whack")
            && WorkstationDiglett.extractRenderState(index(name), p, view, now, pose, buffers, light);
        if (reel) reel(index(name), p, view, now, pose, buffers, light);
        if (!replaced && bone.has("cubes"))
            for (JsonElement value : bone.getAsJsonArray("cubes")) cube(model, value.getAsJsonObject(), name, view, pose, buffers, light);
        // Labels use the bone's first cube for placement; reel bones draw their symbols inside
        // reel() instead.
        if (!reel && bone.has("cubes") && !bone.getAsJsonArray("cubes").isEmpty())
            labels(name, bone.getAsJsonArray("cubes").get(0).getAsJsonObject(), view, pose, buffers, light);
        // First use scans every bone for matching parents; later frames reuse the list.
        List<JsonObject> children = CHILDREN.computeIfAbsent(bone, key -> {
            ArrayList<JsonObject> result = new ArrayList<>();
            for (JsonElement element : model.geometry.getAsJsonArray("bones")) {
                JsonObject candidate = element.getAsJsonObject();
                if (candidate.has("parent") && candidate.get("parent").getAsString().equals(name)) result.add(candidate);
            }
            return result;
        });
        for (JsonObject child : children) bone(model, child, view, now, pose, buffers, light);
        pose.popPose();
    }

    /**
     * Returns {position offset, rotation offset}. The first matching name branch chooses a clip
     * and a time in seconds. For example, a hidden memory card changed 0.1 s ago samples flip at
     * 0.4 - 0.1 = 0.3, so the flip plays backwards to 0. A revealed one advances to 0.4 and holds.
     * Reels skip clips and take their X rotation straight from SlotsReelMotion. The cursor slides
     * along X by -10 * cursor / 1000 pixels, e.g. -5 at 500.
     */
    private static double[][] motion(Model model, String name, WorkstationView v, double now) {
        double[][] result = {new double[3], new double[3]};
        // Clamped to zero so an action stamp in the future does not give negative time.
        double seconds = Math.max(0, (now - v.actionStamp) / 20);
        String clip = "";
        double time = 0;
        int i = index(name);
        boolean idle = v.phase.equals("idle");
        // Bones without a usable index, or past the changed array, count as 1 second old.
        double age = i >= 0 && i < v.changed.length ? Math.max(0, (now - v.changed[i]) / 20) : 1;
        if (name.startsWith("door_")) {
            clip = "open_" + i;
            time = !idle && v.value(i, 0) > 0 ? Math.min(.35, age) : 0;
        } else if (name.startsWith("reel_") && i >= 0 && i < 3) {
            result[1][0] = -SlotsReelMotion.angle(v, i, now);
        } else if (name.equals("lever") && v.phase.equals("pull")) {
            clip = "pull";
            time = Math.max(0, (now - v.phaseStart) / 20);
        } else if (name.startsWith("card_") && v.game.equals("memory")) {
            clip = "flip_" + i;
            time = !idle && v.value(i, -1) >= 0 ? Math.min(.4, age) : Math.max(0, .4 - age);
        } else if (name.startsWith("mole_")) {
            clip = "pop_" + i;
            time = v.value(i, 0) == 1 || v.value(i, 0) == 2 ? .3 : 0;
        } else if (name.equals("cursor")) {
            result[0][0] = -10 * v.cursor / 1000.0;
        } else if (name.equals("stop_button") && v.action.equals("stop")) {
            clip = "press";
            time = seconds;
        } else if (name.equals("higher_button") && v.action.equals("higher") || name.equals("lower_button") && v.action.equals("lower")) {
            clip = v.action;
            time = seconds;
        } else if (name.startsWith("target_")) {
            clip = "hit_" + i;
            time = !idle && v.value(i, 0) != 1 && v.value(i, 0) != 2 ? .25 : 0;
        } else if (name.equals("launcher") && v.action.equals("shoot")) {
            clip = "fire";
            time = seconds;
        }
        if (clip.isEmpty()) return result;
        JsonObject animation = null;
        // Takes the first animation whose key ends with "." plus the clip, e.g. clip open_2
        // matches a key ending ".open_2"; Gson keeps entries in file order.
        for (Map.Entry<String, JsonElement> entry : model.animations.entrySet()) {
            if (entry.getKey().endsWith("." + clip)) {
                animation = entry.getValue().getAsJsonObject();
                break;
            }
        }
        // A clip missing from the file, or one that does not animate this bone, leaves the zero
        // offsets.
        if (animation == null || !animation.getAsJsonObject("bones").has(name)) return result;
        JsonObject channels = animation.getAsJsonObject("bones").getAsJsonObject(name);
        result[0] = sample(channels.get("position"), time);
        result[1] = sample(channels.get("rotation"), time);
        return result;
    }

    /**
     * Parses the text after the last underscore, e.g. "card_3" gives 3. "lever" has no underscore,
     * so the whole name is parsed and -1 comes back.
     */
    private static int index(String name) {
        try { return Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)); } catch (NumberFormatException ex) { return -1; }
    }

    /**
     * Loaded once on first reel draw and shared by all three reels until clear().
     */
    private static List<ReelFace> reelMesh;

    private record ReelFace(float[][] points, float[][] uv, float[] normal) {}

    /**
     * The bone transform already turns this mesh by the reel angle, so only the pivot offset is
     * applied here. Symbols sit every 45 degrees, 2.7 pixels out on the X-rotated rim, squashed to
     * a thin layer. Only the five slots around the current angle are tried, and those whose cosine
     * to the front is below .22 are skipped. For angle 100, center is 2 and steps 0..4 sit at
     * -100, -55, -10, 35 and 80 degrees. Steps 0 and 4 are skipped, leaving three symbols.
     */
    private static void reel(int index, double[] pivot, WorkstationView view, double now, PoseStack pose, PortBuffers buffers, int light) {
        if (reelMesh == null) {
            ArrayList<ReelFace> faces = new ArrayList<>();
            for (JsonElement value : WorkstationAssets.resource("geometry/slots_reel.mesh.json").getAsJsonArray("faces")) {
                JsonObject face = value.getAsJsonObject();
                JsonArray points = face.getAsJsonArray("points");
                JsonArray uv = face.getAsJsonArray("uv");
                float[][] p = new float[4][3];
                float[][] t = new float[4][2];
                float[] normal = new float[3];
                for (int n = 0; n < 4; n++) {
                    // Faces listing fewer than four points repeat their last point, so every face
                    // emits exactly four vertices.
                    int at = Math.min(n, points.size() - 1);
                    for (int axis = 0; axis < 3; axis++) p[n][axis] = points.get(at).getAsJsonArray().get(axis).getAsFloat();
                    for (int axis = 0; axis < 2; axis++) t[n][axis] = uv.get(at).getAsJsonArray().get(axis).getAsFloat();
                }
                for (int axis = 0; axis < 3; axis++) normal[axis] = face.getAsJsonArray("normal").get(axis).getAsFloat();
                faces.add(new ReelFace(p, t, normal));
            }
            reelMesh = List.copyOf(faces);
        }

        pose.pushPose();
        pose.translate(pivot[0], pivot[1], pivot[2]);
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(REEL_TEXTURE));
        for (ReelFace face : reelMesh)
            for (int n = 0; n < 4; n++) {
                float[] p = face.points[n];
                float[] uv = face.uv[n];
                vertex(consumer, pose, p[0], p[1], p[2], uv[0], uv[1], face.normal, light);
            }
        // An empty symbol list from the view falls back to the idle set.
        List<String> symbols = view.symbols.isEmpty() ? IDLE_REEL_SYMBOLS : view.symbols;
        double angle = SlotsReelMotion.angle(view, index, now);
        long center = (long) Math.floor(angle / 45.0);
        for (long step = center - 2; step <= center + 2; step++) {
            if (Math.cos(Math.toRadians(step * 45.0 - angle)) < .22) continue;
            int symbol = SlotsReelMotion.symbol(view, index, step, symbols.size());
            pose.pushPose();
            pose.rotate(Axis.XP.rotationDegrees((float) (step * 45.0 % 360.0)));
            pose.translate(0, 0, -2.7);
            pose.scale(1, 1, .025f);
            item(symbols.get(symbol), 0, 0, 0, 1.65f, false, pose, buffers, light);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Once the phase is finished every reel counts as stopped; otherwise the per-reel flag
     * decides, and an index outside the array counts as not stopped.
     */
    private static boolean reelStopped(WorkstationView view, int index) {
        return view.phase.equals("finished") || index >= 0 && index < view.stopped.length && view.stopped[index];
    }

    /**
     * A missing or non-array element yields a fresh zero vector that is not cached. Arrays are
     * cached by node and shared, so callers must not modify the result.
     */
    private static double[] vector(JsonElement value) {
        if (value == null || !value.isJsonArray()) return new double[3];
        return VECTORS.computeIfAbsent(value, key -> {
            JsonArray a = key.getAsJsonArray();
            return new double[] {a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()};
        });
    }

    /**
     * A channel is either a constant array or an object of time keys to vectors, interpolated
     * linearly. With keys 0 -> (0,0,0) and 0.2 -> (0,90,0), time 0.05 gives mix 0.25 and
     * (0,22.5,0). Times outside the keys clamp to the first or last frame, and an exact key gives
     * mix 0. Keys must parse as doubles, and non-array frame values read as zeros.
     */
    private static double[] sample(JsonElement channel, double time) {
        if (channel == null) return new double[3];
        if (channel.isJsonArray()) return vector(channel);
        NavigableMap<Double, double[]> frames = CHANNELS.computeIfAbsent(channel, key -> {
            TreeMap<Double, double[]> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : key.getAsJsonObject().entrySet()) sorted.put(Double.parseDouble(e.getKey()), vector(e.getValue()));
            return sorted;
        });
        Map.Entry<Double, double[]> low = frames.floorEntry(time), high = frames.ceilingEntry(time);
        if (low == null) return frames.firstEntry().getValue();
        if (high == null) return frames.lastEntry().getValue();
        double mix = high.getKey().equals(low.getKey()) ? 0 : (time - low.getKey()) / (high.getKey() - low.getKey());
        double[] result = new double[3];
        for (int i = 0; i < 3; i++) result[i] = low.getValue()[i] + (high.getValue()[i] - low.getValue()[i]) * mix;
        return result;
    }

    /**
     * Each cube is an axis-aligned box from origin to origin plus size, with optional rotation
     * about its own pivot in the same Z, Y, X order as bones. Per-face textures come from
     * face_textures or else the model texture. UVs are divided by the texture width, e.g. uv
     * (32,16) with uv_size (8,4) on 64 gives (0.5, 0.25, 0.625, 0.3125). Faces without a uv entry
     * are not drawn.
     */
    private static void cube(Model model, JsonObject cube, String bone, WorkstationView view, PoseStack pose, PortBuffers buffers, int light) {
        double[] o = vector(cube.get("origin")), s = vector(cube.get("size"));
        float x = (float) o[0], y = (float) o[1], z = (float) o[2];
        float X = x + (float) s[0], Y = y + (float) s[1], Z = z + (float) s[2];
        float[][][] vertices = VERTICES.computeIfAbsent(cube, key -> new float[][][] {
            {{X, y, z}, {x, y, z}, {x, Y, z}, {X, Y, z}}, {{x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}},
            {{x, y, z}, {x, y, Z}, {x, Y, Z}, {x, Y, z}}, {{X, y, Z}, {X, y, z}, {X, Y, z}, {X, Y, Z}},
            {{x, Y, Z}, {X, Y, Z}, {X, Y, z}, {x, Y, z}}, {{x, y, z}, {X, y, z}, {X, y, Z}, {x, y, Z}}
        });
        String[] faces = FACES;
        float[][] normals = NORMALS;
        JsonObject uv = cube.getAsJsonObject("uv");
        JsonObject faceTextures = cube.has("face_textures") ? cube.getAsJsonObject("face_textures") : null;
        int textureSize = cube.has("texture_width") ? cube.get("texture_width").getAsInt() : model.size;
        Identifier[] textures = TEXTURES.computeIfAbsent(cube, key -> {
            Identifier[] result = new Identifier[6];
            for (int j = 0; j < 6; j++)
                if (uv.has(faces[j]))
                    result[j] = faceTextures != null && faceTextures.has(faces[j])
                        ? Identifier.parse(faceTextures.get(faces[j]).getAsString()) : model.texture;
            return result;
        });
        float[][] coordinates = UVS.computeIfAbsent(cube, key -> {
            float[][] result = new float[6][];
            for (int j = 0; j < 6; j++)
                if (uv.has(faces[j])) {
                    JsonObject face = uv.getAsJsonObject(faces[j]);
                    JsonArray start = face.getAsJsonArray("uv"), size = face.getAsJsonArray("uv_size");
                    float u1 = start.get(0).getAsFloat() / textureSize, v1 = start.get(1).getAsFloat() / textureSize;
                    result[j] = new float[] {u1, v1, u1 + size.get(0).getAsFloat() / textureSize, v1 + size.get(1).getAsFloat() / textureSize};
                }
            return result;
        });
        pose.pushPose();
        if (cube.has("rotation")) {
            double[] p = vector(cube.get("pivot")), r = vector(cube.get("rotation"));
            pose.translate(p[0], p[1], p[2]);
            pose.rotate(Axis.ZP.rotationDegrees((float) r[2]));
            pose.rotate(Axis.YP.rotationDegrees((float) r[1]));
            pose.rotate(Axis.XP.rotationDegrees((float) r[0]));
            pose.translate(-p[0], -p[1], -p[2]);
        }
        for (int f = 0; f < 6; f++) {
            if (!uv.has(faces[f])) continue;
            Identifier texture = textures[f];
            // A buffer is fetched per face because faces of one cube may use different textures.
            VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(texture));
            float[] coords = coordinates[f];
            float u = coords[0], v = coords[1], U = coords[2], V = coords[3];
            // Stopped reel fronts and card faces use a blank patch of the atlas so the symbol drawn on top stays readable
            if (bone.startsWith("reel_") && f == 0 && reelStopped(view, index(bone))
                || bone.startsWith("card_") && (view.game.equals("memory") && f == 5 || view.game.equals("highlow") && (f == 4 || f == 5))) {
                u = .125f; v = 0; U = .15625f; V = .03125f;
            }
            for (int n = 0; n < 4; n++) {
                float[] p = vertices[f][n];
                // Corners 0 and 3 take u and corners 1 and 2 take U; corners 0 and 1 take V and
                // corners 2 and 3 take v, so on side faces the top texture row lands on the upper
                // Y corners.
                vertex(consumer, pose, p[0], p[1], p[2], n == 0 || n == 3 ? u : U, n < 2 ? V : v, normals[f], light);
            }
        }
        pose.popPose();
    }

    /**
     * Colour -1 sets every channel to full, giving untinted white; the normal is transformed by
     * the current pose entry.
     */
    private static void vertex(VertexConsumer out, PoseStack pose, float x, float y, float z, float u, float v, float[] normal, int light) {
        out.addVertex(pose.last().pose(), x, y, z).setColor(-1).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose.last(), normal[0], normal[1], normal[2]);
    }

    /**
     * Positions come from the first cube's box. Stopped reels get their symbol item centred just
     * in front of the north face, revealed memory cards a flat item just below the card, and
     * revealed high-low cards their number as text just above the top. Bones without an index draw
     * nothing.
     */
    private static void labels(String bone, JsonObject cube, WorkstationView view, PoseStack pose, PortBuffers buffers, int light) {
        int i = index(bone);
        if (i < 0) return;
        double[] o = vector(cube.get("origin")), s = vector(cube.get("size"));
        if (bone.startsWith("reel_") && reelStopped(view, i)) {
            item(view.symbol(i), o[0] + s[0] / 2, o[1] + s[1] / 2, o[2] - .04, 2.5f, false, pose, buffers, light);
        } else if (bone.startsWith("card_") && view.game.equals("memory") && view.value(i, -1) >= 0) {
            item(view.symbol(i), o[0] + s[0] / 2, o[1] - .04, o[2] + s[2] / 2, 2.2f, true, pose, buffers, light);
        } else if (bone.startsWith("card_") && view.game.equals("highlow") && view.value(i, -1) >= 0) {
            pose.pushPose();
            pose.translate(o[0] + s[0] / 2, o[1] + s[1] + .04, o[2] + s[2] / 2);
            // Lays the text flat on the card top; the negative X and Y scale flips it to read the
            // right way in the mirrored model space.
            pose.rotate(Axis.XP.rotationDegrees(-90));
            pose.scale(-.25f, -.25f, .25f);
            Font font = Minecraft.getInstance().font;
            String value = "" + view.value(i, 0);
            // Subtracting half the font width centres the number horizontally on the card.
            buffers.text(value, -font.width(value) / 2f, -4, 0xFFF0E5C9, false, pose, Font.DisplayMode.NORMAL, light);
            pose.popPose();
        }
    }

    /**
     * Ids that do not parse or are not registered items draw nothing. One ItemStack per id is
     * cached in ITEMS. The negative X scale cancels the mirror applied in extractRenderState; flat
     * items are turned 90 degrees about X, the others 180 about Y.
     */
    private static void item(String id, double x, double y, double z, float size, boolean flat, PoseStack pose, PortBuffers buffers, int light) {
        Identifier location = Identifier.tryParse(id);
        if (location == null || !BuiltInRegistries.ITEM.containsKey(location)) return;
        ItemStack stack = ITEMS.computeIfAbsent(location, key -> new ItemStack(BuiltInRegistries.ITEM.getValue(key)));
        pose.pushPose();
        pose.translate(x, y, z);
        pose.scale(-size, size, size);
        pose.rotate((flat ? Axis.XP : Axis.YP).rotationDegrees(flat ? 90 : 180));
        buffers.item(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose);
        pose.popPose();
    }

    private WorkstationRenderer() {
    }
}
