// Stand-in for Minecraft (net.minecraft), client: the GUI font, measuring every character with one fixed advance.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	/** Width of every character in GUI pixels. */
	public static final int ADVANCE = 6;
	public final int lineHeight = 9;

	public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

	public int width(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * ADVANCE; }
	public int width(Component text) { return text == null ? 0 : width(text.getString()); }
	public int width(FormattedCharSequence text) { return width(plain(text)); }

	/** The characters of a sequence as a plain string. */
	public static String plain(FormattedCharSequence text) {
		StringBuilder out = new StringBuilder();
		if (text != null) text.accept((index, style, codepoint) -> { out.appendCodePoint(codepoint); return true; });
		return out.toString();
	}

	/** The longest start of the text that fits in the width. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int chars = Math.max(0, maxWidth / ADVANCE);
		return text.codePointCount(0, text.length()) <= chars ? text : text.substring(0, text.offsetByCodePoints(0, chars));
	}

	/** Word wraps the text into lines no wider than maxWidth; line breaks are kept and overlong words are cut. */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String line : splitPlain(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line, Style.EMPTY));
		return lines;
	}

	public List<String> splitPlain(String text, int maxWidth) {
		int per = Math.max(1, maxWidth / ADVANCE);
		List<String> lines = new ArrayList<>();
		for (String paragraph : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1)) {
				while (word.length() > per) {
					if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
					lines.add(word.substring(0, per));
					word = word.substring(per);
				}
				if (line.length() > 0 && line.length() + 1 + word.length() > per) { lines.add(line.toString()); line.setLength(0); }
				else if (line.length() > 0) line.append(' ');
				line.append(word);
			}
			lines.add(line.toString());
		}
		return lines;
	}
}
