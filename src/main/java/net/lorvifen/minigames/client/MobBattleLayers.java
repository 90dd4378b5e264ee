package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Static depth helper only; the private constructor blocks instances.
 */
final class MobBattleLayers {
    static void finishDepth(GuiGraphicsExtractor graphics) {
        // Start a new stratum so elements added afterwards draw above the earlier ones.
        graphics.nextStratum();
    }

    private MobBattleLayers() {}
}
