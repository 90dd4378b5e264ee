// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a tab of the shared mods config screen.
package net.lorvifen.gameeditor.api.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface LorvifenConfigTab {
    default boolean hasApplyButton() { return false; }
    void init(LorvifenConfigTabContext context);
    default void extractRenderState(LorvifenConfigTabContext context, GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {}
    default void apply(LorvifenConfigTabContext context) {}
    default void discard() {}
}
