/*
 * Places and draws the mob battle's clickable controls. Static helpers compute each control's Box,
 * either from the renderer's Layout or from fixed top-bar coordinates. Two button classes wrap
 * those boxes for input, and private draw routines render item icons, captions and the circular
 * pass control. HoldPassButton turns a press into a timed hold that a later tick call must
 * complete. preview draws the same controls as plain images, greyed out by flags read from the
 * battle view.
 */
package net.lorvifen.minigames.client;

import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.engine.MobBattleView;
import net.lorvifen.minigames.model.MobLeaders;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;
import org.lwjgl.sdl.SDLScancode;

final class MobBattleControls {
    /**
     * Screen rectangle in pixels; cx and cy use integer division, so a box 15 wide at x 10 has its
     * centre at 17.
     */
    record Box(int x, int y, int w, int h) {
        int cx() {
            return x + w / 2;
        }

        int cy() {
            return y + h / 2;
        }
    }

    static Box leader(MobBattleRenderer.Layout l) {
        return MobBattleHud.layout(l).ability(false, 0);
    }

    static Box enemyLeader(MobBattleRenderer.Layout l) {
        return MobBattleHud.layout(l).ability(true, 0);
    }

    static Box stratagem(MobBattleRenderer.Layout l) {
        return MobBattleHud.layout(l).ability(false, 1);
    }

    static Box pass(MobBattleRenderer.Layout l) {
        return MobBattleHud.layout(l).pass();
    }

    /**
     * End turn and discard stack in the command column, 36 and 64 pixels below the hand's top,
     * which leaves an 8-pixel gap between the two 20-pixel rows.
     */
    static Box endTurn(MobBattleRenderer.Layout l) {
        return new Box(l.commandX(), l.handY() + 36, 104, 20);
    }

    static Box discard(MobBattleRenderer.Layout l) {
        return new Box(l.commandX(), l.handY() + 64, 104, 20);
    }

    /**
     * Fits the translated label plus 18 pixels of padding, so a label measuring 60 pixels gives a
     * 78-pixel button.
     */
    static int actionWidth(String key) {
        return Minecraft.getInstance().font.width(MobBattleRenderer.text(key)) + 18;
    }

    /**
     * The deck-building top bar runs left to right from x 68: back, then reset, then begin, each 8
     * pixels past the previous control's right edge.
     */
    static Box armyBack() {
        return new Box(68, 16, actionWidth("battle_army_back"), 20);
    }

    static Box resetDeck() {
        var back = armyBack();
        return new Box(back.x() + back.w() + 8, 16, actionWidth("battle_deck_reset"), 20);
    }

    /**
     * Outside deck building, proceed reuses the end turn box, so one slot serves both phases.
     */
    static Box proceed(MobBattleRenderer.Layout l, String phase) {
        if (!phase.equals("deck_build")) {
            return endTurn(l);
        }
        var reset = resetDeck();
        return new Box(reset.x() + reset.w() + 8, 16, actionWidth("battle_begin"), 20);
    }

    /**
     * Pass button that fires only after being held: a press stores a start time, tick runs the
     * action once 900 ms have passed, and releasing the left button or a confirm key first cancels
     * the hold. The clock is a constructor argument that defaults to the game's millisecond timer.
     */
    static final class HoldPassButton extends PortButton {
        static final long HOLD_MILLIS = 900L;
        private final Runnable action;
        private final LongSupplier clock;
        /**
         * started is -1 while idle; committed stays true after the action runs and blocks new
         * holds until reset clears it.
         */
        private long started = -1L;
        private boolean committed;

        HoldPassButton(Box box, Runnable action) {
            this(box, action, () -> Util.getMillis());
        }

        HoldPassButton(Box box, Runnable action, LongSupplier clock) {
            super(box.x(), box.y(), box.w(), box.h(), MobBattleRenderer.text("battle_pass"),
                    button -> {}, DEFAULT_NARRATION);
            this.action = action;
            this.clock = clock;
        }

        @Override
        public void onPress() {
            // Ignores repeat presses during a hold and any press after the action has already
            // fired.
            if (active && visible && started < 0L && !committed) {
                started = clock.getAsLong();
            }
        }

        @Override
        public boolean isMouseOver(double x, double y) {
            // The hit area is the circle inscribed in the box: in a 60 by 40 box, only points
            // within 20 pixels of the centre count.
            return visible && Math.hypot(x - (getX() + width / 2.0), y - (getY() + height / 2.0))
                    <= Math.min(width, height) / 2.0;
        }

