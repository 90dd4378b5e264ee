/*
 * Cancels the vanilla music manager's per-tick update and its start of a new track whenever
 * MobBattleMusic reports that vanilla music should be suppressed, so vanilla music does not play
 * over battle music. Both hooks run at the method head and check the same flag on each call.
 */
package net.lorvifen.minigames.client.mixin;

import net.lorvifen.minigames.client.MobBattleMusic;
import net.minecraft.client.sounds.MusicManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Silences vanilla music while battle music is playing. */
@Mixin(MusicManager.class)
public abstract class BattleMusicMixin {
    /**
     * Several method names are listed with remapping off, so whichever name is present is matched
     * as written.
     */
    @Inject(method = {"tick", "m_120183_", "method_18669"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void lorvifenMinigames$battleMusicTick(CallbackInfo callback) {
        if (MobBattleMusic.suppressVanilla()) {
            callback.cancel();
        }
    }

    @Inject(method = {"startPlaying", "m_120184_", "method_4858"}, at = @At("HEAD"),
            cancellable = true, remap = false)
    private void lorvifenMinigames$battleMusicStart(CallbackInfo callback) {
        if (MobBattleMusic.suppressVanilla()) {
            callback.cancel();
        }
    }
}
