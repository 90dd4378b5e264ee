/*
 * Draws the multiplayer Russian roulette table in 3D and overlays a name card for each seat in the
 * GUI. Both paths sample the same presentation frame and camera from the view and a progress
 * value, so the labels line up with the 3D seats. At most six seats are handled. The active seat
 * uses the animated frame and holds the revolver, while the others use resting poses; with no
 * active seat, the gun lies at the table centre.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.RussianRouletteView;
import net.lorvifen.minigames.model.RussianRoulettePresentation;
import net.lorvifen.minigames.model.RussianRouletteTablePresentation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Multiplayer Russian roulette table scene and seat labels. */
final class RussianRouletteHexScene {
    static boolean applies(GameView view) { return view.russianRoulette != null && view.russianRoulette.multiplayer; }

    static void draw(GameView view, float progress, PoseStack pose, PortBuffers buffers) {
        RussianRouletteView s = view.russianRoulette;
        var frame = RussianRouletteTablePresentation.sample(view, progress);
        var camera = RussianRouletteTablePresentation.camera(view, frame);
        pose.pushPose();
        // Zoom, pitch and yaw are applied before recentring, so the camera's centre point ends up
        // at the origin.
        var zoom = (float) camera.zoom();
        pose.scale(zoom, zoom, zoom);
        pose.rotate(Axis.XP.rotationDegrees((float) camera.pitch()));
        pose.rotate(Axis.YP.rotationDegrees((float) camera.yaw()));
        pose.translate(-camera.center().x(), -camera.center().y(), -camera.center().z());
        RussianRouletteModel.draw("hex_table", "", 0, pose, buffers, -1);
        var active = RussianRouletteTablePresentation.active(view);
        for (var i = 0; i < Math.min(6, s.names.length); i++) {
            var seat = RussianRouletteTablePresentation.seat(i, s.names.length);
            // Seats past the end of the alive array are treated as alive.
            var f = i == active ? frame : RussianRouletteTablePresentation.resting(i < s.alive.length && !s.alive[i]);
            // While the camera is focused on the active seat, any other seat whose head point
            // projects more than 8 deeper than the active seat's head point is skipped.
            if (i != active && active >= 0 && frame.focus() > .25F) {
                var target = RussianRouletteTablePresentation.seat(active, s.names.length)
                        .point(new RussianRoulettePresentation.Point(0, 20, -3));
                if (camera.project(seat.point(new RussianRoulettePresentation.Point(0, 20, -3))).z()
                        > camera.project(target).z() + 8) {
                    continue;
                }
            }
            pose.pushPose();
            pose.translate(seat.x(), 0, seat.z());
            pose.rotate(Axis.YP.rotationDegrees((float) seat.yaw()));
            var grip = f.grip();
            // The hand follows the gun by taking GRIP_SOURCE shifted by half the clip's root
            // offset, which is then mapped through the gun's transform.
            if (i == active && f.holding()) {
                var offset = RussianRouletteModel.rootOffset(f.clip(), f.clipProgress());
                grip = f.gun().source(RussianRoulettePresentation.GRIP_SOURCE.add(
                        new RussianRoulettePresentation.Point(offset[0] / 2, offset[1] / 2, offset[2] / 2)));
            }
            RussianRouletteSceneActor.draw(view, i, f, grip, pose, buffers);
            // The gun is drawn inside the seat's transform, so it uses seat-local coordinates.
            if (i == active) gun(view, f.gun(), f.clip(), f.clipProgress(), progress, pose, buffers);
            pose.popPose();
        }
        if (active < 0) {
            // With no active seat, the gun is drawn lying at the table centre with no animation
            // clip.
            gun(view, new RussianRoulettePresentation.Gun(new RussianRoulettePresentation.Point(0, 7.12, 0), 90, 0),
                    "", 0, 0, pose, buffers);
        }
        pose.popPose();
    }

