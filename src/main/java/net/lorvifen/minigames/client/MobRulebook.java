/*
 * Shows a modal rulebook panel for Mob Battle, with one page per entry in CHAPTERS, each page a
 * grid of blocks that have a translated title, a body and an item icon. The owning screen must
 * call layout before anything else, because layout sets the panel origin and rebuilds the chapter
 * tabs and the previous, next and back buttons. After that the screen passes click, drag, release,
 * wheel and key events here and calls draw each frame. The page index and the scroll offset are
 * the shared state: change clamps the page and resets the scroll, and state() keeps button
 * activity in step with the page. Scrolling is bounded by maxScroll, which measures the same
 * wrapped-text layout that draw paints, and every focus change is passed to the owner through
 * focusOwner.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.sdl.SDLKeycode;
import org.lwjgl.sdl.SDLScancode;

/** Scrollable in-game explanation of Mob Battle. */
final class MobRulebook {
        /**
         * key is a translation stem; label adds _title or _body to it, and the icon is an item
         * path that gets the minecraft: prefix when drawn.
         */
        private record Block(String key, String icon) {
        }

        /**
         * The chapter key labels both its tab and the page heading.
         */
        private record Chapter(String key, String icon, List<Block> blocks) {
        }

        private static Block b(String key, String icon) {
                return new Block(key, icon);
        }

        /**
         * List order is the tab order and the page index; page 0 also gets the example boards
         * drawn above its blocks.
         */
        private static final List<Chapter> CHAPTERS = List.of(
                        new Chapter("start", "book",
                                        List.of(b("goal", "diamond"), b("arena", "iron_sword"),
                                                        b("flow", "paper"), b("budget", "chest"))),
                        new Chapter("deck", "chest",
                                        List.of(b("deck_size", "paper"), b("provisions", "emerald"),
                                                        b("copies", "gold_ingot"), b("opening", "book"),
                                                        b("redraw", "feather"), b("refill", "chest"))),
                        new Chapter("turn", "arrow",
                                        List.of(b("play", "paper"), b("target", "arrow"), b("end", "lever"),
                                                        b("pass", "oak_button"), b("discard", "bone"),
                                                        b("inspect", "book"))),
                        new Chapter("abilities", "totem_of_undying",
                                        List.of(b("deploy", "iron_sword"), b("engine", "redstone"),
                                                        b("order", "lever"), b("leader", "totem_of_undying"),
                                                        b("stratagem", "golden_apple"), b("special", "fire_charge"),
                                                        b("fields", "snowball"), b("synergies", "oak_sapling"),
                                                        b("muster", "bell"))),
                        new Chapter("states", "potion",
                                        List.of(b("defence", "shield"), b("poison", "spider_eye"),
                                                        b("bleed", "honey_bottle"), b("lock", "iron_bars"),
                                                        b("resurrect", "totem_of_undying"), b("tokens", "slime_ball"),
                                                        b("move", "ender_pearl"), b("purify", "milk_bucket"),
                                                        b("sacrifice", "bone"), b("counter", "amethyst_shard"))),
                        new Chapter("rounds", "diamond",
                                        List.of(b("round_score", "iron_sword"), b("carry", "chest"),
                                                        b("starter", "golden_apple"), b("tie", "diamond"),
                                                        b("example", "paper"), b("rewards", "emerald"))),
                        new Chapter("factions", "compass",
                                        List.of(b("avalin", "flowering_azalea"), b("volkar", "anvil"),
                                                        b("nevra", "echo_shard"), b("mistwake", "trident"),
                                                        b("roden", "emerald"), b("morga", "spider_eye"))));

        private final GameDocument document;
        private final Runnable close;
        /**
         * Receives each newly focused button so the owning screen can track focus too.
         */
        private final Consumer<Button> focusOwner;
        /**
         * Holds the tabs first, then previous, next and back; click hit-testing and Tab cycling
         * both follow this order.
         */
        private final List<Button> widgets = new ArrayList<>();
        private final List<Button> tabs = new ArrayList<>();
        private Button previous, next, done, focused;
        /**
         * x and y are the panel's top-left corner, page indexes CHAPTERS, and scroll is the
         * content offset in pixels, from 0 to maxScroll.
         */
        private int x, y, page, scroll;
        private boolean draggingBar;

