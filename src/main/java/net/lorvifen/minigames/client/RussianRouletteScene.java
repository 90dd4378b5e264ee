/*
 * Renders the roulette props into a GUI rectangle with fresh buffers on each call, then starts a
 * new stratum so the hex labels draw over the models.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.minigames.engine.GameView;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;

final class RussianRouletteScene {
    static void draw(GuiGraphicsExtractor graphics, GameView view, int x, int y, int w, int h) {
        var nodes = new SubmitNodeStorage();
        var buffers = new PortBuffers(nodes, new CameraRenderState());
        PoseStack pose = new PoseStack();
        pose.translate(w * 0.5, h * 0.5, 0);
        // Hex scenes need an 80 by 68 unit extent and others 54 by 39, and the smaller ratio keeps
        // the whole scene inside, so 540 by 390 gives 10.
        float size = RussianRouletteHexScene.applies(view)
                ? Math.min(w / 80.0F, h / 68.0F)
                : Math.min(w / 54.0F, h / 39.0F);
        pose.scale(size, -size, size);
        RussianRouletteSceneModels.drawModels(view, pose, buffers);
        buffers.endBatch();
        PortSceneState.submit(graphics, nodes, x, y, w, h, 0.0F, false);
        graphics.nextStratum();
        RussianRouletteHexScene.labels(graphics, view, x, y, w, h);
    }

    private RussianRouletteScene() {
    }
}
