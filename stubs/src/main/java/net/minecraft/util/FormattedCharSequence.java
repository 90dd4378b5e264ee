// Stand-in for Minecraft (net.minecraft): text laid out for drawing, a run of characters with their styles.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
	@FunctionalInterface
	interface Sink { boolean accept(int index, Style style, int codepoint); }

	/** Hands every character to the sink until it returns false; false when it stopped early. */
	boolean accept(Sink sink);

	static FormattedCharSequence forward(String text, Style style) {
		return sink -> {
			for (int i = 0; i < text.length(); ) {
				int codepoint = text.codePointAt(i);
				if (!sink.accept(i, style, codepoint)) return false;
				i += Character.charCount(codepoint);
			}
			return true;
		};
	}
}
