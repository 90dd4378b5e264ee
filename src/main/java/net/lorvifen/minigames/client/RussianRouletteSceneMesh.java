package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;

/** Box meshes for the roulette scene: tiled solids and player-skin boxes. */
final class RussianRouletteSceneMesh {
    private static final float[][] NORMALS = {{0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}, {0, 1, 0}, {0, -1, 0}};

    /**
     * A box from (x, y, z) to (X, Y, Z) whose texture repeats every `texel` units, so wood with 16
     * tiles once per 16 units and the 64 felt spans the whole table top.
     */
    static void solid(VertexConsumer out, PoseStack pose, float x, float y, float z, float X, float Y, float Z, float texel) {
        float[][] uv = {
            {x / texel, y / texel, X / texel, Y / texel}, {x / texel, y / texel, X / texel, Y / texel},
            {z / texel, y / texel, Z / texel, Y / texel}, {z / texel, y / texel, Z / texel, Y / texel},
            {x / texel, z / texel, X / texel, Z / texel}, {x / texel, z / texel, X / texel, Z / texel}};
        box(out, pose, x, y, z, X, Y, Z, uv);
    }

    /**
     * A box textured like a player model part on a 64x64 skin: the part's layout starts at (u, v),
     * is w pixels wide and d deep, and the sides show rows offset to offset + pixels of the part, so
     * a bent limb can show its upper and lower half on two boxes. The front is the +Z face.
     */
    static void skin(VertexConsumer out, PoseStack pose, float x, float y, float z, float X, float Y, float Z,
            int u, int v, int w, int d, int offset, int pixels) {
        float top = v + d + offset, bottom = top + pixels;
        float[][] uv = {
            {u + 2 * d + w, top, u + 2 * d + 2 * w, bottom}, {u + d, top, u + d + w, bottom},
            {u, top, u + d, bottom}, {u + d + w, top, u + 2 * d + w, bottom},
            {u + d, v, u + d + w, v + d}, {u + d + w, v, u + d + 2 * w, v + d}};
        for (float[] face : uv) for (int i = 0; i < 4; i++) face[i] /= 64;
        box(out, pose, x, y, z, X, Y, Z, uv);
    }

    /** Faces in the order north, south, west, east, up, down; each uv is {u0, v0, u1, v1} with v0 at the top edge. */
    private static void box(VertexConsumer out, PoseStack pose, float x, float y, float z, float X, float Y, float Z, float[][] uv) {
        float[][][] faces = {
            {{X, y, z}, {x, y, z}, {x, Y, z}, {X, Y, z}}, {{x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}},
            {{x, y, z}, {x, y, Z}, {x, Y, Z}, {x, Y, z}}, {{X, y, Z}, {X, y, z}, {X, Y, z}, {X, Y, Z}},
            {{x, Y, Z}, {X, Y, Z}, {X, Y, z}, {x, Y, z}}, {{x, y, z}, {X, y, z}, {X, y, Z}, {x, y, Z}}};
        for (int f = 0; f < 6; f++) for (int n = 0; n < 4; n++) {
            float[] p = faces[f][n];
            // Corners 0 and 1 lie on the lower edge of the side faces and take the bottom v.
            out.addVertex(pose.last().pose(), p[0], p[1], p[2]).setColor(-1)
                .setUv(n == 0 || n == 3 ? uv[f][0] : uv[f][2], n < 2 ? uv[f][3] : uv[f][1])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose.last(), NORMALS[f][0], NORMALS[f][1], NORMALS[f][2]);
        }
    }

    private RussianRouletteSceneMesh() {}
}
