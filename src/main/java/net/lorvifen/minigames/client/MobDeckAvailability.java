/*
 * Static helpers that decide which mob battle cards and optional decks the local client can use,
 * combining server-reported state in a MobBattleView or deck choice with the client's
 * MobDeckEnvironment. They return filtered card lists, sorted missing-mod ids, status keys and
 * translated texts built from those keys.
 */
package net.lorvifen.minigames.client;

import java.util.List;
import java.util.TreeSet;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobDeckEnvironment;
import net.lorvifen.minigames.model.MobDeckRecipes;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.lorvifen.minigames.runtime.MobDeckSupport;
import net.minecraft.network.chat.Component;

final class MobDeckAvailability {
    private MobDeckAvailability() {
    }

    static List<MobCards.Card> roster(MobBattleView v) {
        MobDeckEnvironment local = MobDeckSupport.environment();
        // Keeps only cards of the view's own faction that the local environment reports available.
        return v.roster(v.faction).stream().filter(local::available).toList();
    }

    static List<String> missing(GameDocument d, MobBattleView v,
                                int faction, int recipe) {
        // Recipe 0 uses the deck saved in the document; other recipes come from the fixed recipe
        // table.
        List<Integer> deck = recipe == 0
                ? d.mobBattle.deck(faction) : MobDeckRecipes.deck(faction, recipe);
        // Server-reported entries are keyed faction × 4 + recipe, so faction 2 recipe 1 reads key
        // 9; the TreeSet merges them with locally missing mods, sorted and without duplicates.
        TreeSet<String> missing = new TreeSet<>(v.deckMissing.getOrDefault(faction * 4 + recipe, List.of()));
        missing.addAll(MobDeckSupport.environment().missing(v.catalog(), deck));
        return List.copyOf(missing);
    }

    static Component install(List<String> mods) {
        return MobBattleRenderer.text("battle_install_mods",
                String.join(", ", mods.stream().map(MobOptionalDecks::modName).toList()));
    }

    static boolean spellCoven(MobOptionalDecks.Choice choice) {
        return choice.id().equals("irons_spellbooks_spell_coven");
    }

    static boolean spellFocus(MobOptionalDecks.Choice choice) {
        return choice.id().equals("irons_spellbooks_spell_focus");
    }

    static Component title(MobOptionalDecks.Choice choice) {
        // Checks run in this order, so a choice matching an earlier id test never reaches the
        // generic reinforced-faction title.
        return spellFocus(choice) ? MobBattleRenderer.text("battle_spell_focus")
                : spellCoven(choice) ? MobBattleRenderer.text("battle_spell_coven")
                : mage(choice) ? MobBattleRenderer.text("battle_mage_coven")
                : MobBattleRenderer.text("battle_faction_reinforced",
                        MobBattleRenderer.faction(choice.faction()), choice.modName());
    }

    static boolean mage(MobOptionalDecks.Choice choice) {
        return choice.id().equals("irons_spellbooks") && choice.faction() == 0;
    }

    /**
     * A server mod_missing status splits by whether the mod is loaded locally; other unavailable
     * statuses pass through unchanged; an available choice is client_missing without the mod,
     * otherwise ready only when every card of its preset is available locally.
     */
    static String status(MobOptionalDecks.Choice choice) {
        MobDeckEnvironment local = MobDeckSupport.environment();
        boolean loaded = local.loaded().test(choice.mod());
        if (choice.status().equals("mod_missing")) {
            return loaded ? "server_missing" : "both_missing";
        }
        if (!choice.available()) return choice.status();
        if (!loaded) return "client_missing";
        // Matches the preset by its own id or any variant id, and throws when none matches.
        var preset = MobOptionalDecks.ALL.stream().filter(p ->
                p.id().equals(choice.id()) || p.variants().stream()
                        .anyMatch(v -> v.id().equals(choice.id()))).findFirst()
                .orElseThrow();
        return preset.cards().stream().allMatch(local::available) ? "ready" : "client_assets_missing";
    }

    static Component reason(MobOptionalDecks.Choice choice) {
        // The status key completes the translation key, and the mod name fills its argument.
        return MobBattleRenderer.text("battle_optional_status_" + status(choice),
                choice.modName());
    }
}
