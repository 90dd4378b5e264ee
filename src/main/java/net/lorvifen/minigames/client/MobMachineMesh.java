package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobMachineGeometry;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws an owned siege machine from MobMachineGeometry in block units, standing on y 0 and centred
 * on x and z. Parts are given in pixels (16 per block) and textured from the block atlas.
 */
final class MobMachineMesh {
    /** Resolved sprites by material texture or external block; emptied when resources change. */
    private static final Map<String, TextureAtlasSprite> SPRITES = new HashMap<>();
    private static final int SEGMENTS = 12;

    private static MobMachineGeometry.Model model(MobCards.Card card) { return MobMachineGeometry.get(card.authored().appearance.machine); }
    /** Fits the machine into a field slot (never enlarging) times the card's own field scale. */
    static float scale(MobCards.Card card) { return MobMachineGeometry.fieldScale(model(card)) * card.authored().appearance.fieldScale; }
    static void clear() { SPRITES.clear(); }

    /**
     * firedAt is when the machine last acted: it recoils along -Z and tips up for 700 ms. The
     * cooldown darkens it until reloaded (three cooled turns), and a locked machine is drawn grey.
     */
    static void draw(PoseStack pose, PortBuffers buffers, MobCards.Card card, long now, long firedAt, int cooldown, boolean ready) {
        MobMachineGeometry.Model model = model(card); String palette = card.authored().appearance.machinePalette;
        float kick = (float) MobMachineGeometry.kick(now, firedAt);
        float shade = ready ? (float) (.7 + .3 * MobMachineGeometry.reload(3 - cooldown)) : .5f;
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
        pose.pushPose();
        pose.scale(1 / 16f, 1 / 16f, 1 / 16f);
        pose.translate(0, 0, -2.5f * kick);
        pose.rotate(Axis.XP.rotationDegrees(-4 * kick));
        for (MobMachineGeometry.Part part : model.parts()) {
            String texture = MobMachineGeometry.texture(part.material());
            TextureAtlasSprite sprite = sprite(part, texture, palette);
            int tint = MobMachineGeometry.tint(texture), rgb = tint < 0 ? 0xFFFFFF : tint;
            int color = 0xFF000000 | (int) ((rgb >> 16 & 255) * shade) << 16 | (int) ((rgb >> 8 & 255) * shade) << 8 | (int) ((rgb & 255) * shade);
            pose.pushPose();
            // Rotation pivots on the part's pivot, in Z, Y, X order.
            float[] p = part.pivot(), r = part.rotation();
            pose.translate(p[0], p[1], p[2]);
            pose.rotate(Axis.ZP.rotationDegrees(r[2])); pose.rotate(Axis.YP.rotationDegrees(r[1])); pose.rotate(Axis.XP.rotationDegrees(r[0]));
            pose.translate(-p[0], -p[1], -p[2]);
            switch (part.shape()) {
                case "tube" -> tube(out, pose, part, sprite, color);
                case "prism" -> prism(out, pose, part.from(), part.to(), sprite, color);
                case "cord" -> cord(out, pose, part.from(), part.to(), sprite, color);
                default -> box(out, pose, part.from(), part.to(), sprite, color);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * A part's external block replaces its material unless the palette is "vanilla"; "create" and
     * "big_cannons" take only blocks of that mod, "auto" any registered block.
     */
    private static TextureAtlasSprite sprite(MobMachineGeometry.Part part, String texture, String palette) {
        Identifier block = part.externalBlock().isEmpty() ? null : Identifier.tryParse(part.externalBlock());
        boolean external = block != null && BuiltInRegistries.BLOCK.containsKey(block) && switch (palette) {
            case "auto" -> true; case "create" -> block.getNamespace().equals("create"); case "big_cannons" -> block.getNamespace().equals("createbigcannons"); default -> false; };
        if (external) return SPRITES.computeIfAbsent("block|" + block, k -> PortBlockSprites.face(BuiltInRegistries.BLOCK.getValue(block).defaultBlockState(), null));
        return SPRITES.computeIfAbsent(texture, k -> PortBlockSprites.atlas(TextureAtlas.LOCATION_BLOCKS).apply(Identifier.parse(texture)));
    }

    private static void box(VertexConsumer out, PoseStack pose, float[] a, float[] b, TextureAtlasSprite s, int color) {
        float x = a[0], y = a[1], z = a[2], X = b[0], Y = b[1], Z = b[2];
        float[][][] faces = {
            {{X, y, z}, {x, y, z}, {x, Y, z}, {X, Y, z}}, {{x, y, Z}, {X, y, Z}, {X, Y, Z}, {x, Y, Z}},
            {{x, y, z}, {x, y, Z}, {x, Y, Z}, {x, Y, z}}, {{X, y, Z}, {X, y, z}, {X, Y, z}, {X, Y, Z}},
            {{x, Y, Z}, {X, Y, Z}, {X, Y, z}, {x, Y, z}}, {{x, y, z}, {X, y, z}, {X, y, Z}, {x, y, Z}}};
        for (float[][] f : faces) quad(out, pose, f[0], f[1], f[2], f[3], s, color);
    }

    /**
     * A round barrel along Z: the far end's radius is scaled by taper, and bore is the hollow's
     * share of the radius (0 closes the ends).
     */
    private static void tube(VertexConsumer out, PoseStack pose, MobMachineGeometry.Part part, TextureAtlasSprite s, int color) {
        float[] a = part.from(), b = part.to(); float cx = (a[0] + b[0]) / 2, cy = (a[1] + b[1]) / 2, rx = (b[0] - a[0]) / 2, ry = (b[1] - a[1]) / 2;
        for (int i = 0; i < SEGMENTS; i++) {
            double t0 = Math.PI * 2 * i / SEGMENTS, t1 = Math.PI * 2 * (i + 1) / SEGMENTS;
            float[] n0 = ring(cx, cy, rx, ry, t0, a[2], 1), n1 = ring(cx, cy, rx, ry, t1, a[2], 1);
            float[] f0 = ring(cx, cy, rx, ry, t0, b[2], part.taper()), f1 = ring(cx, cy, rx, ry, t1, b[2], part.taper());
            float[] in0 = ring(cx, cy, rx, ry, t0, a[2], part.bore()), in1 = ring(cx, cy, rx, ry, t1, a[2], part.bore());
            float[] if0 = ring(cx, cy, rx, ry, t0, b[2], part.bore() * part.taper()), if1 = ring(cx, cy, rx, ry, t1, b[2], part.bore() * part.taper());
            quad(out, pose, n0, n1, f1, f0, s, color);
            quad(out, pose, n1, n0, in0, in1, s, color);
            quad(out, pose, f0, f1, if1, if0, s, color);
            if (part.bore() > 0) quad(out, pose, in0, if0, if1, in1, s, color);
        }
    }
    private static float[] ring(float cx, float cy, float rx, float ry, double angle, float z, float share) {
        return new float[]{cx + (float) Math.cos(angle) * rx * share, cy + (float) Math.sin(angle) * ry * share, z};
    }

    /** A wedge: the cross-section rises from the full width at the bottom to a ridge on top, along Z. */
    private static void prism(VertexConsumer out, PoseStack pose, float[] a, float[] b, TextureAtlasSprite s, int color) {
        float mid = (a[0] + b[0]) / 2;
        float[] l0 = {a[0], a[1], a[2]}, r0 = {b[0], a[1], a[2]}, t0 = {mid, b[1], a[2]}, l1 = {a[0], a[1], b[2]}, r1 = {b[0], a[1], b[2]}, t1 = {mid, b[1], b[2]};
        quad(out, pose, l0, r0, r1, l1, s, color);
        quad(out, pose, l1, t1, t0, l0, s, color);
        quad(out, pose, r0, t0, t1, r1, s, color);
        quad(out, pose, r0, l0, t0, t0, s, color);
        quad(out, pose, l1, r1, t1, t1, s, color);
    }

    /** A rope or chain: a 0.6 px thick box laid from one point to the other. */
    private static void cord(VertexConsumer out, PoseStack pose, float[] a, float[] b, TextureAtlasSprite s, int color) {
        Vector3f d = new Vector3f(b[0] - a[0], b[1] - a[1], b[2] - a[2]); float length = d.length();
        pose.pushPose();
        pose.translate(a[0], a[1], a[2]);
        pose.rotate(new Quaternionf().rotationTo(0, 0, 1, d.x / length, d.y / length, d.z / length));
        box(out, pose, new float[]{-.3f, -.3f, 0}, new float[]{.3f, .3f, length}, s, color);
        pose.popPose();
    }

    /** One quad with the whole sprite; the normal is taken from the first three corners. */
    private static void quad(VertexConsumer out, PoseStack pose, float[] p0, float[] p1, float[] p2, float[] p3, TextureAtlasSprite s, int color) {
        Vector3f n = new Vector3f(p1[0] - p0[0], p1[1] - p0[1], p1[2] - p0[2]).cross(p2[0] - p0[0], p2[1] - p0[1], p2[2] - p0[2]);
        if (n.lengthSquared() > 0) n.normalize(); else n.set(0, 1, 0);
        float[][] corners = {p0, p1, p2, p3}; float[] u = {s.getU0(), s.getU1(), s.getU1(), s.getU0()}, v = {s.getV1(), s.getV1(), s.getV0(), s.getV0()};
        for (int i = 0; i < 4; i++) out.addVertex(pose.last().pose(), corners[i][0], corners[i][1], corners[i][2]).setColor(color).setUv(u[i], v[i])
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(pose.last(), n.x, n.y, n.z);
    }

    private MobMachineMesh() {}
}