        /**
         * Every rulebook string is looked up under the book_ prefix.
         */
        static Component label(String key, Object... args) {
                return MobBattleRenderer.text("book_" + key, args);
        }

        /**
         * The width of the "open" entry button: its text width plus 24 pixels of padding, but
         * never less than 72.
         */
        static int entryWidth() {
                return Math.max(72, Minecraft.getInstance().font.width(label("open")) + 24);
        }

        MobRulebook(GameDocument document, Runnable close, Consumer<Button> focusOwner) {
                this.document = document;
                this.close = close;
                this.focusOwner = focusOwner;
        }

        /**
         * The content area is 524 pixels wide and split into two 250-pixel columns with a 24-pixel
         * gap, and the viewport shows 316 pixels of it.
         */
        private static final int WIDTH = 720, HEIGHT = 440, CONTENT = 524, VIEWPORT = HEIGHT - 124;

        /**
         * Clearing both lists lets layout run again on resize without duplicate buttons, while
         * page and scroll carry over; focused is reset because the old buttons have been replaced.
         */
        void layout(int width, int height) {
                x = (width - WIDTH) / 2;
                y = (height - HEIGHT) / 2;
                widgets.clear();
                tabs.clear();
                draggingBar = false;
                for (int i = 0; i < CHAPTERS.size(); i++) {
                        int at = i;
                        var tab = new ChapterButton(x + 18, y + 54 + i * 42, 136, 36, at);
                        tabs.add(tab);
                        widgets.add(tab);
                }
                // next is placed 12 pixels after previous's measured width, and done can be
                // right-aligned only after its width is known, so it is moved once created.
                previous = action(x + 174, y + HEIGHT - 32, "previous", () -> change(page - 1));
                next = action(previous.getX() + previous.getWidth() + 12, y + HEIGHT - 32, "next",
                                () -> change(page + 1));
                done = action(0, y + HEIGHT - 32, "back", close);
                done.setX(x + WIDTH - 24 - done.getWidth());
                // state() has to run after the buttons exist, because it changes previous and
                // next.
                state();
                focused = null;
        }

        List<Button> widgets() {
                return List.copyOf(widgets);
        }

        /**
         * Depends on layout having created done.
         */
        void focusInitially() {
                focus(done);
        }

        /**
         * Sizes the button to its text plus 24 pixels, at least 72, and registers it in widgets so
         * it is drawn and can be clicked.
         */
        private Button action(int x, int y, String key, Runnable press) {
                int width = Math.max(72, Minecraft.getInstance().font.width(MobBattleRenderer.text(key)) + 24);
                var button = new DrmEditorUi.SkinButton(x, y, width,
                                MobBattleRenderer.text(key),
                                b -> press.run());
                widgets.add(button);
                return button;
        }

        /**
         * The tab of the current page is disabled, and previous and next are disabled at the first
         * and last page.
         */
        private void state() {
                for (int i = 0; i < tabs.size(); i++)
                        tabs.get(i).active = i != page;
                previous.active = page > 0;
                next.active = page < CHAPTERS.size() - 1;
        }

        /**
         * Out-of-range requests are clamped, and a request that lands on the current page returns
         * early, so pressing previous on page 0 keeps the scroll position; a real page change goes
         * back to the top.
         */
        private void change(int value) {
                int chosen = Math.max(0, Math.min(CHAPTERS.size() - 1, value));
                if (page == chosen)
                        return;
                page = chosen;
                scroll = 0;
                draggingBar = false;
                state();
        }

        /**
         * Clears the old button's focus flag before setting the new one; button must not be null.
         */
        private void focus(Button button) {
                if (focused != null)
                        focused.setFocused(false);
                focused = button;
                button.setFocused(true);
                focusOwner.accept(button);
        }

