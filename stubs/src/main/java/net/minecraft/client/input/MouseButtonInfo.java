// Stand-in for Minecraft (net.minecraft), client: a mouse button (native: 1 left, 2 middle, 3 right) with modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {}
