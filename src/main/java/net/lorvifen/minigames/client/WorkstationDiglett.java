/*
 * Renders Pokemon models into workstation holes, caching one target entity and one trap entity per
 * client level. A false return tells the caller to draw its bundled targets instead. A true return
 * means the hole was handled, even when it was empty.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.WorkstationView;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

final class WorkstationDiglett {
    private static Level level;
    private static LivingEntity model;
    private static LivingEntity trapModel;
    /**
     * Set after any render error and stays set until clear() runs or the level changes.
     */
    private static boolean failed;

    static boolean available() { return WhackDiglettAppearance.available(); }

    static void clear() { level = null; model = null; trapModel = null; failed = false; }

    static boolean extractRenderState(int hole, double[] pivot, WorkstationView view, double time, PoseStack pose,
            PortBuffers buffers, int light) {
        if (!WhackDiglettAppearance.enabled()) return false;
        Minecraft client = Minecraft.getInstance();
        // Cached entities belong to the old level, so the caches are dropped when the world
        // changes.
        if (level != client.level) {
            clear();
            level = client.level;
        }
        if (level == null || failed) return false;
        PoseStack.Pose modelPose = pose.last();
        try {
            int kind = view.value(hole, 0);
            // Values other than 1 (target) or 2 (trap) draw nothing, but return true so no bundled
            // target appears.
            if (kind != 1 && kind != 2) return true;
            LivingEntity entity;
            if (kind == 1) {
                if (model == null) {
                    Entity created = ModCardModels.pokemon(level,
                            WhackDiglettAppearance.PROPERTIES);
                    if (!(created instanceof LivingEntity living)) return false;
                    model = living;
                    model.setSilent(true);
                }
                entity = model;
            } else {
                if (trapModel == null) {
                    Entity created = ModCardModels.pokemon(level,
                            WhackDiglettAppearance.TRAP_PROPERTIES);
                    if (!(created instanceof LivingEntity living)) return false;
                    trapModel = living;
                    trapModel.setSilent(true);
                }
                entity = trapModel;
            }
            // Wraps the time into a tick and a fraction; for example, 24001.25 gives tick 1 and
            // partial 0.25.
            int tick = (int) (time % 24000);
            float partial = (float) (time - Math.floor(time));
            entity.tickCount = tick;
            // Setting both the previous and the current rotations to 180 keeps interpolation from
            // turning the model.
            entity.yBodyRotO = 180;
            entity.yBodyRot = 180;
            entity.yHeadRotO = 180;
            entity.yHeadRot = 180;
            entity.setYRot(180);
            entity.yRotO = 180;
            ModCardModels.animate(entity, tick, partial);
            pose.pushPose();
            pose.translate(pivot[0], 8.5, pivot[2]);
            // The negative x scale mirrors the model, and the trap is drawn smaller than the
            // target.
            float scale = kind == 1 ? 5F : 3.75F; pose.scale(-scale, scale, scale);
            buffers.entity(entity, 0, 0, 0, 180, partial, pose, light);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Disables further attempts and drops both cached entities so they are rebuilt after a
            // reset.
            failed = true;
            model = null;
            trapModel = null;
            Minigames.LOG.warn("Cannot render optional workstation Pokemon; using the bundled targets", exception);
            return false;
        } finally {
            while (pose.last() != modelPose && !pose.isEmpty()) pose.popPose();
        }
    }

    private WorkstationDiglett() {}
}
