/*
 * Gives every server player two extra strings, a roulette receipt and pending rewards, reached
 * through the RoulettePlayerData and RewardPlayerData accessors. Both strings are read after
 * vanilla loads the player and written after vanilla saves it, passing through RewardStorage
 * decode and encode. They are copied from the previous player object when restoreFrom runs.
 */
package net.lorvifen.minigames.mixin;

import net.lorvifen.minigames.runtime.RewardPlayerData;
import net.lorvifen.minigames.runtime.RewardStorage;
import net.lorvifen.minigames.runtime.RoulettePlayerData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class RoulettePlayerMixin implements RoulettePlayerData, RewardPlayerData {
    /**
     * The empty string stands for "nothing stored" and is never written to save data.
     */
    @Unique
    private String minigames$roulette = "";
    @Unique
    private String minigames$rewards = "";

    @Override
    public String minigames$rewards() {
        return minigames$rewards;
    }

    @Override
    public void minigames$rewards(String pending) {
        minigames$rewards = pending;
    }

    @Override
    public String minigames$roulette() {
        return minigames$roulette;
    }

    @Override
    public void minigames$roulette(String receipt) {
        minigames$roulette = receipt;
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void minigames$loadRoulette(ValueInput input, CallbackInfo ci) {
        // A missing key reads as "", and that value is still passed through decode.
        minigames$roulette = RewardStorage.decode(input.getStringOr("LorvifenMinigamesRoulette", ""));
        minigames$rewards = RewardStorage.decode(input.getStringOr("LorvifenMinigamesRewards", ""));
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void minigames$saveRoulette(ValueOutput output, CallbackInfo ci) {
        // Skipping empty values leaves the key absent, which the loader then turns back into the
        // "" default.
        if (!minigames$roulette.isEmpty()) {
            output.putString("LorvifenMinigamesRoulette", RewardStorage.encode(minigames$roulette));
        }
        if (!minigames$rewards.isEmpty()) {
            output.putString("LorvifenMinigamesRewards", RewardStorage.encode(minigames$rewards));
        }
    }

    @Inject(method = "restoreFrom", at = @At("TAIL"))
    private void minigames$copyRoulette(ServerPlayer previous, boolean alive, CallbackInfo ci) {
        // The values are copied whether or not alive is set, and the casts rely on the previous
        // player also carrying this mixin.
        minigames$roulette = ((RoulettePlayerData) previous).minigames$roulette();
        minigames$rewards = ((RewardPlayerData) previous).minigames$rewards();
    }
}
