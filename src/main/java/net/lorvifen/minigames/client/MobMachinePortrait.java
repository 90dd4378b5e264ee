package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobMachineGeometry;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Util;

/** Card art for machine cards: the siege mesh seen from the front quarter, turning when animated. */
final class MobMachinePortrait {
    private static final float PITCH = 20;

    static void draw(GuiGraphicsExtractor g, MobCards.Card card, int x, int y, int w, int h, boolean animated) {
        MobMachineGeometry.Model model = MobMachineGeometry.get(card.authored().appearance.machine);
        // An animated portrait turns once every 12 seconds; a still one keeps the card's yaw.
        float yaw = 215 + card.authored().appearance.yaw + (animated ? (Util.getMillis() % 12_000L) * .03f : 0);
        // The projected bounds fit 86% of the box, so the machine fills the art at any angle.
        float[] bounds = MobMachineGeometry.projected(model, yaw, PITCH);
        float size = Math.min(w * .86f / Math.max(.01f, bounds[2] - bounds[0]), h * .86f / Math.max(.01f, bounds[3] - bounds[1])) * card.authored().appearance.cardScale;
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        PoseStack pose = new PoseStack();
        PortBuffers buffers = new PortBuffers(nodes, new CameraRenderState());
        // Centres the projected bounds, then flips Y for GUI space before tilting and turning.
        pose.translate(w / 2f - (bounds[0] + bounds[2]) / 2 * size, h / 2f + (bounds[1] + bounds[3]) / 2 * size + card.authored().appearance.offset, 220f);
        pose.scale(size, -size, size);
        pose.rotate(Axis.XP.rotationDegrees(PITCH));
        pose.rotate(Axis.YP.rotationDegrees(yaw));
        try {
            MobMachineMesh.draw(pose, buffers, card, Util.getMillis(), 0L, 0, true);
            buffers.endBatch();
            PortSceneState.submit(g, nodes, x, y, w, h, 0f, false);
        } catch (RuntimeException | LinkageError ex) {
            Minigames.LOG.warn("Machine card art failed: {}", card.authored().appearance.machine, ex);
        }
    }

    private MobMachinePortrait() {}
}
