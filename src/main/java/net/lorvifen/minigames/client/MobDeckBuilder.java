/*
 * Draws the deck-building screen: a left panel with the deck title, unit and provision totals, the
 * leader ability help and, for collection decks, how many copies the player lacks, plus a right
 * panel holding a scrollable grid of the roster's cards. Grid turns a layout and a scroll offset
 * into slot positions, a slot capacity and hit tests, and sizes the name band to the tallest
 * wrapped card name so every slot has the same height. extractRenderState rebuilds a Grid from the
 * roster on each call, clips card drawing to the viewport minus a 32-pixel strip on the right, and
 * then draws a MobScrollArea over the viewport. stepper builds buttons that are clipped and
 * hit-tested against that same region.
 */
package net.lorvifen.minigames.client;

import java.util.Collections;
import java.util.List;

import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.MobCardCatalog;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobLeaders;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class MobDeckBuilder {
    /**
     * Immutable slot geometry for one frame; slot indices passed to its methods count from
     * first(), not from the start of the deck.
     */
    static final class Grid {
        static final int COLUMNS = 7;

        final MobBattleRenderer.Layout field;
        final int nameHeight;
        final int slotHeight;
        final int capacity;
        final int scroll;

        Grid(MobBattleRenderer.Layout field) {
            this(field, 20, 0);
        }

        private Grid(MobBattleRenderer.Layout field, int nameHeight, int scroll) {
            this.field = field;
            this.nameHeight = nameHeight;
            this.scroll = scroll;
            // A slot stacks the card art and a 6-pixel gap (102), the name band, a 6-pixel gap,
            // the 20-pixel stepper row and a 12-pixel bottom margin, so a 20-pixel name band gives
            // 162.
            slotHeight = 102 + nameHeight + 6 + 20 + 12;
            // a partly scrolled-off first row still takes up a row of slots
            int firstRow = scroll % slotHeight;
            // Counts every row that can overlap the viewport. With a 380-pixel viewport and
            // 162-pixel slots, scroll 0 gives (380+161)/162 = 3 rows (21 slots), while scroll 150
            // gives (380+150+161)/162 = 4 rows (28 slots).
            capacity = COLUMNS * ((viewport().h() + firstRow + slotHeight - 1) / slotHeight);
        }

        static Grid of(MobBattleRenderer.Layout field, GameDocument d, List<MobCards.Card> deck) {
            return of(field, d, deck, 0);
        }

        /**
         * Wraps each name to the cell width less 8 at 10 pixels per line and keeps the largest
         * height, never below 20. A plain Grid is built first only to get cellW, which depends on
         * the layout alone. An empty deck falls back to 10 and therefore to 20.
         */
        static Grid of(MobBattleRenderer.Layout field, GameDocument d, List<MobCards.Card> deck, int scroll) {
            Font font = Minecraft.getInstance().font;
            int width = new Grid(field).cellW() - 8;
            int name = deck.stream()
                    .mapToInt(card -> font.split(MobBattleRenderer.name(d, card.id()), width).size() * 10)
                    .max()
                    .orElse(10);
            return new Grid(field, Math.max(20, name), scroll);
        }

        MobBattleControls.Box viewport() {
            // Starts 8 pixels inside the right panel, which begins 230 pixels from the field's
            // left edge.
            return new MobBattleControls.Box(field.x() + 238, field.y() + 8, field.w() - 250, field.h() - 20);
        }

        int first() {
            // Rounds the scroll down to whole rows: scroll 170 with 162-pixel slots is row 1, so
            // the grid starts at deck index 7.
            return scroll / slotHeight * COLUMNS;
        }

        int contentHeight(int cards) {
            // Rows are rounded up: 8 cards take 2 rows, or 324 pixels at 162 per slot, and 0 cards
            // take 0.
            return (cards + COLUMNS - 1) / COLUMNS * slotHeight;
        }

        int cellW() {
            // The 32-pixel strip on the right is excluded before dividing among the 7 columns, and
            // any remainder is left unused.
            return (viewport().w() - 32) / COLUMNS;
        }

        int x(int i) {
            return viewport().x() + (i % COLUMNS) * cellW();
        }

        int center(int i) {
            return x(i) + cellW() / 2;
        }

        int y(int i) {
            // Subtracting the scroll left over within a row pushes the first row partly above the
            // viewport: scroll 170 puts slot 0 at 8 pixels above the viewport top.
            return viewport().y() + (i / COLUMNS) * slotHeight - scroll % slotHeight;
        }

        /**
         * Centres the 68-pixel-wide card art in its cell.
         */
        int cardX(int i) {
            return center(i) - 34;
        }

        int controlY(int i) {
            return y(i) + 96 + 6 + nameHeight + 6;
        }

        /**
         * The 20-pixel steppers sit from 35 to 15 pixels left of the centre and from 15 to 35
         * pixels right of it, leaving the copy count between them.
         */
        int removeX(int i) {
            return center(i) - 35;
        }

        int addX(int i) {
            return center(i) + 15;
        }

        /**
         * Returns -1 for points outside the clipped viewport, so slots scrolled out of view cannot
         * be hit. Only the 68x96 card art counts, and visibleCards keeps empty slots past the end
         * of the deck from matching.
         */
        int hit(double mx, double my, int visibleCards) {
            MobBattleControls.Box box = viewport();
            if (!MobBattleRenderer.hit(mx, my, box.x(), box.y(), box.w() - 32, box.h())) return -1;
            for (int i = 0; i < Math.min(visibleCards, capacity); i++) {
                if (MobBattleRenderer.hit(mx, my, cardX(i), y(i), 68, 96)) {
                    return i;
                }
            }
            return -1;
        }

        int hit(double mx, double my) {
            return hit(mx, my, capacity);
        }
    }

    /**
     * Fixed 196x20 box in the left panel, between the budget line at 53 and the leader help text
     * at 132.
     */
    static MobBattleControls.Box leaderBox(MobBattleRenderer.Layout field, MobBattleView view) {
        return new MobBattleControls.Box(field.x() + 10, field.y() + 102, 196, 20);
    }

    /**
     * The clipping and hit area is the clip box minus its 32-pixel right strip, the same region
     * the card grid uses. A stepper scrolled partly out of view therefore draws and reacts only on
     * its visible part.
     */
    static DrmEditorUi.SkinButton stepper(
            int x,
            int y,
            Component label,
            MobBattleControls.Box clip,
            Runnable action
    ) {
        return new DrmEditorUi.SkinButton(x, y, 20, label, b -> action.run()) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                GameRenderer.scissor(graphics, clip.x(), clip.y(), clip.x() + clip.w() - 32, clip.y() + clip.h());
                try {
                    super.extractContents(graphics, mouseX, mouseY, partialTick);
                } finally {
                    // Ending the scissor in finally keeps it paired with the scissor call even if
                    // drawing throws.
                    GameRenderer.endScissor(graphics);
                }
            }

            @Override
            public boolean isMouseOver(double mouseX, double mouseY) {
                return MobBattleRenderer.hit(mouseX, mouseY, clip.x(), clip.y(), clip.w() - 32, clip.h())
                        && super.isMouseOver(mouseX, mouseY);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Checking the clipped hover first drops clicks that fall on a hidden part of the
                // button.
                return isMouseOver(mouseX, mouseY) && super.mouseClicked(mouseX, mouseY, button);
            }
        };
    }

    static void extractRenderState(
            GuiGraphicsExtractor graphics,
            GameDocument d,
            MobBattleView view,
            MobBattleRenderer.Layout field
    ) {
        extractRenderState(graphics, d, view, field, 0);
    }

    static void extractRenderState(
            GuiGraphicsExtractor graphics,
            GameDocument d,
            MobBattleView view,
            MobBattleRenderer.Layout field,
            int scroll
    ) {
        Font font = Minecraft.getInstance().font;
        List<MobCards.Card> deck = MobDeckAvailability.roster(view);
        Grid grid = Grid.of(field, d, deck, scroll);
        MobCardCatalog catalog = view.catalog();
        MobUiSurfaces.region(graphics, field.x(), field.y(), 222, field.h());
        MobUiSurfaces.region(graphics, field.x() + 230, field.y(), field.w() - 230, field.h());

        int x = field.x() + 10;
        int y = field.y() + 10;
        // A selected optional deck (index 0 or above) replaces the faction name as the title, and
        // the title is wrapped to the panel's 196-pixel text width.
        Component title = view.optionalDeck >= 0
                ? MobDeckAvailability.title(view.optionalDecks.get(view.optionalDeck))
                : MobBattleRenderer.faction(view.faction);
        for (FormattedCharSequence line : font.split(title, 196)) {
            graphics.text(font, line, x, y, MobBattleRenderer.color(view.faction), false);
            y += 10;
        }
        graphics.text(
                font,
                MobBattleRenderer.text("battle_deck_summary", view.deckList.size(), catalog.units(view.deckList)),
                x,
                field.y() + 38,
                0xFFBEC9D6,
                false
        );
        // The budget line turns to the warning colour whenever catalog.validDeck rejects the list,
        // not only when provisions exceed the cap.
        int cap = MobCards.provisionCap(view.faction, view.leaderChoice);
        graphics.text(
                font,
                MobBattleRenderer.text("battle_deck_budget", catalog.provisions(view.deckList), cap),
                x,
                field.y() + 53,
                catalog.validDeck(view.faction, view.leaderChoice, view.deckList) ? 0xFF9DCAC3 : 0xFFFFBB99,
                false
        );
        MobLeaders.Ability leader = MobLeaders.ability(view, false);
        y = field.y() + 132;
        for (FormattedCharSequence line : font.split(MobBattleRenderer.text("leader_" + leader.id() + "_help"), 196)) {
            graphics.text(font, line, x, y, 0xFFBEC9D6, false);
            y += 10;
        }
        if (view.collectionDeck) {
            y += 12;
            for (FormattedCharSequence line : font.split(MobBattleRenderer.text("table_owned_help"), 196)) {
                graphics.text(font, line, x, y, 0xFF9DCAC3, false);
                y += 10;
            }
            // Counts only the copies beyond those owned, per distinct id: 3 copies in the deck
            // with 1 owned adds 2, and an id missing from ownedCopies counts as 0 owned.
            int missing = view.deckList.stream()
                    .distinct()
                    .mapToInt(id -> Math.max(
                            0,
                            Collections.frequency(view.deckList, id) - view.ownedCopies.getOrDefault(id, 0)))
                    .sum();
            if (missing > 0) {
                graphics.text(font, MobBattleRenderer.text("table_missing_copies", missing), x, y + 10, 0xFFFFBB99, false);
            }
        }
        MobBattleControls.Box deckClip = grid.viewport();
        GameRenderer.scissor(
                graphics,
                deckClip.x(),
                deckClip.y(),
                deckClip.x() + deckClip.w() - 32,
                deckClip.y() + deckClip.h()
        );
        try {
            // Stops at whichever comes first, the grid's capacity or the end of the roster.
            for (int i = 0; i < grid.capacity && grid.first() + i < deck.size(); i++) {
                MobCards.Card card = deck.get(grid.first() + i);
                int center = grid.center(i);
                int cardY = grid.y(i);
                MobCardCells.draw(
                        graphics,
                        grid.x(i),
                        cardY,
                        grid.cellW(),
                        grid.slotHeight,
                        Collections.frequency(view.deckList, card.id()) > 0
                );
                MobBattleRenderer.card(
                        graphics,
                        d,
                        card.id(),
                        card.power(),
                        false,
                        grid.cardX(i),
                        cardY,
                        68,
                        96
                );
                int lineY = cardY + 102;
                // Uses the same wrap width as Grid.of, so the lines fit inside the name band
                // measured there.
                for (FormattedCharSequence line : font.split(MobBattleRenderer.name(d, card.id()), grid.cellW() - 8)) {
                    graphics.text(font, line, center - font.width(line) / 2, lineY, 0xFFBEC9D6, false);
                    lineY += 10;
                }
                // The provision cost sits in the card's lower-right corner and uses a separate
                // colour for gold cards.
                graphics.text(
                        font,
                        Component.literal(Integer.toString(card.provision())),
                        grid.cardX(i) + 54,
                        cardY + 85,
                        card.gold() ? 0xFFF0D49A : 0xFFE1E6EB,
                        false
                );
                GameText.centered(
                        graphics,
                        font,
                        Component.literal(Integer.toString(Collections.frequency(view.deckList, card.id()))),
                        center,
                        grid.controlY(i) + 5,
                        0xFFE5EAF1
                );
            }
        } finally {
            GameRenderer.endScissor(graphics);
        }
        // The scroll area is drawn after the scissor ends, sized from the full roster height and
        // set to the same scroll used for the grid.
        MobScrollArea scrollArea = new MobScrollArea();
        scrollArea.layout(deckClip, grid.contentHeight(deck.size()));
        scrollArea.scrollTo(scroll);
        scrollArea.draw(graphics);
    }

    private MobDeckBuilder() {
    }
}
