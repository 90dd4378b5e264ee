/*
 * After the selected packs are opened, moves the first acquisition pack found to the end of the
 * returned list and replaces the return value with that reordered copy.
 */
package net.lorvifen.minigames.mixin;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PackRepository.class)
public abstract class AcquisitionPackOrderMixin {
    // Moves the acquisition pack to the end of the opened pack list
    @Inject(method = "openAllSelected", at = @At("RETURN"), cancellable = true)
    private void lorvifen$appendAcquisition(CallbackInfoReturnable<java.util.List<PackResources>> result) {
        java.util.List<PackResources> packs = result.getReturnValue();
        // The loop stops before the last index, so a pack that is already last, or a list of zero
        // or one packs, keeps the original return value.
        for (int i = 0; i < packs.size() - 1; i++) {
            if (packs.get(i).packId().equals("lorvifen_minigames/acquisition")) {
                java.util.ArrayList<PackResources> ordered = new java.util.ArrayList<>(packs);
                // remove returns the pack and add appends it, so [a, acq, b] becomes [a, b, acq].
                // Only the first match moves.
                ordered.add(ordered.remove(i));
                result.setReturnValue(ordered);
                return;
            }
        }
    }
}
