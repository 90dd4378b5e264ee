// Stand-in for Minecraft (net.minecraft), client: the pointer position in window pixels.
package net.minecraft.client;

public class MouseHandler {
	private double xpos, ypos;
	public double xpos() { return xpos; }
	public double ypos() { return ypos; }
	public void setPosition(double x, double y) { xpos = x; ypos = y; }
}
