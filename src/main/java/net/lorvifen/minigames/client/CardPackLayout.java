/*
 * Lays out cards in up to five columns with a caption box under each. measure picks the column and
 * row counts, then shrinks the card width by 2 until the summed row heights fit available or the
 * width reaches 72. It then centers the grid and emits one Cell per caption, holding a card box
 * and a text box. Each row is as tall as its tallest caption needs, so all text boxes in a row
 * share one height.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** Grid layout for pack review cards; shrinks the cards until all rows fit the available height. */
final class CardPackLayout {
    record Caption(
        Component rarity,
        Component name,
        Component description,
        int count
    ) {
        int height(Font font, int width) {
            int lines = font.split(rarity, width).size()
                + font.split(name, width).size()
                + font.split(description, width).size()
                + (count > 1 ? 1 : 0);
            // Each wrapped line takes lineHeight plus 2, with 8 px of padding added; the count
            // line appears only when count exceeds 1.
            return lines * (font.lineHeight + 2) + 8;
        }
    }

    record Cell(MobBattleControls.Box card, MobBattleControls.Box text) { }

    final List<Cell> cells;
    final int height;

    private CardPackLayout(List<Cell> cells, int height) {
        this.cells = cells;
        this.height = height;
    }

    static CardPackLayout measure(Font font, int width, int available,
                                  boolean chaos, List<Caption> captions) {
        // captions must be non-empty, since columns is used as a divisor.
        int columns = Math.min(5, captions.size());
        int rows = (captions.size() + columns - 1) / columns;
        int gap = chaos ? 42 : 26;
        // Example: width 800 without chaos gives (800 - 96 - 104) / 5 = 120, which is below 132,
        // so cards start 120 wide.
        int cardWidth = Math.min(chaos ? 154 : 132, (width - 96 - (columns - 1) * gap) / columns);
        int total;
        int[] rowHeights;
        while (true) {
            rowHeights = new int[rows];
            int captionWidth = cardWidth + gap - 10;
            for (int i = 0; i < captions.size(); i++) {
                // Row height is the card height (1.5 times its width) plus a 12 px gap, the
                // caption height and 16 px of padding.
                rowHeights[i / columns] = Math.max(rowHeights[i / columns],
                    cardWidth + cardWidth / 2 + 12 + captions.get(i).height(font, captionWidth) + 16);
            }
            total = Arrays.stream(rowHeights).sum();
            // At 72 px the loop stops even if the rows still exceed available; y then clamps to 0,
            // so the grid starts at the top.
            if (total <= available || cardWidth <= 72) break;
            cardWidth -= 2;
        }
        int rowWidth = columns * cardWidth + (columns - 1) * gap;
        int x = (width - rowWidth) / 2;
        int y = Math.max(0, (available - total) / 2);
        var cells = new ArrayList<Cell>();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns && cells.size() < captions.size(); column++) {
                int left = x + column * (cardWidth + gap);
                int captionWidth = cardWidth + gap - 10;
                cells.add(new Cell(
                    new MobBattleControls.Box(left, y, cardWidth, cardWidth + cardWidth / 2),
                    new MobBattleControls.Box(left - (gap - 10) / 2,
                        y + cardWidth + cardWidth / 2 + 12, captionWidth,
                        rowHeights[row] - (cardWidth + cardWidth / 2) - 28)));
            }
            y += rowHeights[row];
        }
        return new CardPackLayout(cells, total);
    }
}