        /**
         * Returns true in every case, so the panel takes all clicks while open, and any button
         * other than the left one does nothing; the scrollbar hit strip is 8 pixels wide, wider
         * than the 2-pixel bar drawn, and it is tested before the buttons.
         */
        boolean click(double mx, double my, int button) {
                if (button != 0)
                        return true;
                if (maxScroll() > 0
                                && MobBattleRenderer.hit(mx, my, x + WIDTH - 14, y + 78, 8, VIEWPORT)) {
                        draggingBar = true;
                        bar(my);
                        return true;
                }
                for (Button widget : widgets) {
                        if (widget.active && widget.visible && widget.isMouseOver(mx, my)) {
                                focus(widget);
                                PortInputs.click(widget, mx, my, button);
                                return true;
                        }
                }
                return true;
        }

        boolean release() {
                draggingBar = false;
                return true;
        }

        /**
         * Scrolling by drag happens only if the press started on the scrollbar strip.
         */
        boolean drag(double my) {
                if (draggingBar)
                        bar(my);
                return true;
        }

        /**
         * Moves the thumb centre to the pointer along a track of VIEWPORT minus thumb pixels; for
         * example, with content 632 tall, max is 316 and the thumb is 158, so a pointer 158 pixels
         * below the track top gives (158 - 79) * 316 / 158 = 158.
         */
        private void bar(double my) {
                int max = maxScroll(), thumb = thumb();
                scroll = Math.max(0, Math.min(max,
                                (int) ((my - (y + 78) - thumb / 2.0) * max / Math.max(1, VIEWPORT - thumb))));
        }

