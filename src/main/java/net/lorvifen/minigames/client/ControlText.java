/*
 * Draws one line of control text clipped to its box. Short text can be centred, and text wider
 * than the box scrolls sideways while hovered. hoverStart() keeps the timestamp that draw() uses
 * for that scroll.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

final class ControlText {
  /**
   * Returns 0 when not hovered, keeps an earlier start while hovering continues, and otherwise
   * stamps the current time.
   */
  static long hoverStart(long previous, boolean hover) {
    return hover ? previous == 0 ? System.currentTimeMillis() : previous : 0L;
  }
  static void draw(GuiGraphicsExtractor g, Font f, Component text, int x, int y, int w, int h, int color, boolean centered, long hoverStart) {
    if (!PortGui.visible(g, x, y, w, h)) return;
    int length = f.width(text); int offset = 0;
    // Text wider than the control scrolls sideways after a short hover delay.
    if (length > w && hoverStart != 0) {
      // After 650 ms the text moves 1 px per 35 ms, then holds at the end for 1 s before
      // restarting. For example, 100 px of text in a 60 px box gives travel 40 and a 2400 ms
      // cycle; the offset reaches 40 at 1400 ms and holds there until the cycle wraps.
      long elapsed = Math.max(0, System.currentTimeMillis() - hoverStart - 650L); int travel = length - w; long cycle = travel * 35L + 1000L;
      offset = (int)Math.min(travel, (elapsed % cycle) / 35L);
    }
    GameRenderer.scissor(g, x, y, x + w, y + h);
    int i = centered && length <= w ? (w - length) / 2 : 0;
    // (h - 9) / 2 vertically centres a 9 px tall line in the box.
    g.text(f, text, x + i - offset, y + (h - 9) / 2, color, false);
    GameRenderer.endScissor(g);
  }
  private ControlText() {}
}
