/*
 * Builds option lists for the faction, mod and rarity filters, and attaches a button that opens a
 * checkbox menu over a selection set the caller owns and can change. add puts a synthetic "*"
 * entry ahead of the real options. Toggling "*" clears the set when every option is selected and
 * fills it otherwise, while toggling a real id flips whether that id is in the set. After each
 * toggle the button caption is rebuilt from the set and the caller's changed callback runs, so the
 * menu and the caller share the set.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.lorvifen.minigames.model.MobFactions;
import net.lorvifen.minigames.model.MobOptionalDecks;
import net.minecraft.network.chat.Component;

/** Multi-select filter button with an "all" entry, opening a checkbox menu. */
final class CardFilterControl {
    static List<EditorChoiceMenu.Option> factions() {
        return MobFactions.COLLECTION_ORDER.stream().map(f ->
            new EditorChoiceMenu.Option(String.valueOf(f),
                MobBattleRenderer.faction(f).getString())).toList();
    }

    /**
     * Order is vanilla first, then each pool of MobOptionalDecks.ALL in its order, then a fixed
     * GeckoLib entry, returned as an unmodifiable list.
     */
    static List<EditorChoiceMenu.Option> mods() {
        var out = new ArrayList<EditorChoiceMenu.Option>();
        out.add(option("vanilla", "battle_vanilla_tab"));
        for (var pool : MobOptionalDecks.ALL) {
            out.add(new EditorChoiceMenu.Option(pool.mod(), pool.modName()));
        }
        out.add(new EditorChoiceMenu.Option("geckolib", "DRM / GeckoLib"));
        return List.copyOf(out);
    }

    static List<EditorChoiceMenu.Option> rarities() {
        return List.of("common", "rare", "epic", "legendary").stream()
            .map(r -> option(r, "rarity_" + r)).toList();
    }

    /**
     * The label is looked up as translated text for key and turned into a plain string when this
     * is called.
     */
    static EditorChoiceMenu.Option option(String id, String key) {
        return new EditorChoiceMenu.Option(id, MobBattleRenderer.text(key).getString());
    }

    /**
     * Insertion-ordered set of every option id, used to fill the selection when "*" is chosen.
     */
    static Set<String> all(List<EditorChoiceMenu.Option> options) {
        return new LinkedHashSet<>(options.stream().map(EditorChoiceMenu.Option::id).toList());
    }

    static void add(ScaledGameScreen owner, int x, int y, int w, String allKey,
                    List<EditorChoiceMenu.Option> options, Set<String> selected,
                    Runnable changed) {
        var button = owner.addControl(new DrmEditorUi.ChoiceButton(x, y, w,
            label(allKey, options, selected), b -> {
            EditorChoiceMenu.remember(owner, b);
            var checks = new ArrayList<EditorChoiceMenu.Option>();
            checks.add(option("*", allKey));
            checks.addAll(options);
            // The "*" row counts as checked only when the selection size equals the option count,
            // which compares sizes rather than contents and so relies on selected holding only ids
            // from options.
            EditorChoiceMenu.openChecks(owner, owner.uiFont(), checks,
                owner.logicalWidth, owner.logicalHeight, owner.scale,
                id -> id.equals("*") ? selected.size() == options.size() : selected.contains(id),
                id -> {
                    // Example: with four rarities all selected, choosing "*" empties the set,
                    // while with two selected it adds every id, giving four.
                    if (id.equals("*")) {
                        if (selected.size() == options.size()) selected.clear(); else selected.addAll(all(options));
                    } else if (!selected.remove(id)) selected.add(id);
                    // The caption is rebuilt before changed runs, so the button already shows the
                    // new state when the caller reacts.
                    b.setMessage(label(allKey, options, selected));
                    changed.run();
                });
        }));
    }

    private static Component label(String allKey, List<EditorChoiceMenu.Option> options,
                                   Set<String> selected) {
        // With 3 of 4 rarities selected, none of the first three cases match, and the caption
        // becomes filter_count with the value 3.
        if (selected.size() == options.size()) return MobBattleRenderer.text(allKey);
        if (selected.isEmpty()) return MobBattleRenderer.text("filter_none");
        if (selected.size() == 1) {
            // The single selected id is matched back to its option for the label, so that id has
            // to be one of the given options.
            return Component.literal(options.stream().filter(o -> selected.contains(o.id()))
                .findFirst().orElseThrow().label());
        }
        return MobBattleRenderer.text("filter_count", selected.size());
    }

    private CardFilterControl() {}
}