        @Override
        public boolean mouseClicked(double x, double y, int button) {
            return isMouseOver(x, y) && super.mouseClicked(x, y, button);
        }

        void tick() {
            // Hiding or disabling the button drops both the hold and the committed flag, which
            // re-arms it for the next time it shows.
            if (!active || !visible) {
                reset();
                return;
            }
            // With a start at 1000 ms, the action runs on the first tick at or after 1900 ms;
            // committed then stops any further firing.
            if (started >= 0L && !committed && clock.getAsLong() - started >= HOLD_MILLIS) {
                committed = true;
                started = -1L;
                action.run();
            }
        }

        boolean holding() {
            return started >= 0L && !committed;
        }

        /**
         * Returns true when a hold in progress was cancelled by a click that was not a left click
         * on the circle. With no hold, or with a left click on the circle, nothing changes and it
         * returns false.
         */
        boolean cancelOutside(double x, double y, int button) {
            if (!holding()) {
                return false;
            }
            if (button == 0 && isMouseOver(x, y)) {
                return false;
            }
            cancel();
            return true;
        }

        /**
         * Unlike reset, leaves committed set, so cancelling after the action fired cannot allow a
         * second firing.
         */
        void cancel() {
            started = -1L;
        }

        void reset() {
            started = -1L;
            committed = false;
        }

        /**
         * 1 once committed, 0 when idle, otherwise elapsed time over 900 ms capped at 1; 450 ms
         * into a hold gives 0.5.
         */
        double progress() {
            return committed ? 1.0 : started < 0L ? 0.0
                    : Math.min(1.0, (clock.getAsLong() - started) / (double) HOLD_MILLIS);
        }

        @Override
        public boolean mouseReleased(double x, double y, int button) {
            if (button == 0 && holding()) {
                cancel();
            }
            return super.mouseReleased(x, y, button);
        }

        @Override
        public boolean keyReleased(int key, int scan, int modifiers) {
            if ((key == SDLScancode.SDL_SCANCODE_SPACE || key == SDLScancode.SDL_SCANCODE_RETURN || key == SDLScancode.SDL_SCANCODE_KP_ENTER) && holding()) {
                cancel();
            }
            return super.keyReleased(key, scan, modifiers);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            holdPass(g, new Box(getX(), getY(), getWidth(), getHeight()), getMessage(),
                    active, isHoveredOrFocused(), progress());
        }
    }

    /**
     * Icon button that reads its item id and charge count through suppliers on every draw, so both
     * follow live state; a negative count hides the count badge.
     */
    static final class ItemButton extends PortButton {
        private final Supplier<String> item;
        private final IntSupplier charges;

        ItemButton(Box box, String key, String item, Runnable action) {
            // Fixed item with charges of -1, which draws no badge.
            this(box, key, () -> item, () -> -1, action);
        }

        ItemButton(Box box, String key, Supplier<String> item,
                IntSupplier charges, Runnable action) {
            super(box.x(), box.y(), box.w(), box.h(), MobBattleRenderer.text(key),
                    b -> action.run(), DEFAULT_NARRATION);
            this.item = item;
            this.charges = charges;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            icon(g, new Box(getX(), getY(), width, height), item.get(), active,
                    isHoveredOrFocused());
            int count = charges.getAsInt();
            if (count >= 0) {
                g.pose().pushMatrix();
                // Moves the badge forward in depth so it draws over the item icon.
                PortGui.translate(g, 0.0, 0.0, 250.0);
                g.fill(getX() + 12, getY() + 12, getX() + 20, getY() + 20, 0xEE111820);
                g.text(Minecraft.getInstance().font, "" + count, getX() + 13,
                        getY() + 12, active ? 0xFFF0D49A : 0xFF8796A5, false);
                g.nextStratum();
                g.pose().popMatrix();
            }
        }
    }

    /**
     * Disabled icons get a translucent dark overlay inset by 2 pixels, drawn after nextStratum so
     * it covers the item.
     */
    private static void icon(GuiGraphicsExtractor g, Box b, String item,
            boolean active, boolean hovered) {
        GameUiSkin.drawClientControl(g, b.x(), b.y(), b.w(), b.h(), active, hovered);
        GameRenderer.item(g, item, b.x() + 3, b.y() + 3, 14);
        g.nextStratum();
        if (!active) {
            g.fill(b.x() + 2, b.y() + 2, b.x() + b.w() - 2,
                    b.y() + b.h() - 2, 0x99131822);
        }
    }

