/*
 * Snapshots projection, vertex sorting, fog, GL enable flags and the scissor box, along with the
 * dispatcher's camera, orientation and hitbox flag, then switches the model-view stack to
 * identity. begin reconfigures rendering for a given framebuffer, projection and camera, and close
 * restores everything. Construct first, then call begin, and call close once afterward to pop the
 * model-view entry pushed at construction.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_276;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_8251;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;

@Environment(EnvType.CLIENT)
/** Captures the current rendering state, sets up a separate mob scene in begin, and restores the captured state on close. */
final class MobSceneRenderState implements AutoCloseable {
    /**
     * Field initializers run before the constructor body, so these values are read before the
     * model-view push; the projection is copied so later setProjectionMatrix calls leave the saved
     * matrix unchanged.
     */
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final class_8251 sorting = RenderSystem.getVertexSorting();
    private final float fogStart = RenderSystem.getShaderFogStart();
    private final float fogEnd = RenderSystem.getShaderFogEnd();
    private final class_4184 previousCamera;
    private final Quaternionf orientation;
    private final boolean hitboxes;
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final int[] scissorBox = new int[4];
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean depthWrite = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int depthFunction = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);

    MobSceneRenderState() {
        var client = class_310.method_1551();
        var dispatcher = client.method_1561();
        this.previousCamera = dispatcher.field_4686;
        // Copied, so close restores the orientation held now rather than whatever the dispatcher
        // holds later.
        this.orientation = new Quaternionf(dispatcher.method_24197());
        this.hitboxes = dispatcher.method_3958();
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        // Resets to identity so the scene ignores the caller's transforms; close pops this same
        // entry.
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();
    }

    void begin(class_276 framebuffer, Matrix4f projectionMatrix, class_4184 camera) {
        var client = class_310.method_1551();
        var dispatcher = client.method_1561();
        // An active scissor test would limit any clear of the target to the saved box.
        RenderSystem.disableScissor();
        framebuffer.method_1235(true);
        framebuffer.method_1230(class_310.field_1703);
        framebuffer.method_1235(true);
        // Pushing fog start and end out to 1000 and 2000 keeps fog off the scene.
        RenderSystem.setProjectionMatrix(projectionMatrix, class_8251.field_43360);
        RenderSystem.setShaderFogStart(1000F);
        RenderSystem.setShaderFogEnd(2000F);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        class_308.method_27869();
        // close later puts back the saved camera, falling back to method_19418 of field_1773 when
        // the saved one was null.
        dispatcher.method_3941(client.field_1687, camera, null);
        dispatcher.method_3948(false);
        dispatcher.method_3955(false);
    }

    @Override
    public void close() {
        var client = class_310.method_1551();
        client.method_22940().method_23000().method_22993();
        var dispatcher = client.method_1561();
        dispatcher.method_3941(client.field_1687, previousCamera == null ? client.field_1773.method_19418() : previousCamera, client.field_1692);
        dispatcher.method_24196(orientation);
        dispatcher.method_3948(true);
        dispatcher.method_3955(hitboxes);
        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, sorting);
        RenderSystem.setShaderFogStart(fogStart);
        RenderSystem.setShaderFogEnd(fogEnd);
        client.method_1522().method_1235(true);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        class_308.method_24211();
        // Depth mask and function return to their constructor values, then each enable flag is
        // restored, with the scissor box reapplied only when scissor was on.
        RenderSystem.depthMask(depthWrite);
        RenderSystem.depthFunc(depthFunction);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]); else RenderSystem.disableScissor();
    }
}
