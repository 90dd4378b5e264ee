// Stand-in for Minecraft (net.minecraft), client: a multi-line text area with a cursor, line breaks and scrolling.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
	private final Font font;
	private final Component placeholder;
	private final boolean showBackground;
	private String value = "";
	private int cursor;
	private double scroll;

	private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, boolean showBackground) {
		super(x, y, width, height, placeholder);
		this.font = font;
		this.placeholder = placeholder;
		this.showBackground = showBackground;
	}

	public static Builder builder() { return new Builder(); }

	public String getValue() { return value; }
	public void setValue(String text) { value = text; cursor = text.length(); }

	private void insert(String text) { value = value.substring(0, cursor) + text + value.substring(cursor); cursor += text.length(); }

	/** Keys by SDL scancode: Enter 40/88 break the line, Backspace 42, Delete 76, Home 74, End 77, Right 79, Left 80, ctrl+V pastes. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!visible || !isFocused()) return false;
		if (event.hasControlDown() && event.key() == 25) { insert(Minecraft.getInstance().keyboardHandler.getClipboard()); return true; }
		// Up and Down arrows, selection, and ctrl+A, C and X are not handled here, unlike
		// Minecraft, whose text area moves between lines and supports them.
		switch (event.key()) {
			case 40, 88 -> insert("\n");
			case 42 -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; } }
			case 76 -> { if (cursor < value.length()) value = value.substring(0, cursor) + value.substring(cursor + 1); }
			case 74 -> cursor = value.lastIndexOf('\n', cursor - 1) + 1;
			case 77 -> cursor = value.indexOf('\n', cursor) < 0 ? value.length() : value.indexOf('\n', cursor);
			case 79 -> cursor = Math.min(value.length(), cursor + 1);
			case 80 -> cursor = Math.max(0, cursor - 1);
			default -> { return false; }
		}
		return true;
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (!visible || !isFocused() || Character.isISOControl(event.codepoint())) return false;
		insert(event.codepointAsString());
		return true;
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		int lines = font.splitPlain(value, width - 8).size();
		scroll = Math.max(0, Math.min(Math.max(0, lines * font.lineHeight - height + 8), scroll - vertical * font.lineHeight * 2));
		return true;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (showBackground) {
			graphics.fill(getX(), getY(), getRight(), getBottom(), 0xFF000000);
			graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		}
		graphics.enableScissor(getX(), getY(), getRight(), getBottom());
		if (value.isEmpty() && !isFocused()) graphics.text(font, placeholder, getX() + 4, getY() + 4, 0xFF808080, true);
		List<String> lines = font.splitPlain(value, width - 8);
		// No cursor is drawn, unlike Minecraft, which shows one in a focused text area.
		for (int i = 0; i < lines.size(); i++) graphics.text(font, lines.get(i), getX() + 4, getY() + 4 + i * font.lineHeight - (int) scroll, 0xFFE0E0E0, true);
		graphics.disableScissor();
	}

	public static final class Builder {
		private int x, y;
		private boolean showBackground = true;
		public Builder setX(int x) { this.x = x; return this; }
		public Builder setY(int y) { this.y = y; return this; }
		public Builder setShowBackground(boolean show) { this.showBackground = show; return this; }
		public MultiLineEditBox build(Font font, int width, int height, Component placeholder) { return new MultiLineEditBox(font, x, y, width, height, placeholder, showBackground); }
	}
}
