/*
 * Base for the game screens that lay out content on a logical canvas of at least 960 by 540 units
 * and scale it down to fit smaller windows. init recomputes the scale and the logical size, then
 * clears widgets and hover regions before the subclass build runs, so build always sees the
 * current size. Rendering applies the same scale to the pose, and mouse coordinates are divided by
 * it before they reach widgets. The shared EditorChoiceMenu gets the first chance at clicks,
 * drags, wheel, key presses and typed characters.
 */
package net.lorvifen.minigames.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

abstract class ScaledGameScreen extends Screen {
	protected double scale = 1.0D;
	/**
	 * Screen size divided by the scale, rounded up so the logical canvas covers the whole window
	 * with no undrawn strip at the right or bottom.
	 */
	protected int logicalWidth = 960, logicalHeight = 540;
	protected final GameHoverText hover = new GameHoverText();

	ScaledGameScreen(Component title) {
		super(title);
	}

	@Override
	protected final void init() {
		// Hook that runs while the previous scale and widgets are still in place.
		beforeReinit();
		this.scale = computeScale();
		this.logicalWidth = (int) Math.ceil(this.width / this.scale);
		this.logicalHeight = (int) Math.ceil(this.height / this.scale);
		// Old widgets and hover regions are dropped first so build, which runs last, can recreate
		// them at the new size without duplicates.
		clearWidgets();
		this.hover.clearRegions();
		build();
	}

	protected void beforeReinit() {
	}

	protected double computeScale() {
		// Shrinks only: a window of at least 960 by 540 gives fit 1, otherwise the tighter of the
		// two ratios.
		double fit = Math.min(1.0D, Math.min(this.width / 960.0D, this.height / 540.0D));
		double gui = this.minecraft.getWindow().getGuiScale();
		// Snaps to whole physical pixels, and the epsilon stops a product that should be 2.0 but
		// lands at 1.9999 from flooring to 1. Example: 800x450 at GUI scale 2 gives fit 0.833,
		// physical floor(1.667) = 1, scale 0.5.
		double physical = Math.floor(fit * gui + 1.0E-6D);
		// Below one physical pixel per unit the snapped value would be zero, so the unsnapped fit
		// is used.
		return physical < 1.0D ? fit : physical / gui;
	}

	final <T extends AbstractWidget> T addControl(T control) {
		return addRenderableWidget(control);
	}

	final Font uiFont() {
		return this.font;
	}

