/*
 * Holds a stored deck for one player, defaulting to faction 0, leader 0 and a mutable copy of
 * recipe deck (0, 0).
 */
package net.lorvifen.minigames.model;

import java.util.ArrayList;
import java.util.List;

/** A player's fixed deck: name, faction, leader choice and card list. */
public final class MobFixedPlayerDeck {
    public String name = "";
    public int faction = 0;
    public int leader = 0;
    public List<Integer> cards = new ArrayList<>(
            MobDeckRecipes.deck(0, 0));

    public void validate(MobCardCatalog catalog) {
        // Any failure throws the same message key: a null name or one over 80 characters, control
        // characters, an unplayable faction, a leader outside the faction's choices, or a deck the
        // catalog rejects.
        if (name == null || name.length() > 80
                || name.chars().anyMatch(Character::isISOControl)
                || !MobFactions.playable(faction)
                || leader < 0 || leader >= MobLeaders.choices(faction).size()
                || cards == null || !catalog.validDeck(faction, leader, cards)) {
            throw new IllegalArgumentException(
                    "mobBattle.fixedPlayerDeck");
        }
    }
}
