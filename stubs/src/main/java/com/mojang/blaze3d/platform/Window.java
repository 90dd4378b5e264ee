// Stand-in for Minecraft (com.mojang.blaze3d): the game window, fixed at 960x540 with GUI scale 1.
package com.mojang.blaze3d.platform;

public class Window {
	private final int width, height;
	public Window(int width, int height) { this.width = width; this.height = height; }
	public int getScreenWidth() { return width; }
	public int getScreenHeight() { return height; }
	public int getGuiScale() { return 1; }
	public int getGuiScaledWidth() { return width; }
	public int getGuiScaledHeight() { return height; }
}
