// Stand-in for Minecraft (net.minecraft), client: translation of keys through the loaded language.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

public final class I18n {
	/** The translation of the key formatted with the arguments; the key itself when there is none. */
	public static String get(String key, Object... args) {
		String pattern = Language.getInstance().getOrDefault(key);
		try { return String.format(pattern, args); } catch (IllegalFormatException e) { return "Format error: " + pattern; }
	}

	private I18n() {}
}
