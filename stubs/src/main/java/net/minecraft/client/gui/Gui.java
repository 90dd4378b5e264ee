// Stand-in for Minecraft (net.minecraft), client: the in-game GUI, holding the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
	private Screen screen;

	public Screen screen() { return screen; }

	/** Closes the open screen and opens the next at the GUI size (960x540). */
	public void setScreen(Screen next) {
		Screen old = screen;
		screen = next;
		if (old != null) old.removed();
		if (next != null) {
			next.added();
			var window = Minecraft.getInstance().getWindow();
			next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
		}
	}
}
