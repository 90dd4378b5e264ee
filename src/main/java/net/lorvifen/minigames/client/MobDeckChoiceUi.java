/*
 * Adds a deck-choice button to a ScaledGameScreen that runs the given action when pressed. Its
 * drawing is replaced by a list card with a checkbox, an item icon, a title in the given colour, a
 * detail line and an optional help line near the bottom. selected is read each time the button
 * draws, so the checkbox and the card highlight follow state held by the caller.
 */
package net.lorvifen.minigames.client;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class MobDeckChoiceUi {
    static void add(
            ScaledGameScreen screen,
            int x,
            int y,
            int w,
            int h,
            String icon,
            Component title,
            Component detail,
            Component help,
            int titleColor,
            BooleanSupplier selected,
            Runnable action
    ) {
        screen.addControl(new Button(x, y, w, h, title, b -> action.run(), Supplier::get) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
                GameUiSkin.drawClientListCard(graphics, x, y, w, h, selected.getAsBoolean(), isHoveredOrFocused());
                GameUiSkin.drawClientCheckbox(graphics, x + 12, y + 12, 14, 14, selected.getAsBoolean());
                GameRenderer.item(graphics, icon, x + 12, y + 40, 32);
                FullLabelRows.text(graphics, screen.uiFont(), title, x + 56, y + 15, w - 72, titleColor, false);
                FullLabelRows.text(graphics, screen.uiFont(), detail, x + 56, y + 45, w - 72, 0xFFBAC7D0, false);
                // An empty help component draws nothing, so callers can pass one when there is no
                // hint.
                if (!help.getString().isEmpty()) {
                    FullLabelRows.text(graphics, screen.uiFont(), help, x + 12, y + h - 36, w - 24, 0xFFE5D3AA, false);
                }
            }
        });
    }

    private MobDeckChoiceUi() {
    }
}
