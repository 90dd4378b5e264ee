/*
 * Provides static helpers that map 3D-style GUI calls onto a 2D pose. It tests rectangle
 * visibility against the current scissor, keeps a per-thread colour tint that every blit
 * multiplies in, and builds a 4x4 matrix from the 2D pose. Its translate and scale overloads take
 * a z they do not apply, and rotations are cut down to their 2D part.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class PortGui {
    /**
     * An empty size is never visible; without a scissor anything else is. Otherwise the rectangle
     * is transformed by the pose and must overlap the clip.
     */
    public static boolean visible(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return false;
        ScreenRectangle clip = ((PortGuiAccess) g).minigames$scissor();
        if (clip == null) return true;
        ScreenRectangle region = new ScreenRectangle(x, y, w, h)
                .transformMaxBounds(g.pose()).intersection(clip);
        return region != null && region.width() > 0 && region.height() > 0;
    }

    /**
     * Each thread starts with opaque white; setTint replaces it until the next call.
     */
    private static final ThreadLocal<float[]> TINT = ThreadLocal.withInitial(
            () -> new float[] { 1, 1, 1, 1 });
    public static void setTint(float r, float g, float b, float a) {
        TINT.set(new float[] { r, g, b, a });
    }

    /**
     * Scales each channel by the tint and rounds: 0xFF808080 with tint (0.5, 1, 1, 1) gives red
     * 64, so 0xFF408080.
     */
    public static int multiplyTint(int color) {
        float[] t = TINT.get();
        return Math.round((color >>> 24) * t[3]) << 24
                | Math.round(((color >>> 16) & 0xFF) * t[0]) << 16
                | Math.round(((color >>> 8) & 0xFF) * t[1]) << 8
                | Math.round((color & 0xFF) * t[2]);
    }
    public static Matrix4f matrix(GuiGraphicsExtractor g) {
        Matrix3x2fStack p = g.pose();
        // Puts the 2x2 linear part in the upper left and the 2D translation in the last column,
        // with z left as identity.
        return new Matrix4f(p.m00(), p.m01(), 0, 0,
                p.m10(), p.m11(), 0, 0, 0, 0, 1, 0, p.m20(), p.m21(), 0, 1);
    }

    public static VertexConsumer vertices(GuiGraphicsExtractor g, Identifier id) {
        return new PortGuiVertices(g, id);
    }

    public static void translate(GuiGraphicsExtractor g, double x, double y) {
        g.pose().translate((float) x, (float) y);
    }

    public static void translate(GuiGraphicsExtractor g, double x, double y, double z) {
        // z is never applied as an offset; a positive value only moves later drawing to the next
        // stratum.
        if (z > 0) g.nextStratum();
        translate(g, x, y);
    }

    public static void scale(GuiGraphicsExtractor g, double x, double y) {
        g.pose().scale((float) x, (float) y);
    }

    /**
     * The z factor is dropped.
     */
    public static void scale(GuiGraphicsExtractor g, double x, double y, double z) {
        scale(g, x, y);
    }

    public static void mulPose(GuiGraphicsExtractor g, Quaternionf rotation) {
        Matrix4f m = new Matrix4f().rotation(rotation);
        // Only the x/y block of the rotation is kept and no translation is added, so a rotation
        // about z carries over exactly.
        g.pose().mul(new Matrix3x2f(m.m00(), m.m01(), m.m10(), m.m11(), 0, 0));
    }

    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y,
            float u, float v, int w, int h, int tw, int th) {
        // Passing -1 (opaque white) through multiplyTint makes the current tint the draw colour.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h,
                tw, th, multiplyTint(-1));
    }

    public static void blit(GuiGraphicsExtractor g, Identifier texture, int x, int y,
            int w, int h, float u, float v, int uw, int vh, int tw, int th) {
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, w, h,
                uw, vh, tw, th, multiplyTint(-1));
    }

    public static void blit(GuiGraphicsExtractor g, int x, int y, int z, int w, int h,
            TextureAtlasSprite sprite) {
        // z is ignored; the sprite is tinted like the other blits.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, x, y, w, h, multiplyTint(-1));
    }

    private PortGui() {}
}
