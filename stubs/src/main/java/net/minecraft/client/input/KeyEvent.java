// Stand-in for Minecraft (net.minecraft), client: a key press with its SDL scancode (Esc 41, Enter 40, Space 44, arrows 79-82).
package net.minecraft.client.input;

public record KeyEvent(int key, int keycode, int modifiers) implements InputWithModifiers {
	public boolean isEscape() { return key == 41; }
	public boolean isConfirmation() { return key == 40 || key == 88 || key == 44; }
}
