/*
 * Draws queued PortEntityState entries into an offscreen texture for picture-in-picture GUI
 * display. It sets entity lighting, applies the state's stored offset and rotation, then submits
 * the extracted entity with a camera oriented from the state's camera rotation.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Quaternionf;

public final class PortEntityRenderer extends PictureInPictureRenderer<PortEntityState> {
    public Class<PortEntityState> getRenderStateClass() {
        return PortEntityState.class;
    }

    protected String getTextureLabel() {
        return "lorvifen_minigames_entity";
    }

    /**
     * Places the pose origin at the vertical middle of the texture, matching the centre-relative
     * translation stored by PortEntity.
     */
    protected float getTranslateY(int height, int guiScale) {
        return height / 2.0F;
    }

    @Override
    protected void renderToTexture(PortEntityState state, PoseStack pose,
                                   SubmitNodeCollector collector) {
        Minecraft mc = Minecraft.getInstance();
        mc.gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);
        pose.translate(state.translation().x(), state.translation().y(), state.translation().z());
        pose.rotate(state.rotation());
        CameraRenderState camera = new CameraRenderState();
        // The camera orientation is the inverse of the stored camera rotation, turned half a turn
        // about y; conjugate writes into a new quaternion, so the state's value is not changed.
        camera.orientation = state.camera().conjugate(new Quaternionf())
                .rotateY((float) Math.PI);
        mc.getEntityRenderDispatcher().submit(state.entity(), camera, 0.0D, 0.0D, 0.0D, pose, collector);
    }
}
