// Stand-in for Minecraft (net.minecraft), client: the clipboard.
package net.minecraft.client;

public class KeyboardHandler {
	private String clipboard = "";
	public String getClipboard() { return clipboard; }
	public void setClipboard(String text) { clipboard = text == null ? "" : text; }
}
