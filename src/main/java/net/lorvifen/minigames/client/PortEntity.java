/*
 * Queues a living entity to be drawn inside a screen rectangle as a picture-in-picture element. It
 * extracts the entity's render state, captures the current GUI pose and scissor through
 * PortGuiAccess, and adds a PortEntityState that PortEntityRenderer draws later.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3x2f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PortEntity {
    public static void submit(GuiGraphicsExtractor graphics, LivingEntity entity, int x, int y, int width, int height,
                              float scale, float baseX, float baseY,
                              Quaternionf rotation,
                              Quaternionf camera, float partialTick) {
        PortEntities.prepare(entity);
        EntityRenderState state = Minecraft.getInstance().getEntityRenderDispatcher()
                .extractEntity(entity, partialTick);
        // Full-bright light and no name tag for the preview.
        state.lightCoords = 0x00F000F0;
        state.nameTag = null;
        // The graphics object must implement PortGuiAccess, or this cast throws
        // ClassCastException.
        PortGuiAccess access = (PortGuiAccess) graphics;
        Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        ScreenRectangle clip = access.minigames$scissor();
        // Offset of the anchor point from the rectangle centre, in scaled units; e.g. baseX 110, x
        // 50, width 100, scale 20 gives (110 - 50 - 50) / 20 = 0.5.
        Vector3f translation = new Vector3f(
                (baseX - x - width / 2.0F) / scale,
                (baseY - y - height / 2.0F) / scale,
                0.0F);
        // Both rotations are copied, so later changes by the caller do not affect the queued
        // state.
        access.minigames$state().addPicturesInPictureState(new PortEntityState(state, translation,
                new Quaternionf(rotation), new Quaternionf(camera),
                x, y, x + width, y + height, scale, pose, clip,
                PictureInPictureRenderState.getBounds(x, y, x + width, y + height, pose, clip)));
    }

    private PortEntity() {}
}
