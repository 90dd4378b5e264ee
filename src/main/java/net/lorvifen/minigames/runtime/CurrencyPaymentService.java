/*
 * Validates a currency payment spec once, then uses that result to name the currency and to deduct
 * it from a player. Two providers are recognized: "item" is valid when its id yields a non-empty
 * stack, and "drm" is valid when its currency definition exists and is enabled. Any other
 * provider, or a null spec, is invalid, and later calls refuse invalid payments.
 */
package net.lorvifen.minigames.runtime;

import net.lorvifen.gameeditor.currency.CurrencyBalanceStorage;
import net.lorvifen.gameeditor.currency.CurrencyDefinition;
import net.lorvifen.gameeditor.currency.CurrencyStorage;
import net.lorvifen.gameeditor.currency.CurrencySyncService;
import net.lorvifen.gameeditor.shop.ShopInventoryService;
import net.minecraft.server.level.ServerPlayer;

final class CurrencyPaymentService {
    record Payment(CurrencyPaymentSpec spec, boolean valid) {}

    static Payment resolve(CurrencyPaymentSpec spec) {
        // A null spec maps to the empty string and reaches the default branch, so spec.id() is
        // never read for it.
        boolean result = switch (spec == null ? "" : spec.provider()) {
            case "item" -> !RewardService.stack(spec.id(), 1).isEmpty();
            case "drm" -> {
                CurrencyDefinition d = CurrencyStorage.get(spec.id());
                yield d != null && d.enabled();
            }
            default -> false;
        };
        return new Payment(spec, result);
    }

    static String displayName(Payment payment) {
        if (payment == null || !payment.valid()) return "";
        // Only item and drm can be valid, so any valid payment that is not drm takes the item
        // stack's hover name.
        return payment.spec.provider().equals("drm")
                ? CurrencyStorage.get(payment.spec.id()).name()
                : RewardService.stack(payment.spec.id(), 1).getHoverName().getString();
    }

    static boolean take(ServerPlayer player, Payment payment, long amount) {
        // Non-positive amounts are rejected before any storage is touched; for example, amount 0
        // returns false.
        if (payment == null || !payment.valid() || amount <= 0) return false;
        if (payment.spec.provider().equals("drm")) {
            boolean removed = CurrencyBalanceStorage.remove(player, payment.spec.id(), amount);
            // The client balance is synced only after a successful removal.
            if (removed) CurrencySyncService.sendBalanceSync(player);
            return removed;
        }
        // Item payments rebuild a one-item stack as the template and pass the full amount
        // separately.
        return ShopInventoryService.takeItemCurrency(player, RewardService.stack(payment.spec.id(), 1),
                false, amount);
    }
}
