/*
 * Gathers the cards a player owns as animated prints, from stored vault counts and from inventory
 * slots, and maps them to runtime ids of one battle through MwentPlayerDecks.runtimeId.
 */
package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardCounts;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.item.MobCardItem;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.server.level.ServerPlayer;

/** Resolves cosmetic MWENT prints to the deployed catalog's runtime ids. */
final class MwentOwnedPrints {
    /**
     * Returns an empty set for a null battle. A vault read failure is only logged and the
     * inventory is still scanned. Cards the battle cannot map, shown by a negative id, are left
     * out, and the result is an unmodifiable copy.
     */
    static Set<Integer> read(ServerPlayer player, MobBattleView battle) {
        if (battle == null) return Set.of();
        HashSet<MobCards.Card> owned = new HashSet<>();
        try {
            CardCounts counts = CardVault.get(player.level().getServer(), player.getUUID());
            for (MinigameItems.Entry e : MinigameItems.PRINTS) {
                if (e.animated() && counts.count("lorvifen_minigames:" + e.key()) > 0) {
                    owned.add(e.card());
                }
            }
        } catch (IOException ex) {
            Minigames.LOG.warn("Cannot load cosmetic MWENT prints", ex);
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).getItem() instanceof MobCardItem item && item.animated) {
                owned.add(item.definition());
            }
        }
        HashSet<Integer> ids = new HashSet<>();
        for (MobCards.Card card : owned) {
            int id = MwentPlayerDecks.runtimeId(card, battle);
            if (id >= 0) ids.add(id);
        }
        return Set.copyOf(ids);
    }

    private MwentOwnedPrints() {
    }
}
