/*
 * Converts between legacy button numbers and native mouse events. begin stores the modifiers and
 * double-click flag of the incoming event in static fields, so it must run before click, release
 * or drag for that event. Those three methods rebuild a MouseButtonEvent carrying the stored
 * modifiers and pass it to the given listener. hideCursor shows or hides the system cursor through
 * SDL.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.sdl.SDLMouse;

public final class PortInputs {
	private static int modifiers;
	private static boolean doubleClick;

	public static void begin(MouseButtonEvent event, boolean doubled) {
		modifiers = event.modifiers();
		doubleClick = doubled;
	}

	public static boolean doubleClick() { return doubleClick; }

	// Native buttons: 1 left, 2 middle, 3 right; legacy: 0 left, 1 right, 2 middle.
	public static int legacyButton(int nativeButton) {
		return nativeButton == 1 ? 0 : nativeButton == 3 ? 1 : nativeButton == 2 ? 2 : nativeButton;
	}

	public static MouseButtonEvent mouse(double x, double y, int button) {
		// Inverse of legacyButton: legacy 1 (right) becomes native 3, and any other number passes
		// through unchanged.
		int nativeButton = button == 0 ? 1 : button == 1 ? 3 : button == 2 ? 2 : button;
		return new MouseButtonEvent(x, y, new MouseButtonInfo(nativeButton, modifiers));
	}

	public static boolean click(GuiEventListener owner, double x, double y, int button) {
		return owner.mouseClicked(mouse(x, y, button), doubleClick);
	}

	public static boolean release(GuiEventListener owner, double x, double y, int button) {
		return owner.mouseReleased(mouse(x, y, button));
	}

	public static boolean drag(GuiEventListener owner, double x, double y, int button, double dx, double dy) {
		return owner.mouseDragged(mouse(x, y, button), dx, dy);
	}

	public static void hideCursor(boolean hidden) {
		if (hidden) SDLMouse.SDL_HideCursor(); else SDLMouse.SDL_ShowCursor();
	}

	private PortInputs() {}
}