    private static void gun(GameView view, RussianRoulettePresentation.Gun gun, String clip, float clipProgress,
            float progress, PoseStack pose, PortBuffers buffers) {
        pose.pushPose();
        pose.translate(gun.position().x(), gun.position().y(), gun.position().z());
        // Roll about Z is applied before pitch about X, and the 0.15 scale then puts the model and
        // its effects into model units.
        pose.rotate(Axis.ZP.rotationDegrees((float) gun.roll()));
        pose.rotate(Axis.XP.rotationDegrees((float) gun.pitch()));
        pose.scale(0.15F, 0.15F, 0.15F);
        RussianRouletteModel.draw("toy_revolver", clip, clipProgress, pose, buffers, -1);
        if (view.phase.equals("rr_pop")) {
            var recoil = RussianRouletteModel.rootOffset(clip, clipProgress);
            // The flag is anchored at (52, 13) in model units and moves with the revolver's recoil
            // offset.
            pose.translate(52 + recoil[0], 13 + recoil[1], recoil[2]);
            // Ramps from 0 at progress 0.03 to 1 at 0.38. For example, progress 0.2 gives
            // 0.17/0.35 ≈ 0.49.
            var deploy = Math.min(1, Math.max(0, (progress - .03F) / .35F));
            RussianRouletteModel.draw("pop_flag", "deploy", deploy, pose, buffers, -1);
            // Confetti stays at the muzzle until progress 0.12, then ages at 20 units per unit of
            // progress.
            var age = Math.max(0, progress - .12F) * 20;
            for (var i = 0; i < 18; i++) {
                pose.pushPose();
                // Steps by the golden angle in radians, so the 18 pieces spread evenly around the
                // X axis.
                var a = i * 2.399963;
                // Each piece moves outward along X at one of five speeds, fans out in Y and Z, and
                // falls along a parabola through the -age²·0.02 term.
                pose.translate(age * (.5 + i % 5 * .16), Math.sin(a) * age * .5 - age * age * .02, Math.cos(a) * age * .5);
                pose.rotate(Axis.ZP.rotationDegrees(i * 31 + age * 13));
                pose.rotate(Axis.YP.rotationDegrees(i * 47 + age * 8));
                // Cycles the confetti through three colour variants.
                RussianRouletteModel.draw("confetti", "", 0, pose, buffers, i % 3);
                pose.popPose();
            }
        }
        pose.popPose();
    }

    static void labels(GuiGraphicsExtractor g, GameView view, int x, int y, int w, int h) {
        if (!applies(view)) return;
        var progress = RussianRouletteSceneModels.progress(view);
        var f = RussianRouletteTablePresentation.sample(view, progress);
        // Labels are hidden once the camera starts to focus. This threshold is lower than the 0.25
        // used for hiding seats, so labels vanish first.
        if (f.focus() > .12F) return;
        var camera = RussianRouletteTablePresentation.camera(view, f);
        Font font = Minecraft.getInstance().font;
        var s = view.russianRoulette;
        // Converts projected units to pixels while keeping the aspect ratio. For example, a
        // 320×204 box gives min(4, 3) = 3.
        var size = Math.min(w / 80F, h / 68F);
        for (var i = 0; i < Math.min(6, s.names.length); i++) {
            var p = camera.project(RussianRouletteTablePresentation.seat(i, s.names.length)
                    .point(new RussianRoulettePresentation.Point(0, 28, -3)));
            var name = Component.literal(s.names[i]);
            var alive = i >= s.alive.length || s.alive[i];
            // Card width is the text width plus 8, capped at 120 pixels and at a third of the box.
            // Text that is still longer wraps, and the height grows to fit.
            var cw = Math.min(font.width(name) + 8, Math.min(120, w / 3));
            var nh = FullLabelRows.textHeight(font, name, cw - 8);
            var ch = nh + 6;
            // Centres the card on the projected x. Projected y grows upward, so it is subtracted,
            // and the card's bottom edge sits at the point; both axes are clamped 2 pixels inside
            // the box.
            var left = Math.max(x + 2, Math.min(x + w - cw - 2, Math.round(x + w * .5F + (float) p.x() * size - cw * .5F)));
            var top = Math.max(y + 2, Math.min(y + h - ch - 2, Math.round(y + h * .5F - (float) p.y() * size - ch)));
            // Highlights only the living seat whose turn it is, and never in the lobby or after
            // the game is done.
            GameUiSkin.drawClientListCard(g, left, top, cw, ch, !view.done && s.turnSeat == i && alive && !view.phase.equals("rr_lobby"), false);
            var ready = view.phase.equals("rr_lobby") && i < s.readySeats.length && s.readySeats[i];
            // Dead seats get the first colour, seats marked ready in the lobby get the second, and
            // all other seats get the default colour.
            FullLabelRows.text(g, font, name, left + 4, top + 3, cw - 8,
                    !alive ? 0xFF95A1A9 : ready ? 0xFFACD5BC : 0xFFE6EBEF, true);
        }
    }

    private RussianRouletteHexScene() {}
}
