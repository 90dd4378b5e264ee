// Stand-in for Minecraft (net.minecraft), client: a one-line text field with cursor, selection, clipboard, filter and responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private int cursorPos, highlightPos, displayPos;
	private boolean bordered = true;
	private Consumer<String> responder;
	private Predicate<String> filter = text -> true;
	private Component hint;
	/** Greyed text shown after the value (a completion). */
	private String suggestion;

	public EditBox(Font font, int x, int y, int width, int height, Component message) {
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setResponder(Consumer<String> responder) { this.responder = responder; }
	public void setFilter(Predicate<String> filter) { this.filter = filter; }
	public void setHint(Component hint) { this.hint = hint; }
	public void setSuggestion(String suggestion) { this.suggestion = suggestion; }
	public void setBordered(boolean bordered) { this.bordered = bordered; }
	public String getValue() { return value; }
	public int getCursorPosition() { return cursorPos; }

	/** Replaces the text when the filter accepts it; text past the length limit is cut off. */
	public void setValue(String text) {
		if (!filter.test(text)) return;
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		moveCursorToEnd(false);
		setHighlightPos(cursorPos);
		changed();
	}

	public void setMaxLength(int length) {
		maxLength = length;
		if (value.length() > length) { value = value.substring(0, length); changed(); }
	}

	private void changed() { if (responder != null) responder.accept(value); }

	public String getHighlighted() { return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos)); }

	/** Puts text in place of the selection, keeping to the length limit and the filter. */
	public void insertText(String text) {
		// Inserted text keeps any control characters and the section sign here, unlike Minecraft,
		// which filters them out first, so a paste can bring them in.
		int start = Math.min(cursorPos, highlightPos), end = Math.max(cursorPos, highlightPos);
		int room = maxLength - value.length() + (end - start);
		if (room <= 0 && !text.isEmpty()) return;
		if (text.length() > room) text = text.substring(0, room);
		String next = value.substring(0, start) + text + value.substring(end);
		if (!filter.test(next)) return;
		value = next;
		setCursorPosition(start + text.length());
		setHighlightPos(cursorPos);
		changed();
	}

	/** Deletes the selection, or count characters from the cursor (negative: backwards). */
	public void deleteChars(int count) {
		if (value.isEmpty()) return;
		if (highlightPos != cursorPos) { insertText(""); return; }
		int target = Math.max(0, Math.min(value.length(), cursorPos + count));
		int start = Math.min(target, cursorPos), end = Math.max(target, cursorPos);
		if (start == end) return;
		String next = value.substring(0, start) + value.substring(end);
		if (!filter.test(next)) return;
		value = next;
		setCursorPosition(start);
		setHighlightPos(start);
		changed();
	}

	public void setCursorPosition(int pos) {
		cursorPos = Math.max(0, Math.min(value.length(), pos));
		scrollTo(cursorPos);
	}

	public void setHighlightPos(int pos) {
		highlightPos = Math.max(0, Math.min(value.length(), pos));
		scrollTo(highlightPos);
	}

	private void moveCursorTo(int pos, boolean select) {
		setCursorPosition(pos);
		if (!select) setHighlightPos(cursorPos);
	}

	public void moveCursorToEnd(boolean select) { moveCursorTo(value.length(), select); }

	private int innerWidth() { return bordered ? width - 8 : width; }

	private void scrollTo(int pos) {
		// Scrolling and clicks count a fixed Font.ADVANCE per character, unlike Minecraft, which
		// measures each character's width with the font.
		int visible = Math.max(1, innerWidth() / Font.ADVANCE);
		if (pos < displayPos) displayPos = pos;
		else if (pos > displayPos + visible) displayPos = pos - visible;
		displayPos = Math.max(0, Math.min(displayPos, value.length()));
	}

	public boolean canConsumeInput() { return visible && isFocused(); }

	/** Keys by SDL scancode: ctrl+A/C/V/X, Backspace 42, Delete 76, Home 74, End 77, Right 79, Left 80. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!canConsumeInput()) return false;
		boolean shift = event.hasShiftDown();
		if (event.hasControlDown()) {
			switch (event.key()) {
				case 4 -> { moveCursorToEnd(false); setHighlightPos(0); return true; }
				case 6 -> { Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted()); return true; }
				case 25 -> { insertText(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
				case 27 -> { Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted()); insertText(""); return true; }
				default -> {}
			}
		}
		switch (event.key()) {
			// Holding ctrl does not delete or move by whole words here, unlike Minecraft, which
			// does both.
			case 42 -> deleteChars(-1);
			case 76 -> deleteChars(1);
			case 74 -> moveCursorTo(0, shift);
			case 77 -> moveCursorToEnd(shift);
			case 79 -> moveCursorTo(shift || highlightPos == cursorPos ? cursorPos + 1 : Math.max(cursorPos, highlightPos), shift);
			case 80 -> moveCursorTo(shift || highlightPos == cursorPos ? cursorPos - 1 : Math.min(cursorPos, highlightPos), shift);
			default -> { return false; }
		}
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!canConsumeInput() || Character.isISOControl(event.codepoint()) || event.codepoint() == 167) return false;
		insertText(event.codepointAsString());
		return true;
	}

	@Override
	public void onClick(MouseButtonEvent event, boolean doubleClick) {
		int column = (int) Math.floor(event.x() - getX() - (bordered ? 4 : 0)) / Font.ADVANCE;
		moveCursorTo(displayPos + Math.max(0, column), event.hasShiftDown());
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (bordered) {
			graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
			graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		}
		int textX = getX() + (bordered ? 4 : 0), textY = bordered ? getY() + (height - 8) / 2 : getY();
		String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
		int from = Math.max(Math.min(cursorPos, highlightPos) - displayPos, 0), to = Math.min(Math.max(cursorPos, highlightPos) - displayPos, shown.length());
		if (to > from) graphics.fill(textX + from * Font.ADVANCE, textY - 1, textX + to * Font.ADVANCE, textY + font.lineHeight, 0xFF3050C0);
		if (value.isEmpty() && hint != null && !isFocused()) graphics.text(font, hint, textX, textY, 0xFF808080, true);
		graphics.text(font, shown, textX, textY, 0xFFE0E0E0, true);
		if (suggestion != null && cursorPos == value.length()) graphics.text(font, suggestion, textX + font.width(shown), textY, 0xFF808080, true);
		int cursor = cursorPos - displayPos;
		// The cursor is drawn steadily, unlike Minecraft, where it blinks.
		if (isFocused() && cursor >= 0 && cursor <= shown.length()) graphics.fill(textX + cursor * Font.ADVANCE, textY - 1, textX + cursor * Font.ADVANCE + 1, textY + font.lineHeight, 0xFFD0D0D0);
	}
}
