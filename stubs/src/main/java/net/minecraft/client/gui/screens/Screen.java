// Stand-in for Minecraft (net.minecraft), client: a GUI screen holding widgets, routing input to them and keeping focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen implements GuiEventListener {
	/** Run after every init of any screen (the loader's screen events hook in here). */
	public static final List<Consumer<Screen>> AFTER_INIT = new ArrayList<>();

	protected final Component title;
	public int width, height;
	protected Minecraft minecraft;
	protected Font font;
	private final List<GuiEventListener> children = new ArrayList<>();
	private final List<AbstractWidget> renderables = new ArrayList<>();
	private GuiEventListener focused;
	private boolean dragging;

	protected Screen(Component title) { this.title = title; }

	public Component getTitle() { return title; }

	/** Sizes the screen and builds its widgets anew. */
	public final void init(int width, int height) {
		this.minecraft = Minecraft.getInstance();
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		setFocused(null);
		init();
		for (Consumer<Screen> listener : AFTER_INIT) listener.accept(this);
	}

	protected void init() {}
	public void added() {}
	public void removed() {}
	public void tick() {}
	public boolean isPauseScreen() { return true; }
	public boolean shouldCloseOnEsc() { return true; }
	public void onClose() { minecraft.gui.setScreen(null); }

	protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	protected <T extends GuiEventListener> T addWidget(T widget) {
		children.add(widget);
		return widget;
	}

	protected void removeWidget(GuiEventListener widget) {
		renderables.remove(widget);
		children.remove(widget);
		if (focused == widget) setFocused(null);
	}

	protected void clearWidgets() {
		renderables.clear();
		children.clear();
	}

	public List<GuiEventListener> children() { return children; }
	public GuiEventListener getFocused() { return focused; }

	public void setFocused(GuiEventListener listener) {
		if (focused == listener) return;
		if (focused != null) focused.setFocused(false);
		if (listener != null) listener.setFocused(true);
		focused = listener;
	}

	protected void setInitialFocus(GuiEventListener listener) { setFocused(listener); }
	public void setDragging(boolean dragging) { this.dragging = dragging; }
	@Override public void setFocused(boolean focused) {}
	@Override public boolean isFocused() { return true; }

	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractBackground(graphics, mouseX, mouseY, partialTick);
		for (AbstractWidget widget : List.copyOf(renderables)) widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
	}

	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
	}

	/** The first child that takes the click gets the focus; a left click starts a drag. */
	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		for (GuiEventListener child : List.copyOf(children)) {
			if (child.mouseClicked(event, doubleClick)) {
				setFocused(child);
				if (event.button() == 1) setDragging(true);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (event.button() == 1 && dragging) {
			setDragging(false);
			if (focused != null) return focused.mouseReleased(event);
		}
		return false;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		return focused != null && dragging && event.button() == 1 && focused.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
		for (GuiEventListener child : List.copyOf(children)) if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
		return false;
	}

	/** Esc (41) closes the screen; other keys go to the focused child. */
	@Override
	public boolean keyPressed(KeyEvent event) {
		// Tab and arrow keys do not move focus here, unlike Minecraft, whose screens pass focus
		// between widgets with them.
		if (event.isEscape() && shouldCloseOnEsc()) { onClose(); return true; }
		return focused != null && focused.keyPressed(event);
	}

	@Override public boolean keyReleased(KeyEvent event) { return focused != null && focused.keyReleased(event); }
	@Override public boolean charTyped(CharacterEvent event) { return focused != null && focused.charTyped(event); }
}
