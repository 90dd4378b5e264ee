/*
 * Gives drawing code written against the older buffer-source style a vertex sink plus helpers that
 * feed the submit-node pipeline. Callers fetch a VertexConsumer per render type and write
 * vertices, then must call endBatch so the buffered meshes reach the collector. The entity, block,
 * item and text helpers submit straight to the collector and need no flush.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.BlockModelResolver;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Collects vertices per render type and forwards them to a submit node collector. */
public final class PortBuffers {
    private final SubmitNodeCollector collector;
    private final CameraRenderState camera;
    /**
     * Insertion order is kept, so meshes are submitted in the order their render types were first
     * requested.
     */
    private final LinkedHashMap<RenderType, PortVertices> meshes = new LinkedHashMap<>();

    public PortBuffers(SubmitNodeCollector collector, CameraRenderState camera) {
        this.collector = collector;
        this.camera = camera;
    }

    /**
     * Only the live camera's rotation is copied; the position is set to the origin.
     */
    public PortBuffers(SubmitNodeCollector collector, Camera camera) {
        this(collector, new CameraRenderState());
        this.camera.pos = Vec3.ZERO;
        this.camera.orientation = new Quaternionf(camera.rotation());
    }

    public SubmitNodeCollector collector() { return collector; }
    public CameraRenderState camera() { return camera; }

    /**
     * Repeated calls with one type return the same buffer until endBatch clears the map.
     */
    public VertexConsumer getBuffer(RenderType type) {
        return meshes.computeIfAbsent(type, ignored -> new PortVertices());
    }

    /**
     * Types whose buffer received no vertices are skipped, so nothing empty is submitted.
     */
    public void endBatch() {
        meshes.forEach((type, mesh) -> {
            List<PortVertices.Vertex> vertices = mesh.freeze();
            if (!vertices.isEmpty()) {
                // Each mesh is submitted with a fresh identity pose and the lambda ignores the
                // matrix argument, so any transform must already be baked into the vertices.
                collector.submitCustomGeometry(new PoseStack(), type, (matrix, out) -> vertices.forEach(v -> v.write(out)));
            }
        });
        // Clearing means a buffer obtained before endBatch must not be written to afterwards.
        meshes.clear();
    }

    public void entity(Entity entity, double x, double y, double z, float yaw, float partialTick,
                       PoseStack pose, int light) {
        // Gives a client-only entity an id before extraction.
        PortEntities.prepare(entity);
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        EntityRenderState state = dispatcher.extractEntity(entity, partialTick);
        // Replaces the light worked out during extraction with the caller's packed light.
        state.lightCoords = light;
        dispatcher.submit(state, camera, x, y, z, pose, collector);
    }

    public void block(BlockState block, PoseStack pose, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        BlockModelRenderState state = new BlockModelRenderState();
        // Resolves the block state's model into a new render state on every call.
        new BlockModelResolver(mc.getModelManager()).update(state, block, BlockDisplayContext.create());
        state.submit(pose, collector, light, overlay, 0);
    }

    public void item(ItemStack stack, ItemDisplayContext display, int light, int overlay, PoseStack pose) {
        Minecraft mc = Minecraft.getInstance();
        ItemStackRenderState state = new ItemStackRenderState();
        // Resolves the model for the current client level with no holder entity and seed 0.
        mc.getItemModelResolver().updateForTopItem(state, stack, display, mc.level, null, 0);
        state.submit(pose, collector, light, overlay, 0);
    }

    public void text(String text, float x, float y, int color, boolean shadow, PoseStack pose,
                     Font.DisplayMode mode, int light) {
        // The string is wrapped as a literal component, so it is drawn as given rather than
        // translated.
        collector.submitText(pose, x, y, Component.literal(text).getVisualOrderText(), shadow, mode, light, color, 0, 0);
    }
}
