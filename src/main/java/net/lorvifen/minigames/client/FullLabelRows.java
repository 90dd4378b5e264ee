/*
 * Wraps a list of labels to a width and stacks them as rows with a 2-pixel gap. Each row is at
 * least minimum tall and 12 taller than its text, and the class stores each row's lines, top and
 * height. clamp, at and reveal work in this row space: they keep a scroll value in range, find the
 * row under a content Y and scroll a row into view. The static helpers draw wrapped text for other
 * callers.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class FullLabelRows {
    final List<List<FormattedCharSequence>> lines = new ArrayList<>();
    final List<Integer> tops = new ArrayList<>();
    final List<Integer> heights = new ArrayList<>();
    final int total;

    FullLabelRows(Font font, List<String> labels, int width, int minimum) {
        int y = 0;
        for (String label : labels) {
            var wrapped = font.split(Component.literal(label == null ? "" : label), Math.max(1, width));
            // Example: 2 wrapped lines, lineHeight 9 and minimum 20 give height 30, and the next
            // row starts 32 lower.
            int h = Math.max(minimum, wrapped.size() * font.lineHeight + 12);
            lines.add(wrapped);
            tops.add(y);
            heights.add(h);
            y += h + 2;
        }
        // Drops the trailing gap; an empty label list gives total 0.
        total = Math.max(0, y - 2);
    }

    int clamp(int scroll, int viewport) {
        // Keeps scroll between 0 and total - viewport, or at 0 when the content fits.
        return Math.max(0, Math.min(Math.max(0, total - viewport), scroll));
    }

    int at(double y) {
        for (int i = 0; i < tops.size(); i++) {
            // Returns -1 for a Y in a gap or outside all rows.
            if (y >= tops.get(i) && y < tops.get(i) + heights.get(i)) return i;
        }
        return -1;
    }

    int reveal(int index, int scroll, int viewport) {
        if (index < 0 || index >= tops.size()) return clamp(scroll, viewport);
        int top = tops.get(index);
        int bottom = top + heights.get(index);
        // Scrolls up to a row above the view, scrolls down until its bottom meets the view's
        // bottom, or keeps the scroll if the row is already in view; e.g. top 100, height 30,
        // scroll 0 and viewport 80 give 50.
        return clamp(top < scroll ? top : bottom > scroll + viewport ? bottom - viewport : scroll, viewport);
    }

    static int textHeight(Font font, Component text, int width) {
        return Math.max(font.lineHeight, font.split(text, Math.max(1, width)).size() * font.lineHeight);
    }

    static void text(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int color, boolean centered) {
        for (var line : font.split(text, Math.max(1, width))) {
            g.text(font, line, x + (centered ? (width - font.width(line)) / 2 : 0), y, color, false);
            y += font.lineHeight;
        }
    }

    static void cell(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int width, int height,
                     int color, boolean centered) {
        // Centres the text vertically; text taller than the cell starts at the cell's top.
        text(g, font, text, x, y + Math.max(0, (height - textHeight(font, text, width)) / 2), width, color, centered);
    }

    void text(GuiGraphicsExtractor g, Font font, int index, int x, int y, int color) {
        for (var line : lines.get(index)) {
            g.text(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }
}
