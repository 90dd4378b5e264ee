/*
 * Picks the scene for the roulette view and frames the camera for it. progress estimates the
 * current stage's completion between server updates. drawModels then either hands off to the hex
 * scene, or samples a frame and, inside one pose push, sets a focus-dependent camera and draws the
 * stage, the player figure and the revolver. While the gun is held, the hand's grip is recomputed
 * from the revolver's animated root, so the hand follows the clip.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.RussianRoulettePresentation;

/** Draws the stage, the seated actor and the revolver for one sampled frame. */
final class RussianRouletteSceneModels {
    /**
     * Holds the last state object seen and the nanoTime at which it appeared, shared by all calls;
     * a new state object restarts the in-between clock.
     */
    private static Object lastState;
    private static long observed;

    static float progress(GameView v) {
        RussianRouletteView state = v.russianRoulette;
        long now = System.nanoTime();
        if (lastState != state) { lastState = state; observed = now; }
        // Ticks are 50 ms long, so up to 2 ticks of wall-clock time are added to stageTicks and
        // the result is capped at 1. Example: stageTicks 10 of 40 with 25 ms elapsed gives (10 +
        // 0.5) / 40 ≈ 0.26. A null state or zero duration returns 0 instead of dividing by zero.
        return state == null || state.stageDuration == 0 ? 0 : Math.min(1,
                (state.stageTicks + Math.min(2, (now - observed) / 50_000_000f)) / state.stageDuration);
    }

    static void drawModels(GameView v, PoseStack pose, PortBuffers buffers) {
        float progress = progress(v);
        if (RussianRouletteHexScene.applies(v)) {
            RussianRouletteHexScene.draw(v, progress, pose, buffers);
            return;
        }
        RussianRoulettePresentation.Frame frame = RussianRoulettePresentation.sample(v, progress);
        RussianRoulettePresentation.Gun gun = frame.gun();
        // The camera target slides from the table toward the actor's head as focus goes from 0 to
        // 1, while zoom grows to 1.65.
        RussianRoulettePresentation.Point center = RussianRoulettePresentation.mix(
                new RussianRoulettePresentation.Point(0, 9, 7),
                new RussianRoulettePresentation.Point(-5, 18, -3), frame.focus());
        pose.pushPose();
        float zoom = 1 + frame.focus() * .65f;
        pose.scale(zoom, zoom, zoom);
        pose.rotate(Axis.XP.rotationDegrees(16));
        pose.rotate(Axis.YP.rotationDegrees(-28));
        pose.translate(-center.x(), -center.y(), -center.z());
        RussianRouletteSceneStage.draw(pose, buffers);
        RussianRoulettePresentation.Point grip = frame.grip();
        if (frame.holding()) {
            // Half the clip's root offset is added to the fixed grip source and mapped through the
            // gun, which keeps the hand on the moving revolver.
            float[] offset = RussianRouletteModel.rootOffset(frame.clip(), frame.clipProgress());
            RussianRoulettePresentation.Point root = RussianRoulettePresentation.GRIP_SOURCE.add(
                    new RussianRoulettePresentation.Point(offset[0] / 2, offset[1] / 2, offset[2] / 2));
            grip = gun.source(root);
        }
        RussianRouletteSceneActor.draw(v, frame, grip, pose, buffers);
        pose.pushPose();
        pose.translate(gun.position().x(), gun.position().y(), gun.position().z());
        pose.rotate(Axis.ZP.rotationDegrees((float) gun.roll()));
        pose.rotate(Axis.XP.rotationDegrees((float) gun.pitch()));
        // The revolver model is drawn at its position, turned by roll and then pitch, at 0.15
        // scale.
        pose.scale(.15f, .15f, .15f);
        RussianRouletteModel.draw("toy_revolver", frame.clip(), frame.clipProgress(), pose, buffers, -1);
        pose.popPose();
        pose.popPose();
    }

    private RussianRouletteSceneModels() {}
}
