/*
 * Exposes a GUI graphics object's render state and current scissor area, which PortEntity reads by
 * casting.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

public interface PortGuiAccess {
    GuiRenderState minigames$state();

    ScreenRectangle minigames$scissor();
}
