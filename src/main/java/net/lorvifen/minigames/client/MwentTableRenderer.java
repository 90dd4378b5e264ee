/*
 * Renders the table block entity in the world. extractRenderState copies the block state,
 * playback, idle mole and game time into a PortWorkstationState and blends a roulette angle
 * between the previous and current playback. submit then draws the workstation model, plus the
 * roulette rotor on roulette tables, and skips games that have no surface drawn here.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.lorvifen.minigames.model.WorkstationView;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTableEntity;
import net.lorvifen.minigames.table.TableGame;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

public final class MwentTableRenderer implements BlockEntityRenderer<MwentTableEntity, PortWorkstationState> {
    public MwentTableRenderer(BlockEntityRendererProvider.Context context) {}

    /**
     * The table renders from up to 24 blocks away.
     */
    public int getViewDistance() { return 24; }

    @Override
    public PortWorkstationState createRenderState() { return new PortWorkstationState(); }

    @Override
    public void extractRenderState(MwentTableEntity table, PortWorkstationState state,
            float delta, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay overlay) {
        BlockEntityRenderer.super.extractRenderState(table, state, delta, camera, overlay);
        state.partialTick = delta;
        state.state = table.getBlockState();
        state.playback = table.playback();
        // While a roulette table is idle, its display playback is shown instead of the live
        // playback.
        if (state.state.getValue(MwentTableBlock.GAME) == TableGame.ROULETTE
                && state.playback.phase.equals("idle"))
            state.playback = table.rouletteDisplay();
        state.mole = table.idleMole();
        // Without a level, the playback stamp stands in for the game time, so the blend below
        // depends only on the partial tick.
        state.gameTime = table.getLevel() == null ? state.playback.stamp : table.getLevel().getGameTime();
        WorkstationView previous = table.previousPlayback();
        // The blend goes from 0 to 1 over two ticks after the stamp; 1 tick plus a partial tick of
        // 0.5 gives 0.75.
        double mix = Math.max(0, Math.min(1, (state.gameTime + delta - state.playback.stamp) / 2));
        // Idle shows 0 and finished shows the final angle; otherwise the angle is interpolated, so
        // previous 90, current 180 and mix 0.5 give 135.
        state.rouletteAngle = state.playback.phase.equals("idle") ? 0
                : state.playback.done ? state.playback.rouletteAngle
                : previous.rouletteAngle + (state.playback.rouletteAngle - previous.rouletteAngle) * mix;
    }

    @Override
    public void submit(PortWorkstationState state, PoseStack pose, SubmitNodeCollector collector,
            CameraRenderState camera) {
        TableGame game = state.state.getValue(MwentTableBlock.GAME);
        // These games draw nothing in this renderer.
        if (game == TableGame.EMPTY || game == TableGame.MWENT || game == TableGame.SNAKE
                || game == TableGame.RUSSIAN_ROULETTE) return;
        // Everything submitted through these buffers is flushed by the endBatch at the end.
        PortBuffers buffers = new PortBuffers(collector, camera);
        WorkstationRenderer.extractRenderState(state, state.partialTick, pose, buffers,
                state.lightCoords);
        if (game == TableGame.ROULETTE)
            RouletteRotorMesh.render(state, pose, buffers, state.lightCoords);
        buffers.endBatch();
    }
}