        /**
         * Each event moves a fixed 28 pixels no matter how large the amount is, and a positive
         * amount scrolls toward the top.
         */
        boolean wheel(double amount) {
                scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(amount) * 28));
                return true;
        }

        /**
         * Escape closes the panel, the arrow and page keys turn pages or scroll, Tab moves focus,
         * and any other key goes to the focused button; every key is reported as handled.
         */
        boolean key(int key, int scan, int mods) {
                if (key == SDLScancode.SDL_SCANCODE_ESCAPE) {
                        close.run();
                        return true;
                }
                if (key == SDLScancode.SDL_SCANCODE_RIGHT || key == SDLScancode.SDL_SCANCODE_PAGEDOWN) {
                        change(page + 1);
                        return true;
                }
                if (key == SDLScancode.SDL_SCANCODE_LEFT || key == SDLScancode.SDL_SCANCODE_PAGEUP) {
                        change(page - 1);
                        return true;
                }
                if (key == SDLScancode.SDL_SCANCODE_DOWN || key == SDLScancode.SDL_SCANCODE_UP) {
                        // Down scrolls down and Up scrolls up, reusing the wheel step.
                        wheel(key == SDLScancode.SDL_SCANCODE_DOWN ? -1 : 1);
                        return true;
                }
                if (key == SDLScancode.SDL_SCANCODE_TAB) {
                        // Only active, visible buttons are cycled, so the disabled current tab and
                        // any disabled previous or next button are skipped.
                        var active = widgets.stream().filter(w -> w.active && w.visible).toList();
                        int at = active.indexOf(focused);
                        // With either Shift key held, focus cycles
                        // backward, otherwise forward. With nothing focused, indexOf gives -1, so
                        // a forward step lands on the first widget.
                        int direction = (mods & SDLKeycode.SDL_KMOD_SHIFT) == 0 ? 1 : -1;
                        // With nothing focused, Shift+Tab starts from 0 so that floorMod(-1, size)
                        // wraps to the last widget, for example 8 out of 9.
                        if (at < 0 && direction < 0)
                                at = 0;
                        focus(active.get(Math.floorMod(at + direction, active.size())));
                        return true;
                }
                if (focused != null)
                        focused.keyPressed(new KeyEvent(key, scan, mods));
                return true;
        }

        /**
         * The title wraps in the column minus 22 pixels for the icon, at 11 pixels per line, and
         * is at least 16 pixels tall so one line still clears the 14-pixel icon; draw uses the
         * same measure to place the body.
         */
        private int headingHeight(Block b) {
                return Math.max(16,
                                Minecraft.getInstance().font.split(label(b.key + "_title"),
                                                (CONTENT - 24) / 2 - 22).size()
                                                * 11);
        }

        /**
         * The heading, an 8-pixel gap, and the body wrapped at the full column width, at 11 pixels
         * per line.
         */
        private int blockHeight(Block b) {
                return headingHeight(b) + 8
                                + Minecraft.getInstance().font.split(label(b.key + "_body"), (CONTENT - 24) / 2)
                                                .size() * 11;
        }

        /**
         * Mirrors draw: blocks sit two per row, each row is as tall as its taller block plus an
         * 18-pixel gap, and page 0 adds 112 pixels for the example boards; rows of 60 and 80 on
         * page 0 give 112 + 78 + 98 = 288, under 316, so there is no scrolling.
         */
        private int contentHeight() {
                List<Block> blocks = CHAPTERS.get(page).blocks;
                int height = page == 0 ? 112 : 0;
                for (int i = 0; i < blocks.size(); i += 2) {
                        int row = blockHeight(blocks.get(i));
                        if (i + 1 < blocks.size())
                                row = Math.max(row, blockHeight(blocks.get(i + 1)));
                        height += row + 18;
                }
                return height;
        }

        private int maxScroll() {
                return Math.max(0, contentHeight() - VIEWPORT);
        }

        /**
         * The thumb length is the visible share of the content, at least 24 pixels; dividing by at
         * least VIEWPORT keeps it no longer than the track.
         */
        private int thumb() {
                return Math.max(24, VIEWPORT * VIEWPORT / Math.max(VIEWPORT, contentHeight()));
        }

        /**
         * Returns the y below the last line drawn.
         */
        private static int paragraph(GuiGraphicsExtractor g, Component value, int x, int y, int width, int color) {
                var font = Minecraft.getInstance().font;
                for (FormattedCharSequence line : font.split(value, width)) {
                        g.text(font, line, x, y, color, false);
                        y += 11;
                }
                return y;
        }

        /**
         * The live flag adds a note at the bottom left under the tabs.
         */
        void draw(GuiGraphicsExtractor g, int mx, int my, float delta, boolean live) {
                var font = Minecraft.getInstance().font;
                GameFlyoutUi.drawPanel(g, x, y, WIDTH, HEIGHT);
                GameRenderer.item(g, "minecraft:book", x + 20, y + 15, 16);
                g.text(font, label("title"), x + 44, y + 19, 0xFFE5EAF1, false);
                var count = label("page", page + 1, CHAPTERS.size());
                g.text(font, count, x + WIDTH - 22 - font.width(count), y + 19, 0xFF8796A5, false);
                g.fill(x + 18, y + 42, x + WIDTH - 18, y + 43, 0xFF445264);
                g.fill(x + 160, y + 54, x + 161, y + HEIGHT - 46, 0xFF384551);
                g.text(font, label(CHAPTERS.get(page).key), x + 174, y + 55, 0xFFE1D2A5, false);
                // Clamped again here because the content height can change between frames while
                // scroll was set against an earlier height.
                scroll = Math.min(scroll, maxScroll());
                // Content is clipped to the viewport, and the finally block ends the clip even if
                // drawing fails.
                g.nextStratum();
                GameRenderer.scissor(g, x + 174, y + 78, x + WIDTH - 22, y + 78 + VIEWPORT);
                try {
                        // Content starts shifted up by the scroll offset, and the clip hides
                        // anything outside the viewport.
                        int ty = y + 78 - scroll;
                        if (page == 0) {
                                example(g, x + 174, ty);
                                ty += 112;
                        }
                        List<Block> blocks = CHAPTERS.get(page).blocks;
                        int col = (CONTENT - 24) / 2;
                        for (int i = 0; i < blocks.size(); i += 2) {
                                int row = 0;
                                for (int j = i; j < Math.min(i + 2, blocks.size()); j++) {
                                        Block block = blocks.get(j);
                                        // The second block of a row starts one column plus the
                                        // 24-pixel gap to the right.
                                        int bx = x + 174 + (j - i) * (col + 24);
                                        GameRenderer.item(g, "minecraft:" + block.icon, bx, ty - 2, 14);
                                        paragraph(g, label(block.key + "_title"), bx + 22, ty, col - 22, 0xFFE1D2A5);
                                        paragraph(g, label(block.key + "_body"), bx, ty + headingHeight(block) + 8, col,
                                                        0xFFBEC9D6);
                                        row = Math.max(row, blockHeight(block));
                                }
                                ty += row + 18;
                        }
                } finally {
                        g.nextStratum();
                        GameRenderer.endScissor(g);
                }
                if (maxScroll() > 0) {
                        // The thumb moves in proportion to scroll, from the top of the track at 0
                        // to VIEWPORT minus thumb below it at maxScroll.
                        int barY = y + 78 + (VIEWPORT - thumb()) * scroll / maxScroll();
                        g.fill(x + WIDTH - 12, y + 78, x + WIDTH - 10, y + 78 + VIEWPORT, 0xFF263443);
                        g.fill(x + WIDTH - 12, barY, x + WIDTH - 10, barY + thumb(), 0xFF8796A5);
                }
                g.fill(x + 18, y + HEIGHT - 40, x + WIDTH - 18, y + HEIGHT - 39, 0xFF445264);
                if (live)
                        paragraph(g, label("live"), x + 18, y + HEIGHT - 35, 140, 0xFF8796A5);
                // Buttons are drawn after the clip has ended, so they are never cut off by the
                // viewport.
                for (Button widget : widgets)
                        widget.extractRenderState(g, mx, my, delta);
                g.nextStratum();
        }

        /**
         * Draws two sample boards side by side, labelled for the player and the NPC, each with two
         * cards and a score number; every argument is a fixed literal.
         */
        private void example(GuiGraphicsExtractor g, int left, int top) {
                var font = Minecraft.getInstance().font;
                int half = (CONTENT - 24) / 2;
                for (int side = 0; side < 2; side++) {
                        int sx = left + side * (half + 24);
                        GameAssetArt.tile(g, document, side == 0 ? "front_row" : "back_row", sx, top, half, 92, 48);
                        g.fill(sx, top, sx + half, top + 92, 0xC8172028);
                        g.text(font, MobBattleRenderer.text(side == 0 ? "battle_player" : "battle_npc"), sx + 10,
                                        top + 8, 0xFFBEC9D6,
                                        false);
                        MobBattleRenderer.card(g, document, side == 0 ? 1 : 8, side == 0 ? 8 : 5, false, sx + 10,
                                        top + 29, 32, 46);
                        MobBattleRenderer.card(g, document, side == 0 ? 0 : 9, 6, false, sx + 48, top + 29, 32, 46);
                        GameText.centered(g, font, Component.literal(side == 0 ? "14" : "11"),
                                        sx + half - 40, top + 40, side == 0 ? 0xFF9DCAC3 : 0xFFD39C7D);
                }
        }

        /**
         * A tab for one chapter: pressing it calls change, and it is highlighted while its chapter
         * is the current page.
         */
        private final class ChapterButton extends PortButton {
                private final int chapter;

                ChapterButton(int x, int y, int w, int h, int chapter) {
                        super(x, y, w, h, label(CHAPTERS.get(chapter).key), b -> MobRulebook.this.change(chapter),
                                        DEFAULT_NARRATION);
                        this.chapter = chapter;
                }

                @Override
                protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
                        GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, page == chapter,
                                        isHoveredOrFocused());
                        GameRenderer.item(g, "minecraft:" + CHAPTERS.get(chapter).icon, getX() + 7, getY() + 11, 14);
                        var font = Minecraft.getInstance().font;
                        var lines = font.split(getMessage(), width - 36);
                        // Centres the wrapped label vertically; two lines in a 36-pixel tab start
                        // 7 pixels down, because 36 - 22 = 14 and half of that is 7.
                        int ty = getY() + (height - lines.size() * 11) / 2;
                        for (FormattedCharSequence line : lines) {
                                g.text(font, line, getX() + 30 + (width - 36 - font.width(line)) / 2, ty,
                                                page == chapter ? 0xFFE1D2A5 : 0xFFBEC9D6, false);
                                ty += 11;
                        }
                }
        }

        /**
         * The current page index, from 0 to CHAPTERS.size() - 1.
         */
        int page() {
                return page;
        }
}
