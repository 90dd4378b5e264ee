// Stand-in for Minecraft (net.minecraft), client: a push button that runs its OnPress on a left click or Enter/Space.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Runs OnPress on a left click or on a confirm key while focused, active and visible; Minecraft
 * plays the press sound in both cases, this stub in neither.
 */
public class Button extends AbstractWidget {
	public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

	public interface OnPress { void onPress(Button button); }
	public interface CreateNarration { MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration); }

	protected final OnPress onPress;
	protected final CreateNarration createNarration;

	protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
		super(x, y, width, height, message);
		this.onPress = onPress;
		this.createNarration = createNarration;
	}

	public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

	public void onPress(InputWithModifiers input) { onPress.onPress(this); }

	@Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress(event); }

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (!active || !visible || !isFocused() || !event.isConfirmation()) return false;
		onPress(event);
		return true;
	}

	@Override
	protected MutableComponent createNarrationMessage() { return createNarration.createNarrationMessage(super::createNarrationMessage); }

	/** A plain look: a dark face, lighter when hovered, and the centred message. */
	@Override
	protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		int face = !active ? 0xFF303030 : isHoveredOrFocused() ? 0xFF6A7A9A : 0xFF4A4A4A;
		graphics.fill(getX(), getY(), getRight(), getBottom(), face);
		graphics.outline(getX(), getY(), width, height, isHoveredOrFocused() && active ? 0xFFFFFFFF : 0xFF000000);
		var font = Minecraft.getInstance().font;
		graphics.text(font, getMessage(), getX() + (width - font.width(getMessage())) / 2, getY() + (height - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0, true);
	}

	/**
	 * Only the message, action and bounds can be set; Minecraft's builder also takes a tooltip and
	 * a custom narration.
	 */
	public static final class Builder {
		private final Component message;
		private final OnPress onPress;
		private int x, y, width = 150, height = 20;

		Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
		public Builder bounds(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
		public Button build() { return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
	}
}
