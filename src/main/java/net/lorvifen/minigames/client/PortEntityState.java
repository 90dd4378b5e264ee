/*
 * Holds everything needed to draw one entity in a GUI rectangle: extracted render state, offset,
 * rotations, corner coordinates, scale, GUI pose, scissor and the precomputed screen bounds.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.joml.Matrix3x2fc;
import org.joml.Quaternionfc;
import org.joml.Vector3fc;

/**
 * x0, y0 and x1, y1 are the rectangle's top-left and bottom-right corners as given by PortEntity.
 */
public record PortEntityState(
        EntityRenderState entity,
        Vector3fc translation,
        Quaternionfc rotation,
        Quaternionfc camera,
        int x0,
        int y0,
        int x1,
        int y1,
        float scale,
        Matrix3x2fc pose,
        ScreenRectangle scissorArea,
        ScreenRectangle bounds
) implements PictureInPictureRenderState {
}
