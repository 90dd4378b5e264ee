// Stand-in for Minecraft (net.minecraft), client: an input carrying SDL key modifiers.
package net.minecraft.client.input;

public interface InputWithModifiers {
	int modifiers();
	/** SDL keymod bits: shift 0x3, ctrl 0xC0. */
	default boolean hasShiftDown() { return (modifiers() & 0x3) != 0; }
	default boolean hasControlDown() { return (modifiers() & 0xC0) != 0; }
}
