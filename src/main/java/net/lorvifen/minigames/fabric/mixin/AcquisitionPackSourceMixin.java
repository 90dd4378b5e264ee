/*
 * Adds the native acquisition pack at the end of BuiltInPackSource.loadPacks, after the built-in
 * packs have been passed to the consumer.
 */
package net.lorvifen.minigames.fabric.mixin;

import java.util.function.Consumer;

import net.lorvifen.minigames.runtime.NativeAcquisitionTrades;
import net.minecraft.server.packs.repository.BuiltInPackSource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.ServerPacksSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BuiltInPackSource.class)
public abstract class AcquisitionPackSourceMixin {
	@Inject(method = "loadPacks", at = @At("TAIL"))
	private void lorvifen$acquisitionPack(Consumer<Pack> output, CallbackInfo ci) {
		// Client pack sources also extend BuiltInPackSource, so this check keeps the pack to the
		// server data pack repository. The cast to Object lets the check compile, because the
		// mixin class is not itself related to ServerPacksSource.
		if ((Object)this instanceof ServerPacksSource) {
			output.accept(NativeAcquisitionTrades.pack());
		}
	}
}
