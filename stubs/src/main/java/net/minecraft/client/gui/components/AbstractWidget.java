// Stand-in for Minecraft (net.minecraft), client: a rectangular widget with hit-testing, focus and a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Keeps position, size, message, focus and hover state and passes mouse events to onClick,
 * onRelease and onDrag as Minecraft's widget does, but it has no tooltip or alpha.
 */
public abstract class AbstractWidget implements GuiEventListener {
	protected int width, height;
	private int x, y;
	private Component message;
	protected boolean isHovered;
	public boolean active = true, visible = true;
	private boolean focused;

	public AbstractWidget(int x, int y, int width, int height, Component message) {
		this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
	}

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		if (!visible) return;
		isHovered = graphics.containsPointInScissor(mouseX, mouseY) && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
		extractContents(graphics, mouseX, mouseY, partialTick);
	}

	protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

	/** Only the left button (native 1) clicks a widget. */
	protected boolean isValidClickButton(MouseButtonEvent event) { return event.button() == 1; }

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Minecraft plays the button press sound before onClick; nothing is played here.
		if (!active || !visible || !isValidClickButton(event) || !isMouseOver(event.x(), event.y())) return false;
		onClick(event, doubleClick);
		return true;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (!isValidClickButton(event)) return false;
		onRelease(event);
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		if (!isValidClickButton(event)) return false;
		onDrag(event, dx, dy);
		return true;
	}

	public void onClick(MouseButtonEvent event, boolean doubleClick) {}
	public void onRelease(MouseButtonEvent event) {}
	protected void onDrag(MouseButtonEvent event, double dx, double dy) {}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY) {
		return active && visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	@Override public void setFocused(boolean focused) { this.focused = focused; }
	@Override public boolean isFocused() { return focused; }
	public boolean isHovered() { return isHovered; }
	public boolean isHoveredOrFocused() { return isHovered || focused; }
	public boolean isActive() { return visible && active; }

	public int getX() { return x; }
	public int getY() { return y; }
	public void setX(int x) { this.x = x; }
	public void setY(int y) { this.y = y; }
	public void setPosition(int x, int y) { this.x = x; this.y = y; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public void setWidth(int width) { this.width = width; }
	public int getRight() { return x + width; }
	public int getBottom() { return y + height; }

	public Component getMessage() { return message; }
	public void setMessage(Component message) { this.message = message; }

	/** What a screen reader would say for this widget. */
	protected MutableComponent createNarrationMessage() { return Component.translatable("gui.narrate.button", getMessage()); }
}
