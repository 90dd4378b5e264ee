/*
 * Hands the three currency operations to CurrencyPaymentService. Each call builds a spec from the
 * provider and currency id with an empty third argument and resolves it. It then checks that the
 * spec is valid, reads its display name, or takes the amount from the player.
 */
package net.lorvifen.minigames.runtime;

import net.minecraft.server.level.ServerPlayer;

/** Resolves RPG Maker currency payments; only used when DRM is present. */
final class DrmPayments {
    static boolean available(String provider, String currencyId) {
        return CurrencyPaymentService.resolve(CurrencyPaymentSpec.fromProvider(provider, currencyId, ""))
                .valid();
    }

    static String displayName(String provider, String currencyId) {
        return CurrencyPaymentService.displayName(CurrencyPaymentService.resolve(
                CurrencyPaymentSpec.fromProvider(provider, currencyId, "")));
    }

    static boolean take(ServerPlayer player, String provider, String currencyId, long amount) {
        return CurrencyPaymentService.take(player, CurrencyPaymentService.resolve(
                CurrencyPaymentSpec.fromProvider(provider, currencyId, "")), amount);
    }
}
