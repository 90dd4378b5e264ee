/*
 * Lets button subclasses override handlers with the older signatures (coordinates, button number,
 * key codes) while the widget framework calls the event-object versions. Each event override
 * unpacks its event and calls the matching older-style method. That method's default rebuilds an
 * event and calls the superclass, so a subclass that overrides only the older form still receives
 * every event.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.sdl.SDLScancode;

/**
 * Adapts legacy button x/y callbacks to the input-object method bodies
 * of the current widget API.
 */
public abstract class PortButton extends Button {
    protected PortButton(int x, int y, int width, int height, Component message, OnPress onPress,
                         CreateNarration narration) {
        super(x, y, width, height, message, onPress, narration);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean focus) {
        // The click and focus flag are recorded first, because the older signature drops them and
        // mouseClicked(double, double, int) reads the double-click state back from PortInputs.
        PortInputs.begin(click, focus);
        return mouseClicked(click.x(), click.y(), PortInputs.legacyButton(click.button()));
    }

    /**
     * Rebuilds a mouse event from the coordinates and button through PortInputs before handing it
     * to the superclass.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return super.mouseClicked(PortInputs.mouse(mouseX, mouseY, button), PortInputs.doubleClick());
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        return mouseReleased(click.x(), click.y(), PortInputs.legacyButton(click.button()));
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(PortInputs.mouse(mouseX, mouseY, button));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double deltaX, double deltaY) {
        return mouseDragged(click.x(), click.y(), PortInputs.legacyButton(click.button()), deltaX, deltaY);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return super.mouseDragged(PortInputs.mouse(mouseX, mouseY, button), deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        return keyPressed(input.key(), input.keycode(), input.modifiers());
    }

    /**
     * Rebuilds a KeyEvent from the three ints; the event's keycode carries the scan argument.
     */
    public boolean keyPressed(int key, int scan, int modifiers) {
        return super.keyPressed(new KeyEvent(key, scan, modifiers));
    }

    @Override
    public boolean keyReleased(KeyEvent input) {
        return keyReleased(input.key(), input.keycode(), input.modifiers());
    }

    public boolean keyReleased(int key, int scan, int modifiers) {
        return super.keyReleased(new KeyEvent(key, scan, modifiers));
    }

    /**
     * Routes every press, whether from mouse or keyboard, to the no-argument onPress so subclasses
     * override a single method.
     */
    @Override
    public void onPress(InputWithModifiers input) {
        onPress();
    }

    public void onPress() {
        // The default builds a KeyEvent from the SDL Return scancode constant, with no scan or
        // modifiers, for the superclass press handling.
        super.onPress(new KeyEvent(SDLScancode.SDL_SCANCODE_RETURN, 0, 0));
    }
}
