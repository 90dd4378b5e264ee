package net.lorvifen.minigames.client;

import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

/** Card art for special (non-unit) cards: the card's item on a faction-tinted field. */
final class MobSpecialCardArt {
    static void draw(GuiGraphicsExtractor g, MobCards.Card c, int x, int y, int w, int h, boolean animated) {
        // The faction colour at a quarter strength fades into the dark card body.
        int tint = MobBattleRenderer.color(c.faction());
        int top = 0x40000000 | tint & 0xFFFFFF;
        g.fillGradient(x + 2, y, x + w - 2, y + h, top, 0x00101418);
        // The item takes 60% of the shorter side; animated art bobs it by up to 2 px every 2 s.
        int size = Math.max(8, Math.min(w, h) * 3 / 5);
        int bob = animated ? (int) Math.round(Math.sin(Util.getMillis() / 2000.0 * Math.PI * 2) * 2) : 0;
        GameRenderer.item(g, c.item(), x + (w - size) / 2, y + (h - size) / 2 + bob, size);
    }

    private MobSpecialCardArt() {}
}