    /**
     * Centres the text on both axes; in a 20-high box with 9-pixel lines, the text top lands at y
     * + 5.
     */
    private static void caption(GuiGraphicsExtractor g, Box b, String key, boolean active) {
        GameUiSkin.drawClientControl(g, b.x(), b.y(), b.w(), b.h(), active, false);
        var font = Minecraft.getInstance().font;
        var text = MobBattleRenderer.text(key);
        g.text(font, text, b.cx() - font.width(text) / 2,
                b.y() + (b.h() - font.lineHeight) / 2,
                active ? 0xFFE4EAF4 : 0xFF7D8492, false);
    }

    private static void holdPass(GuiGraphicsExtractor g, Box b, Component label,
            boolean active, boolean hovered, double progress) {
        int cx = b.cx();
        int cy = b.cy();
        g.nextStratum();
        // A disabled control tints the coin to 45 percent brightness; the tint goes back to white
        // afterwards so later drawing is unaffected.
        PortGui.setTint(active ? 1F : .45F, active ? 1F : .45F,
                active ? 1F : .45F, 1F);
        g.pose().pushMatrix();
        PortGui.translate(g, cx, cy);
        // The 16-pixel coin texture at 3x scale becomes 48 pixels; the -8 offset applied before
        // scaling centres it on the box centre.
        PortGui.scale(g, 3.0, 3.0);
        PortGui.blit(g, MobCoinToss.FRONT, -8, -8, 16, 16, 0F, 0F, 16, 16, 16, 16);
        g.nextStratum();
        g.pose().popMatrix();
        PortGui.setTint(1F, 1F, 1F, 1F);

        int segments = 64;
        // Progress is clamped to 0..1 and rounded up to whole dots, so 0.5 lights 32 of the 64
        // dots and any positive progress lights at least one.
        int filled = (int) Math.ceil(Math.max(0D, Math.min(1D, progress)) * segments);
        for (int i = 0; i < segments; i++) {
            // Dots start at the top and, since screen y grows downward, advance clockwise on a
            // 29-pixel radius.
            double angle = -Math.PI / 2 + i * Math.PI * 2 / segments;
            int px = cx + (int) Math.round(Math.cos(angle) * 29);
            int py = cy + (int) Math.round(Math.sin(angle) * 29);
            g.fill(px - 1, py - 1, px + 1, py + 1,
                    i < filled ? 0xFFFFE08A : active && hovered ? 0xFFBA985F : 0xFF414852);
        }
        var font = Minecraft.getInstance().font;
        GameText.centered(g, font, label, cx, cy + 35,
                active ? 0xFFE4D5B5 : 0xFF7D8492);
    }

    /**
     * Marks the pass control with a 96-dot ring at radius 32, just outside the 29-pixel progress
     * ring.
     */
    static void highlightPass(GuiGraphicsExtractor g, Box box) {
        for (int i = 0; i < 96; i++) {
            double a = i * Math.PI * 2 / 96;
            int x = box.cx() + (int) Math.round(Math.cos(a) * 32);
            int y = box.cy() + (int) Math.round(Math.sin(a) * 32);
            g.fill(x - 1, y - 1, x + 1, y + 1, 0xFFF1D384);
        }
    }

    /**
     * Draws the controls without input handling, and only in the battle phase.
     */
    static void preview(GuiGraphicsExtractor g, MobBattleRenderer.Layout l, GameView game) {
        var v = game.battle;
        if (!game.phase.equals("battle")) {
            return;
        }
        // free means it is turn 0 with no pass made and no order awaiting a target. Every own
        // control below requires it, while the enemy leader icon is always drawn as active.
        boolean free = v.turn == 0 && !v.passed && v.pending == null;
        icon(g, enemyLeader(l), MobLeaders.ability(v, true).icon(), true, false);
        icon(g, leader(l), MobLeaders.ability(v, false).icon(), free && MobLeaders.ready(v, false), false);
        if (v.stratagem) {
            icon(g, stratagem(l), "minecraft:golden_apple", free, false);
        }
        // Pass needs no card played and no action taken, while end turn needs a card played, so
        // the two are never active together.
        holdPass(g, pass(l), MobBattleRenderer.text("battle_pass"),
                free && !v.cardPlayed && !v.actionTaken, false, 0);
        caption(g, endTurn(l), "battle_end_turn", free && v.cardPlayed);
    }

    private MobBattleControls() {}
}
