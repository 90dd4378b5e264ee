/*
 * Draws match-win markers as gem icons using the diamond item texture, dimming the ones not yet
 * earned so won and missing wins read apart at a glance.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class MobMatchIcons {
    static final String GEM = "minecraft:diamond";
    static final String VICTORY = "minecraft:nether_star";
    private static final Identifier TEXTURE = Identifier.parse("minecraft:textures/item/diamond.png");
    static void wins(GuiGraphicsExtractor g, int wins, int x, int y, int size, int gap) {
        // Always draws exactly two slots, left to right, each size+gap apart; slot i is lit when i
        // < wins, so wins=1 lights only the left gem and wins of 2 or more lights both.
        for (int i = 0; i < 2; i++) gem(g, i < wins, x + i * (size + gap), y, size);
    }
    static void gem(GuiGraphicsExtractor g, boolean earned, int x, int y, int size) {
        g.nextStratum();
        PortGui.setTint(earned ? 1 : .2F, earned ? 1 : .23F, earned ? 1 : .28F, 1);
        // The finally resets the tint to white so a failed blit cannot leave later drawing dimmed.
        try {
            PortGui.blit(g, TEXTURE, x, y, size, size, 0, 0, 16, 16, 16, 16);
            g.nextStratum();
        } finally { PortGui.setTint(1, 1, 1, 1); }
    }
    private MobMatchIcons() {}
}
