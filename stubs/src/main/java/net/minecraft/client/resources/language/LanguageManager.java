// Stand-in for Minecraft (net.minecraft), client: the selected language (always en_us).
package net.minecraft.client.resources.language;

public class LanguageManager {
	public String getSelected() { return "en_us"; }
}
