package net.lorvifen.minigames.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The editor toolbar's back/forward navigation and the widgets every screen builds from, each drawn
 * through GameUiSkin.
 */
final class DrmEditorUi {
    private static final int TEXT = 0xFFE4EAF4, TEXT_OFF = 0xFF7D8492;

    /** Builds one toolbar button; the back button is asked for at x 16 and forward at x 42. */
    @FunctionalInterface
    interface NavigationButton {
        Button create(int x, int y, int width, String label, Button.OnPress press);
    }

    /**
     * Records the owner in the shared history and adds back and forward, each active only when the
     * history has a screen on that side. The guard runs first (it applies pending edits) and a
     * false result keeps the owner open.
     */
    static void addNavigation(Screen owner, NavigationButton factory, BooleanSupplier guard) {
        GameEditorNavigation.arrive(owner);
        factory.create(16, 16, 20, text("back"), b -> move(owner, -1, guard)).active = GameEditorNavigation.can(owner, -1);
        factory.create(42, 16, 20, text("forward"), b -> move(owner, 1, guard)).active = GameEditorNavigation.can(owner, 1);
    }

    /**
     * Player pages keep back always active, as their top bar always had it: with no earlier screen
     * in the history it closes the page.
     */
    static void addPlayerNavigation(Screen owner, NavigationButton factory, BooleanSupplier guard) {
        GameEditorNavigation.arrive(owner);
        factory.create(16, 16, 20, text("back"), b -> {
            if (!guard.getAsBoolean()) return;
            if (GameEditorNavigation.can(owner, -1)) GameEditorNavigation.move(owner, -1); else owner.onClose();
        });
        factory.create(42, 16, 20, text("forward"), b -> move(owner, 1, guard)).active = GameEditorNavigation.can(owner, 1);
    }

    /**
     * Called before a screen is requested from the server, so the screen that opens can go back to
     * the one it was asked from, even one without navigation of its own. From no screen at all the
     * history starts afresh.
     */
    static void rememberNavigationOrigin(Screen screen) {
        if (screen == null) GameEditorNavigation.clear(); else GameEditorNavigation.arrive(screen);
    }

    private static void move(Screen owner, int step, BooleanSupplier guard) {
        if (guard.getAsBoolean()) GameEditorNavigation.move(owner, step);
    }

    private static String text(String key) { return Component.translatable("ui.lorvifen_minigames." + key).getString(); }

    private static Font font() { return Minecraft.getInstance().font; }

    /** A 20 px tall button; with an icon it is drawn as a toolbar glyph, a find label as the find action. */
    static class SkinButton extends PortButton {
        private final GameUiSkin.ToolbarIcon icon;
        /** Set for find labels (GameControlStyle.findLabel); their hover shows no description. */
        boolean findAction;
        /** Read out instead of the message when set, e.g. for a glyph-only button. */
        Component narrationLabel;
        private long hoverStart;

        SkinButton(int x, int y, int width, Component label, OnPress press) {
            this(x, y, width, label, press, null);
        }

        SkinButton(int x, int y, int width, Component label, OnPress press, GameUiSkin.ToolbarIcon icon) {
            super(x, y, width, 20, label, press, DEFAULT_NARRATION);
            this.icon = icon;
            findAction = GameControlStyle.isFind(label.getString());
        }

        @Override
        protected MutableComponent createNarrationMessage() {
            Component label = narrationLabel != null ? narrationLabel
                    : findAction ? Component.literal(GameControlStyle.description(getMessage().getString())) : getMessage();
            return Component.translatable("gui.narrate.button", label);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            boolean hover = isHoveredOrFocused();
            String label = getMessage().getString();
            if (icon != null) {
                GameUiSkin.drawClientToolbarButton(g, font(), getX(), getY(), width, height, icon, label, active, hover, false);
                return;
            }
            if (GameUiSkin.drawFindAction(g, font(), getX(), getY(), width, height, label, active, hover, true)) return;
            GameUiSkin.drawClientButton(g, getX(), getY(), width, height, active, hover);
            hoverStart = ControlText.hoverStart(hoverStart, hover);
            ControlText.draw(g, font(), getMessage(), getX() + 4, getY(), width - 8, height, active ? TEXT : TEXT_OFF, true, hoverStart);
        }
    }

