/*
 * Builds and draws a weighted roulette rotor from a JSON mesh, both as flat 2D quads in a GUI and
 * as lit quads in the world. The static mesh faces and the surround ring are parsed once when the
 * class loads. The coloured wedges, divider strips and item icons are rebuilt from the view's
 * weights on every call, and each wedge is split at the polygon's corners so that its rim follows
 * the faceted outline. The GUI entry points front, surround and background share one projection
 * routine, while render places the rotor on the block, draws the fixed surround and then draws the
 * rotated rotor.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.lorvifen.minigames.model.WorkstationAssets;
import net.lorvifen.minigames.model.WorkstationView;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

final class RouletteRotorMesh {
    /**
     * This must stay declared above FACES and SURROUND: static fields initialise top to bottom,
     * and load falls back to this texture.
     */
    static final Identifier TEXTURE = Identifier.parse("lorvifen_minigames:textures/block/workstations/roulette_machine_faces.png");

    /**
     * One quad: xyz packs four corners as 12 floats, uv packs four pairs as 8 floats, and color is
     * ARGB used as the vertex tint.
     */
    private record Face(float[] xyz, float[] uv, float[] normal, int color, Identifier texture) {
        /**
         * Mean z of the four corners. It orders faces back to front and splits the surround around
         * the rotor's face plane.
         */
        double depth() {
            return (xyz[2] + xyz[5] + xyz[8] + xyz[11]) / 4.0;
        }
    }

    private static final JsonObject MESH = WorkstationAssets.resource("geometry/roulette_rotor.mesh.json");
    /**
     * Number of facets of the polygonal rim. Both the corner cuts and faceRadius depend on it.
     */
    private static final int SIDES = MESH.get("facets").getAsInt();
    static final float DISPLAY_RADIUS = MESH.get("displayRadius").getAsFloat();
    static final float RADIUS = MESH.get("radius").getAsFloat();
    static final float FACE_RADIUS = MESH.get("faceRadius").getAsFloat();
    static final float FACE_Z = MESH.get("frontZ").getAsFloat();
    static final float ICON_RADIUS = MESH.get("iconRadius").getAsFloat();
    private static final List<Face> FACES = load("faces");
    private static final List<Face> SURROUND = load("surround");

    private static List<Face> load(String key) {
        var json = MESH;
        // The check runs on each load call. A mismatch throws during static initialisation, so
        // every later use of the class fails.
        if (!json.get("schema").getAsString().equals("lorvifen.rotor-mesh.v1")) {
            throw new IllegalStateException("rotor mesh");
        }
        var result = new ArrayList<Face>();
        for (var value : json.getAsJsonArray(key)) {
            var f = value.getAsJsonObject();
            // UVs in the JSON are in pixels and are normalised by the face's own texture size,
            // which defaults to 256.
            var textureSize = f.has("textureSize") ? f.get("textureSize").getAsInt() : 256;
            var xyz = new float[12];
            var uv = new float[8];
            var normal = new float[3];
            for (var i = 0; i < 4; i++) {
                for (var j = 0; j < 3; j++) {
                    xyz[i * 3 + j] = f.getAsJsonArray("points").get(i).getAsJsonArray().get(j).getAsFloat();
                }
                for (var j = 0; j < 2; j++) {
                    uv[i * 2 + j] = f.getAsJsonArray("uv").get(i).getAsJsonArray().get(j).getAsFloat() / textureSize;
                }
            }
            for (var i = 0; i < 3; i++) {
                normal[i] = f.getAsJsonArray("normal").get(i).getAsFloat();
            }
            // Colour is read as a long and then narrowed, so JSON can hold unsigned ARGB values
            // above Integer.MAX_VALUE; the cast keeps the low 32 bits.
            result.add(new Face(xyz, uv, normal, (int) f.get("color").getAsLong(),
                    f.has("texture") ? Identifier.parse(f.get("texture").getAsString()) : TEXTURE));
        }
        return List.copyOf(result);
    }

    private static List<Face> faces(WorkstationView view) {
        // Starts from the static mesh faces, and the weighted wedges and dividers are appended
        // after them.
        var result = new ArrayList<>(FACES);
        var total = Arrays.stream(view.rouletteWeights).sum();
        var before = 0;
        for (var i = 0; i < view.rouletteWeights.length; i++) {
            // Each segment spans its share of the full turn. For example, weights [1,3] give a
            // total of 4, so segment 0 covers 0 to π/2 and segment 1 covers π/2 to 2π.
            var a = (double) before / total * Math.PI * 2;
            var b = (double) (before + view.rouletteWeights[i]) / total * Math.PI * 2;
            before += view.rouletteWeights[i];
            // Picks a 16-pixel column of the texture: 160 for the winning segment once the spin is
            // done, otherwise 0x80 and 0x90 alternating by index.
            var tile = view.done && view.rouletteWinner == i ? 160 : i % 2 == 0 ? 0x80 : 0x90;
            var color = 0xFFFFFFFF;
            var cuts = new ArrayList<Double>();
            cuts.add(a);
            for (var k = 0; k < SIDES; k++) {
                var corner = (k + .5) * Math.PI * 2 / SIDES;
                // The 1e-9 margin drops corners that coincide with a segment edge, so no
                // zero-width slice is emitted.
                if (corner > a + 1e-9 && corner < b - 1e-9) {
                    cuts.add(corner);
                }
            }
            cuts.add(b);
            for (var j = 0; j < cuts.size() - 1; j++) {
                var p = cuts.get(j);
                var q = cuts.get(j + 1);
                var pr = faceRadius(p);
                var qr = faceRadius(q);
                // The quad is centre, rim at p, rim at q, then centre again, so it renders as a
                // triangle. Angle 0 points to +y, and angles grow toward -x.
                var xyz = new float[] {0,0,FACE_Z, (float) (-Math.sin(p)*pr),(float) (Math.cos(p)*pr),FACE_Z,
                    (float) (-Math.sin(q)*qr),(float) (Math.cos(q)*qr),FACE_Z, 0,0,FACE_Z};
                var uv = new float[8];
                for (var n = 0; n < 4; n++) {
                    // Maps the disc of DISPLAY_RADIUS onto a 15-pixel square centred at (tile+8,
                    // 8) of a 256-pixel texture. V is flipped because texture rows grow downward.
                    uv[n*2] = (tile + 8 + xyz[n*3] / DISPLAY_RADIUS * 7.5F) / 256F;
                    uv[n*2+1] = (8F - xyz[n*3+1] / DISPLAY_RADIUS * 7.5F) / 256F;
                }
                result.add(new Face(xyz, uv, new float[] {0,0,-1}, color, TEXTURE));
            }
            // Divider strip along the radius at the segment's start angle. (tx, ty) is
            // perpendicular to that radius, so the strip is 0.036 wide.
            var ax = (float) (-Math.sin(a) * faceRadius(a));
            var ay = (float) (Math.cos(a) * faceRadius(a));
            var tx = (float) (Math.cos(a) * .018);
            var ty = (float) (Math.sin(a) * .018);
            // The strip sits 0.01 nearer the viewer than the wedges, which face -z. All four UVs
            // are the same point, so the strip takes a single texel's colour under the vertex
            // tint.
            result.add(new Face(new float[] {
                    tx, ty, FACE_Z - .01F, ax + tx, ay + ty, FACE_Z - .01F,
                    ax - tx, ay - ty, FACE_Z - .01F, -tx, -ty, FACE_Z - .01F
            }, new float[] {.97265625F, .97265625F, .97265625F, .97265625F, .97265625F, .97265625F, .97265625F, .97265625F},
                    new float[] {0, 0, -1}, 0xFF796846, TEXTURE));
        }
        return result;
    }

    private static double faceRadius(double angle) {
        var step = Math.PI * 2 / SIDES;
        // Wraps the angle into [-step/2, step/2) around the nearest facet centre. Facet centres
        // lie at multiples of step, and corners lie at half steps.
        var delta = (angle % step + step + step / 2) % step - step / 2;
        // Radius to the polygon edge, with FACE_RADIUS as the apothem. With 8 facets, angle π/8
        // gives delta -π/8, so the radius is FACE_RADIUS/0.924, about 1.08 times FACE_RADIUS, at a
        // corner.
        return FACE_RADIUS / Math.cos(delta);
    }

    static void front(GuiGraphicsExtractor g, WorkstationView view, float cx, float cy, float scale, double degrees) {
        frontFaces(g, faces(view), cx, cy, scale, degrees);
    }

    static void surround(GuiGraphicsExtractor g, float cx, float cy, float scale) {
        // Only surround faces nearer the viewer than the rotor plane, so they can be layered over
        // the rotor; background takes the rest.
        frontFaces(g, SURROUND.stream().filter(f -> f.depth() < FACE_Z).toList(), cx, cy, scale, 0);
    }

    static void background(GuiGraphicsExtractor g, float cx, float cy, float scale) {
        frontFaces(g, SURROUND.stream().filter(f -> f.depth() >= FACE_Z).toList(), cx, cy, scale, 0);
    }

    private static void frontFaces(
            GuiGraphicsExtractor g, List<Face> faces, float cx, float cy, float scale, double degrees) {
        // Keeps faces whose normal points toward -z, the viewer side, and paints them farthest
        // first.
        var visible = faces.stream().filter(face -> face.normal[2] < -0.1)
                .sorted(Comparator.comparingDouble(Face::depth).reversed()).toList();
        var matrix = PortGui.matrix(g);
        var a = Math.toRadians(degrees);
        var cos = Math.cos(a);
        var sin = Math.sin(a);
        for (var f : visible) {
            var out = PortGui.vertices(g, f.texture);
            var xy = new float[8];
            for (var n = 0; n < 4; n++) {
                var x = f.xyz[n * 3];
                var y = f.xyz[n * 3 + 1];
                // Rotates by degrees and then negates both axes around (cx, cy). This matches the
                // world path, where x is mirrored by the scale and GUI y grows downward.
                xy[n * 2] = (float) (cx - (x * cos - y * sin) * scale);
                xy[n * 2 + 1] = (float) (cy - (x * sin + y * cos) * scale);
            }
            // Twice the signed shoelace area of the projected quad, whose sign gives its winding.
            var area = 0.0;
            for (var n = 0; n < 4; n++) {
                area += xy[n * 2] * xy[((n + 1) % 4) * 2 + 1] - xy[((n + 1) % 4) * 2] * xy[n * 2 + 1];
            }
            for (var i = 0; i < 4; i++) {
                // Reverses the vertex order for positive area, so every quad is submitted with the
                // same winding whatever its source order.
                var n = area > 0 ? 3 - i : i;
                out.addVertex(matrix, xy[n * 2], xy[n * 2 + 1], 0).setUv(f.uv[n * 2], f.uv[n * 2 + 1]).setColor(f.color);
            }
        }
    }

    static void render(PortWorkstationState state, PoseStack pose, PortBuffers buffers, int light) {
        pose.pushPose();
        // Moves to the block's horizontal centre, then turns the model to match the block's
        // FACING. NORTH and any other value keep 0°.
        pose.translate(.5, 0, .5);
        var turn = switch (state.getBlockState().getValue(MwentTableBlock.FACING)) {
            case EAST -> -90F;
            case SOUTH -> 180F;
            case WEST -> 90F;
            default -> 0F;
        };
        pose.rotate(Axis.YP.rotationDegrees(turn));
        // 0.0625 converts mesh units to sixteenths of a block. The negative x mirrors the model,
        // and the lift of 14.5 that follows is applied in those scaled units.
        pose.scale(-0.0625F, 0.0625F, 0.0625F);
        pose.translate(0, 14.5, 0);
        drawFixed(pose, buffers, light);
        draw(state.playback(), state.rouletteAngle, pose, buffers, light);
        pose.popPose();
    }

    private static void drawFixed(PoseStack pose, PortBuffers buffers, int light) {
        for (var f : SURROUND) {
            var out = buffers.getBuffer(RenderTypes.entityCutout(f.texture));
            for (var n = 0; n < 4; n++) {
                out.addVertex(pose.last().pose(), f.xyz[n*3], f.xyz[n*3+1], f.xyz[n*3+2])
                        .setColor(f.color).setUv(f.uv[n*2], f.uv[n*2+1]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose.last(), f.normal[0], f.normal[1], f.normal[2]);
            }
        }
    }

    private static void draw(WorkstationView view, double degrees, PoseStack pose, PortBuffers buffers, int light) {
        // With fewer than two segments, nothing on the rotor is drawn, including the static rotor
        // faces.
        if (view.rouletteWeights.length < 2) return;
        pose.pushPose();
        pose.rotate(Axis.ZP.rotationDegrees((float) degrees));
        for (var f : faces(view)) {
            var out = buffers.getBuffer(RenderTypes.entityCutout(f.texture));
            for (var n = 0; n < 4; n++) {
                out.addVertex(pose.last().pose(), f.xyz[n*3], f.xyz[n*3+1], f.xyz[n*3+2])
                        .setColor(f.color).setUv(f.uv[n*2], f.uv[n*2+1]).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(pose.last(), f.normal[0], f.normal[1], f.normal[2]);
            }
        }
        var total = Arrays.stream(view.rouletteWeights).sum();
        var before = 0;
        for (var i = 0; i < view.rouletteWeights.length; i++) {
            var a = (double) before / total * Math.PI * 2;
            var b = (double) (before + view.rouletteWeights[i]) / total * Math.PI * 2;
            before += view.rouletteWeights[i];
            var m = (a + b) / 2;
            // Icon size is 80% of the chord across the segment at ICON_RADIUS, capped at 1.9, and
            // icons below 0.8 are skipped. For example, with ICON_RADIUS 2 a quarter turn gives
            // 2·2·sin(π/4)·0.8 ≈ 2.26, which is capped to 1.9.
            var available = 2F * ICON_RADIUS * Math.sin((b - a) / 2) * 0.8;
            var size = (float) Math.min(1.9, available);
            if (size < 0.8) {
                continue;
            }
            pose.pushPose();
            // Places the icon at the segment's middle angle, 0.05 in front of the face. It then
            // rotates it to point outward, undoes the x mirror and turns it 180° to face -z.
            pose.translate(-Math.sin(m) * ICON_RADIUS, Math.cos(m) * ICON_RADIUS, FACE_Z - .05);
            pose.rotate(Axis.ZP.rotationDegrees((float) Math.toDegrees(m)));
            pose.scale(-size, size, size);
            pose.rotate(Axis.YP.rotationDegrees(180F));
            buffers.item(stack(view.symbols.get(i)), ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose);
            pose.popPose();
        }
        pose.popPose();
    }

    private static ItemStack stack(String name) {
        var id = Identifier.tryParse(name);
        // Names that do not parse or are not registered items render as an empty stack.
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? new ItemStack(BuiltInRegistries.ITEM.getValue(id)) : ItemStack.EMPTY;
    }

    private RouletteRotorMesh() {}
}
