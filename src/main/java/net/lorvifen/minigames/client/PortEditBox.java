package net.lorvifen.minigames.client;

import net.lorvifen.minigames.client.mixin.PortEditBoxAccess;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** The EditBox counterpart of PortButton: the base of the mod's text fields. */
public class PortEditBox extends EditBox {
    public PortEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    /** The other end of the selection; equal to the cursor position when nothing is selected. */
    public int selectionAnchor() {
        return ((PortEditBoxAccess) (Object) this).minigames$highlight();
    }
}
