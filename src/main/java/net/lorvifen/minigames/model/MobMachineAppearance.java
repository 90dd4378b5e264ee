/*
 * Lists the allowed machine models and palettes and validates an authored choice against them; has
 * reports whether a card's authored appearance names a machine.
 */
package net.lorvifen.minigames.model;

import java.util.List;

public final class MobMachineAppearance {
    public static final List<String> MODELS = List.of("ballista", "catapult", "cannon",
            "loader", "steam_ballista", "autocannon", "supply_cart");
    public static final List<String> PALETTES = List.of("auto", "vanilla", "create", "big_cannons");
    public static boolean has(MobCards.Card card) {
        return !card.authored().appearance.machine.isEmpty();
    }
    /**
     * An empty model means no machine and is allowed with any listed palette; non-units may not
     * name a model.
     */
    public static void validate(String model, String palette, boolean unit) {
        if (model == null || palette == null || !model.isEmpty() && !MODELS.contains(model)
                || !PALETTES.contains(palette) || !unit && !model.isEmpty())
            throw new IllegalArgumentException("card_authoring_invalid");
    }
    private MobMachineAppearance() {}
}
