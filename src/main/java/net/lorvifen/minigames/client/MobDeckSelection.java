/*
 * Builds the localized label for a faction's deck recipe from a key of the form
 * battle_recipe_<faction>_<recipe>. Drawing is left entirely to MobDeckBrowser.preview, which also
 * gets the pointer position.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class MobDeckSelection {
    static Component label(int faction, int deckRecipe) {
        return MobBattleRenderer.text("battle_recipe_" + faction + "_" + deckRecipe);
    }

    static void draw(
            GuiGraphicsExtractor graphics,
            GameDocument d,
            MobBattleView view,
            MobBattleRenderer.Layout field,
            int mx,
            int my
    ) {
        MobDeckBrowser.preview(graphics, d, view, field, mx, my);
    }

    private MobDeckSelection() {
    }
}
