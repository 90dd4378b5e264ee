/*
 * Snapshot of one table, filled by MwentTableRenderer.extractRenderState and read while
 * submitting; the accessors expose block state, playback and idle mole.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.WorkstationView;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.state.BlockState;

public final class PortWorkstationState extends BlockEntityRenderState {
    BlockState state;
    WorkstationView playback;
    int mole;
    long gameTime;
    float partialTick;
    double rouletteAngle;
    public BlockState getBlockState() { return state; }
    public WorkstationView playback() { return playback; }
    public int idleMole() { return mole; }
}
