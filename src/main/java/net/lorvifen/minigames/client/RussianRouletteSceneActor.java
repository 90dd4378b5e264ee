/*
 * Builds a seated blocky player figure for one animation frame out of skin-textured boxes, all
 * written to one cutout buffer bound to that seat's skin. The torso and its outer layer lean with
 * the frame's collapse value, and the head is nested inside that lean and nods with focus. The
 * legs are drawn after the lean is undone, so they stay put. Each arm is solved as a two-bone
 * chain from a shoulder to a target, and segment orients one box along each bone. Every pushPose
 * has a matching popPose, so the caller's pose is unchanged afterwards.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.RussianRoulettePresentation;
import net.lorvifen.minigames.model.RussianRouletteTablePresentation;
import net.minecraft.client.renderer.rendertype.RenderTypes;

import org.joml.Quaternionf;

final class RussianRouletteSceneActor {
    /**
     * Convenience overload that draws the figure for the table's currently active seat.
     */
    static void draw(GameView v, RussianRoulettePresentation.Frame f, RussianRoulettePresentation.Point grip,
            PoseStack pose, PortBuffers buffers) { draw(v, RussianRouletteTablePresentation.active(v), f, grip, pose, buffers); }

    static void draw(GameView v, int seat, RussianRoulettePresentation.Frame f, RussianRoulettePresentation.Point grip,
            PoseStack pose, PortBuffers buffers) {
        VertexConsumer out = buffers.getBuffer(RenderTypes.entityCutout(RussianRouletteSkin.texture(v, seat)));
        // Slim-model skins get three-pixel-wide arms and classic skins four.
        int arm = RussianRouletteSkin.slim(v, seat) ? 3 : 4;
        pose.pushPose();
        // Translating to the pivot at (0, 4, -3), rotating and translating back tips the torso
        // about that point rather than the origin; collapse 1 gives a -28 degree turn about X.
        pose.translate(0.00f, 4.00f, -3.00f);
        pose.rotate(Axis.XP.rotationDegrees(-28.00f * f.collapse()));
        pose.translate(0.00f, -4.00f, 3.00f);
        RussianRouletteSceneMesh.skin(out, pose, -4.00f, 4.00f, -5.00f, 4.00f, 16.00f, -1.00f,
                16, 16, 8, 4, 0, 12);
        // Outer skin layer, 0.15 larger on each side, so it sits just outside the torso box.
        RussianRouletteSceneMesh.skin(out, pose, -4.15f, 3.85f, -5.15f, 4.15f, 16.15f, -0.85f,
                16, 32, 8, 4, 0, 12);
        // This is nested inside the torso transform, so the head follows the lean; it pivots at
        // (0, 20, -3) and tilts 8 degrees at focus 0, fading to none at focus 1.
        pose.pushPose();
        pose.translate(0.00f, 20.00f, -3.00f);
        pose.rotate(Axis.XP.rotationDegrees(8.00f * (1.00f - f.focus())));
        pose.translate(0.00f, -20.00f, 3.00f);
        RussianRouletteSceneMesh.skin(out, pose, -4.00f, 16.00f, -7.00f, 4.00f, 24.00f, 1.00f,
                0, 0, 8, 8, 0, 8);
        RussianRouletteSceneMesh.skin(out, pose, -4.25f, 15.75f, -7.25f, 4.25f, 24.25f, 1.25f,
                32, 0, 8, 8, 0, 8);
        pose.popPose();
        // The second pop drops the torso lean, so the legs below are drawn in the unrotated pose.
        pose.popPose();
        RussianRouletteSceneMesh.skin(out, pose, -4.00f, 1.00f, -5.00f, 0.00f, 5.00f, 6.00f,
                0, 16, 4, 4, 0, 4);
        RussianRouletteSceneMesh.skin(out, pose, 0.00f, 1.00f, -5.00f, 4.00f, 5.00f, 6.00f,
                16, 48, 4, 4, 0, 4);
        RussianRouletteSceneMesh.skin(out, pose, -4.00f, -6.00f, 3.00f, 0.00f, 2.00f, 7.00f,
                0, 16, 4, 4, 4, 8);
        RussianRouletteSceneMesh.skin(out, pose, 0.00f, -6.00f, 3.00f, 4.00f, 2.00f, 7.00f,
                16, 48, 4, 4, 4, 8);
        // The shoulder anchors move with collapse, which keeps the arms attached to the leaning
        // torso.
        RussianRoulettePresentation.Point right = RussianRoulettePresentation.avatar(
                RussianRoulettePresentation.RIGHT_SHOULDER, f.collapse());
        RussianRoulettePresentation.Point left = RussianRoulettePresentation.avatar(
                RussianRoulettePresentation.LEFT_SHOULDER, f.collapse());
        // The right hand reaches for the given grip and the left hand for a resting point.
        arm(out, pose, right, grip, arm, false);
        arm(out, pose, left, RussianRoulettePresentation.avatar(
                RussianRoulettePresentation.LEFT_REST, f.collapse()), arm, true);
    }

    /**
     * Places the elbow by two-bone inverse kinematics; from the constants, the upper arm is 7 long
     * and the forearm 8: along = (L² + 7² − 8²) / 2L and height = √(7² − along²).
     */
    private static void arm(VertexConsumer out, PoseStack pose,
            RussianRoulettePresentation.Point shoulder, RussianRoulettePresentation.Point grip,
            int width, boolean left) {
        RussianRoulettePresentation.Point d = grip.subtract(shoulder);
        double length = d.length();
        // When the shoulder and the target practically coincide there is no direction, so the arm
        // is skipped.
        if (length < .01) return;
        RussianRoulettePresentation.Point axis = d.multiply(1 / length);
        // Capping the reach just below 15, the sum of both bones, keeps the solution defined for
        // targets out of reach; the arm then points almost straight at them.
        double bounded = Math.min(14.95, length);
        // Example: a reach of 10 gives along = (100 − 15) / 20 = 4.25 and height = √(49 − 18.06) ≈
        // 5.56.
        double along = (-15 + bounded * bounded) / (2 * bounded);
        // The clamp at zero matters for a reach under 1, where along drops below −7; a reach of
        // 0.5 gives along = −14.75, and the square root would otherwise be NaN.
        double height = Math.sqrt(Math.max(0, 49 - along * along));
        RussianRoulettePresentation.Point down = new RussianRoulettePresentation.Point(0, -1, 0);
        // Subtracts from straight down its component along the arm (down·axis = −axis.y). What
        // remains is the perpendicular direction the elbow bends toward.
        RussianRoulettePresentation.Point bend = down.subtract(axis.multiply(-axis.y()));
        // A vertical arm leaves no perpendicular part of down, so the bend falls back to +Z.
        if (bend.length() < .01) bend = new RussianRoulettePresentation.Point(0, 0, 1);
        bend = bend.multiply(1 / bend.length());
        RussianRoulettePresentation.Point elbow = shoulder.add(axis.multiply(along))
                .add(bend.multiply(height));
        RussianRoulettePresentation.Point forearm = grip.subtract(elbow);
        // The forearm box extends 1.40 past the grip, so the hand overlaps the held point.
        RussianRoulettePresentation.Point end = grip.add(forearm.multiply(1.40 / forearm.length()));
        // The upper arm uses the first six texture rows and the forearm the next six.
        segment(out, pose, shoulder, elbow, width, left, 0, 6);
        segment(out, pose, elbow, end, width, left, 6, 6);
    }

    private static void segment(VertexConsumer out, PoseStack pose,
            RussianRoulettePresentation.Point a, RussianRoulettePresentation.Point b,
            float width, boolean left, int offset, int pixels) {
        RussianRoulettePresentation.Point d = b.subtract(a);
        double length = d.length();
        if (length < .001) return;
        pose.pushPose();
        pose.translate(a.x(), a.y(), a.z());
        // Turns the box's local −Y axis onto the bone direction, so a box built from y = −length
        // to 0 runs from a to b.
        Quaternionf rotation = new Quaternionf().rotationTo(0, -1, 0,
                (float) (d.x() / length), (float) (d.y() / length), (float) (d.z() / length));
        pose.rotate(rotation);
        int w = Math.round(width);
        int u = left ? 32 : 40;
        int v = left ? 48 : 16;
        RussianRouletteSceneMesh.skin(out, pose, -width / 2, (float) -length, -2,
                width / 2, 0, 2, u, v, w, 4, offset, pixels);
        pose.popPose();
    }

    private RussianRouletteSceneActor() {}
}
