/*
 * Draws one TNT block into a screen rectangle by building its geometry into a fresh node store
 * through PortBuffers, then handing that store to PortSceneState for drawing in the rectangle.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;

final class PortBlockPreview {
    static void tnt(GuiGraphicsExtractor graphics, int x, int y, int width, int height, float centerX, float centerY, float scale, boolean primed) {
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        PortBuffers buffers = new PortBuffers(nodes, new CameraRenderState());
        PoseStack pose = new PoseStack();
        // Coordinates are made relative to the rectangle's top-left, because the scene is
        // submitted for that area; z of 80 pushes the block forward.
        pose.translate(centerX - x, centerY - y, 80.0F);
        // Negative y scale flips the block upright, since GUI y grows downward.
        pose.scale(scale, -scale, scale);
        pose.rotate(new Quaternionf().rotationX((float) Math.toRadians(25.0)).rotateY((float) Math.toRadians(45.0)));
        // Shifts the unit cube by half a block on x and z so it rotates about its own vertical
        // axis.
        pose.translate(-0.5, 0.0, -0.5);
        // Full-bright packed light; an overlay u of 1 selects the white flash tint when primed.
        buffers.block(Blocks.TNT.defaultBlockState(), pose, 0x00F000F0, OverlayTexture.pack(OverlayTexture.u(primed ? 1.0F : 0.0F), OverlayTexture.v(false)));
        buffers.endBatch();
        PortSceneState.submit(graphics, nodes, x, y, width, height, 0.0F, false);
    }

    private PortBlockPreview() {}
}