    /** A text field on the skin's field frame; the field's own frame is off and its text sits inside. */
    static final class SkinEditBox extends PortEditBox {
        SkinEditBox(Font font, int x, int y, int width, int height, Component message) {
            super(font, x, y, width, height, message);
            setBordered(false);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientTextField(g, getX(), getY(), width, height, isFocused());
            // The text is inset 4 px and centred on the line, and clipped to the frame.
            int dy = (height - 8) / 2;
            GameRenderer.scissor(g, getX() + 2, getY(), getX() + width - 2, getY() + height);
            g.pose().pushMatrix();
            PortGui.translate(g, 4, dy);
            try {
                super.extractContents(g, mx - 4, my - dy, delta);
            } finally {
                g.pose().popMatrix();
                GameRenderer.endScissor(g);
            }
        }
    }

    /**
     * Opens an EditorChoiceMenu below itself: pressing it makes it the menu's anchor before the
     * action runs, since the menu opens only under a remembered anchor.
     */
    static final class ChoiceButton extends SkinButton {
        private long hoverStart;

        ChoiceButton(int x, int y, int width, Component label, OnPress press) {
            super(x, y, width, label, press);
        }

        @Override
        public void onPress() {
            EditorChoiceMenu.remember(Minecraft.getInstance().gui.screen(), this);
            super.onPress();
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            boolean hover = isHoveredOrFocused();
            GameUiSkin.drawClientButton(g, getX(), getY(), width, height, active, hover);
            hoverStart = ControlText.hoverStart(hoverStart, hover);
            ControlText.draw(g, font(), getMessage(), getX() + 8, getY(), width - 26, height, active ? TEXT : TEXT_OFF, false, hoverStart);
            g.text(font(), "\u25BE", getX() + width - 14, getY() + (height - 9) / 2, active ? TEXT : TEXT_OFF, false);
        }
    }

    /**
     * A tab: the selected one is drawn as the selected list card. A label wider than the tab wraps
     * (6 px inset each side) and the tab grows from 20 px with it, 2 px above and below.
     */
    static final class PageButton extends SkinButton {
        private final boolean selected;

        PageButton(int x, int y, int width, Component label, boolean selected, OnPress press) {
            super(x, y, width, label, press);
            this.selected = selected;
            height = Math.max(20, FullLabelRows.textHeight(font(), label, width - 12) + 4);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, selected, isHoveredOrFocused());
            int text = FullLabelRows.textHeight(font(), getMessage(), width - 12);
            FullLabelRows.text(g, font(), getMessage(), getX() + 6, getY() + (height - text) / 2, width - 12,
                    active ? TEXT : TEXT_OFF, true);
        }
    }

    /** The 20x20 × that removes a row; the label names what it removes. */
    static final class RowCloseButton extends SkinButton {
        RowCloseButton(int x, int y, Component label, OnPress press) {
            super(x, y, 20, label, press);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientRowClose(g, font(), getX(), getY(), width, height, active, isHoveredOrFocused());
        }
    }

    /**
     * A 34x20 on/off switch showing the state it was built with; pressing runs the toggle, and the
     * screens rebuild to show the new state.
     */
    static final class Switch extends PortButton {
        private final boolean on;
        private final Runnable toggle;

        Switch(int x, int y, Component label, boolean on, Runnable toggle) {
            super(x, y, 34, 20, label, b -> { }, DEFAULT_NARRATION);
            this.on = on;
            this.toggle = toggle;
        }

        @Override
        public void onPress() {
            toggle.run();
        }

        @Override
        protected MutableComponent createNarrationMessage() {
            return Component.translatable("gui.narrate.button", getMessage().copy().append(": ")
                    .append(Component.translatable("ui.lorvifen_minigames." + (on ? "yes" : "no"))));
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientSwitch(g, getX(), getY() + 3, width, 14, on, active);
            if (isFocused()) g.fill(getX(), getY() + 19, getX() + width, getY() + 20, 0xFF9DC5FF);
        }
    }

    /**
     * A selectable list row at least 24 px tall; a long label wraps and the row grows with it
     * (10 px inset each side, 5 px above and below).
     */
    static final class ListRow extends PortButton {
        private final boolean selected;

        ListRow(int x, int y, int width, Component label, boolean selected, Runnable action) {
            super(x, y, width, Math.max(24, FullLabelRows.textHeight(font(), label, width - 20) + 10), label,
                    b -> action.run(), DEFAULT_NARRATION);
            this.selected = selected;
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
            GameUiSkin.drawClientListCard(g, getX(), getY(), width, height, selected, isHoveredOrFocused());
            int text = FullLabelRows.textHeight(font(), getMessage(), width - 20);
            FullLabelRows.text(g, font(), getMessage(), getX() + 10, getY() + (height - text) / 2, width - 20,
                    active ? TEXT : TEXT_OFF, false);
        }
    }

    private DrmEditorUi() {}
}
