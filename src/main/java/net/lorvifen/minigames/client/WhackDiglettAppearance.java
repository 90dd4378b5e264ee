/*
 * Chooses how whack-a-target holes are drawn: when the cobblemon mod is loaded and the client
 * setting is on, a fixed Pokemon model is tried first. Otherwise, or if that model cannot be
 * drawn, the caller's own entity is drawn through EntityModelPreview.
 */
package net.lorvifen.minigames.client;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.ArcadeConfig;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class WhackDiglettAppearance {
    static final String ENTITY = "cobblemon:pokemon";
    static final String TARGET_PROPERTIES = "diglett shiny=false";
    static final String TRAP_PROPERTIES = "voltorb shiny=false";
    /**
     * Alias of the target properties, which WorkstationDiglett uses to build its target model.
     */
    static final String PROPERTIES = TARGET_PROPERTIES;

    static boolean available() { return Minigames.loaded.test("cobblemon"); }

    static boolean enabled() { return available() && MinigamesClientConfig.whackDiglett(); }

    static void drawTarget(GuiGraphicsExtractor g, String entity, int x, int y, int w, int h, ArcadeConfig game, float seconds) {
        // Short-circuit order matters: drawModel is only attempted when enabled, and a false
        // result from it also falls back to the supplied entity.
        if (!enabled() || !EntityModelPreview.drawModel(g, ENTITY, TARGET_PROPERTIES, x, y, w, h, game, seconds))
            EntityModelPreview.draw(g, entity, x, y, w, h, game, seconds);
    }

    static void drawTrap(GuiGraphicsExtractor g, String entity, int x, int y, int w, int h, ArcadeConfig game, float seconds) {
        if (!enabled() || !EntityModelPreview.drawModel(g, ENTITY, TRAP_PROPERTIES, x, y, w, h, game, seconds))
            EntityModelPreview.draw(g, entity, x, y, w, h, game, seconds);
    }

    private WhackDiglettAppearance() {}
}
