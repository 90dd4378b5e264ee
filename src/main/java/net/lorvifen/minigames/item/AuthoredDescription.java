/*
 * Turns a card's description text and its JSON style ranges into one component. Adjacent code
 * points that resolve to the same style are joined into one literal. The style of each code point
 * is recomputed by scanning every range, so the work grows with text length times range count.
 */
package net.lorvifen.minigames.item;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import net.lorvifen.minigames.model.MobAuthoredCard;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

final class AuthoredDescription {
	static Component component(MobAuthoredCard card) {
		MutableComponent out = Component.empty();
		String text = card.description;
		int start = 0;
		// Consecutive code points with the same style become one literal
		while (start < text.length()) {
			Style style = at(card.descriptionStyles, start);
			// The loop steps by code point, so a surrogate pair is never split across two
			// literals.
			int end = start + Character.charCount(text.codePointAt(start));
			while (end < text.length() && style.equals(at(card.descriptionStyles, end)))
				end += Character.charCount(text.codePointAt(end));
			out.append(Component.literal(text.substring(start, end)).withStyle(style));
			start = end;
		}
		return out;
	}

	/** The last range covering the index wins; malformed ranges are skipped. */
	private static Style at(JsonArray ranges, int index) {
		Style style = Style.EMPTY;
		for (JsonElement element : ranges) {
			Style previous = style;
			try {
				JsonObject o = element.getAsJsonObject();
				// Ranges are half-open: start 2 and end 5 cover indices 2, 3 and 4.
				if (index < o.get("start").getAsInt() || index >= o.get("end").getAsInt()) continue;
				// A covering range replaces the whole style; it does not merge with earlier
				// ranges.
				style = Style.EMPTY;
				// Only # followed by six hex digits sets a colour; any other value leaves the text
				// uncoloured.
				if (o.has("color") && o.get("color").getAsString().matches("#[0-9a-fA-F]{6}"))
					style = style.withColor(Integer.parseInt(o.get("color").getAsString().substring(1), 16));
				for (String key : List.of("bold", "italic", "underline", "strikethrough")) {
					// A missing flag counts as false, so each covering range sets all four
					// decorations explicitly.
					boolean value = o.has(key) && o.get(key).getAsBoolean();
					style = switch (key) {
						case "bold" -> style.withBold(value);
						case "italic" -> style.withItalic(value);
						case "underline" -> style.withUnderlined(value);
						default -> style.withStrikethrough(value);
					};
				}
			} catch (RuntimeException ignored) {
				// Any parse failure, such as a missing start or a non-boolean flag, restores the
				// style from before this range.
				style = previous;
			}
		}
		return style;
	}

	private AuthoredDescription() {
	}
}
