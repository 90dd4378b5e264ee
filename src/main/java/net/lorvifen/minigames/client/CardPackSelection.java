package net.lorvifen.minigames.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The frame around a hovered or chosen card of an opened pack. */
final class CardPackSelection {
    /** Drawn 2 px outside the card; the chosen card gets a doubled gold frame, a hovered one a thin grey one. */
    static void draw(GuiGraphicsExtractor g, MobBattleControls.Box b, boolean selected) {
        g.outline(b.x() - 2, b.y() - 2, b.w() + 4, b.h() + 4, selected ? 0xFFE7C987 : 0xFFA5ABB2);
        if (selected) g.outline(b.x() - 3, b.y() - 3, b.w() + 6, b.h() + 6, 0xFFE7C987);
    }

    private CardPackSelection() {}
}