	// Event-based input is routed through the coordinate handlers, which apply the screen scale.
	@Override
	public final boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Passes the double-click flag to PortInputs so that clickLogical can read it back through
		// PortInputs.doubleClick() after the coordinates are scaled.
		PortInputs.begin(event, doubleClick);
		return mouseClicked(event.x(), event.y(), PortInputs.legacyButton(event.button()));
	}

	@Override
	public final boolean mouseReleased(MouseButtonEvent event) {
		PortInputs.begin(event, false);
		return mouseReleased(event.x(), event.y(), PortInputs.legacyButton(event.button()));
	}

	@Override
	public final boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		PortInputs.begin(event, false);
		return mouseDragged(event.x(), event.y(), PortInputs.legacyButton(event.button()), dx, dy);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		return keyPressed(event.key(), event.keycode(), event.modifiers());
	}

	public boolean keyReleased(int key, int scan, int modifiers) {
		return super.keyReleased(new KeyEvent(key, scan, modifiers));
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		return keyReleased(event.key(), event.keycode(), event.modifiers());
	}

	@Override
	public boolean charTyped(CharacterEvent event) {
		// A code point above 65535 does not fit in a char, so it skips the char handler and the
		// choice menu and goes straight to the base screen.
		return event.codepoint() <= 65535 ? charTyped((char) event.codepoint(), 0) : super.charTyped(event);
	}

	protected abstract void build();

	protected abstract void drawBody(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

	protected void drawOverlay(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
	}

	protected boolean modal() {
		return false;
	}

	protected boolean hoverBlocked() {
		return modal() || EditorChoiceMenu.active(this);
	}

	protected void drawFrame(GuiGraphicsExtractor g) {
		g.fill(0, 0, this.logicalWidth, this.logicalHeight, 0xBD080A10);
		GameUiSkin.drawClientMainPanel(g, 6, 6, this.logicalWidth - 12, this.logicalHeight - 12, 0xFF131822, 0xFF50596A);
	}

	@Override
	public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.pose().pushMatrix();
		PortGui.scale(g, (float) this.scale, (float) this.scale);
		int lx = (int) (mouseX / this.scale), ly = (int) (mouseY / this.scale);
		drawFrame(g);
		boolean blocked = hoverBlocked();
		// While hover is blocked, the body and widgets get a far off-screen mouse so nothing under
		// the cursor highlights; the hover text still gets the real position plus the blocked
		// flag.
		int bodyX = blocked ? -10_000 : lx, bodyY = blocked ? -10_000 : ly;
		drawBody(g, bodyX, bodyY, partialTick);
		renderWidgets(g, bodyX, bodyY, partialTick);
		this.hover.extractRenderState(g, this.font, lx, ly, this.logicalWidth, this.logicalHeight, hoverBlocked());
		// Overlay and choice menu come after body, widgets and hover text so they end up on top.
		drawOverlay(g, lx, ly, partialTick);
		EditorChoiceMenu.extractRenderState(this, g);
		g.pose().popMatrix();
	}

	protected void renderWidgets(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(g, mouseX, mouseY, partialTick);
	}

	protected boolean clickLogical(double x, double y, int button) {
		return super.mouseClicked(PortInputs.mouse(x, y, button), PortInputs.doubleClick());
	}

	protected boolean releaseLogical(double x, double y, int button) {
		return super.mouseReleased(PortInputs.mouse(x, y, button));
	}

	protected boolean dragLogical(double x, double y, int button, double dx, double dy) {
		return super.mouseDragged(PortInputs.mouse(x, y, button), dx, dy);
	}

	protected boolean scrollLogical(double x, double y, double horizontal, double vertical) {
		return super.mouseScrolled(x, y, horizontal, vertical);
	}

	public final boolean mouseClicked(double x, double y, int button) {
		// The choice menu sees raw screen coordinates and can consume the click before any widget
		// does.
		if (EditorChoiceMenu.click(this, x, y, button)) return true;
		return clickLogical(x / this.scale, y / this.scale, button);
	}

	public final boolean mouseReleased(double x, double y, int button) {
		if (EditorChoiceMenu.release(this)) return true;
		return releaseLogical(x / this.scale, y / this.scale, button);
	}

	public final boolean mouseDragged(double x, double y, int button, double dx, double dy) {
		if (EditorChoiceMenu.drag(this, y)) return true;
		// Drag deltas are divided by the scale along with the position.
		return dragLogical(x / this.scale, y / this.scale, button, dx / this.scale, dy / this.scale);
	}

	@Override
	public final boolean mouseScrolled(double x, double y, double h, double v) {
		if (EditorChoiceMenu.wheel(this, v)) return true;
		return scrollLogical(x / this.scale, y / this.scale, h, v);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
	}

	protected Component text(String key) {
		return Component.translatable("ui.lorvifen_minigames." + key);
	}

	protected DrmEditorUi.SkinButton button(int x, int y, int w, String key, Runnable action) {
		// The browse key gets its label through GameUiSkin.findLabel, and each press records the
		// button with the choice menu before the action runs.
		DrmEditorUi.SkinButton b = addRenderableWidget(new DrmEditorUi.SkinButton(x, y, w, key.equals("browse") ? GameUiSkin.findLabel(text(key)) : text(key), pressed -> {
			EditorChoiceMenu.remember(this, pressed);
			action.run();
		}));
		// The region assumes a 20-unit button height, and it shows no description while the
		// button's findAction flag is set.
		this.hover.addRegion(x, y, b.getWidth(), 20, () -> b.findAction ? "" : GameControlStyle.description(b.getMessage().getString()), () -> "");
		return b;
	}

	public boolean keyPressed(int key, int scan, int mods) {
		if (EditorChoiceMenu.key(this, key)) return true;
		return super.keyPressed(new KeyEvent(key, scan, mods));
	}

	public boolean charTyped(char c, int mods) {
		if (EditorChoiceMenu.character(this)) return true;
		return super.charTyped(new CharacterEvent(c));
	}

	@Override
	public void removed() {
		// The choice menu is closed before the base removal so it does not stay tied to this
		// screen.
		EditorChoiceMenu.close(this);
		super.removed();
	}
}
