/*
 * Keeps rectangular hover regions whose title and body text are supplied lazily, and mirrors each
 * change to an editor hover controller created through DrmClientAccess. clearRegions and addRegion
 * define what later extractRenderState calls test. At render time a Boolean returned by the
 * controller is final; otherwise the local list is hit-tested and GameHoverUi draws the tooltip.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class GameHoverText {  private record Region(int x, int y, int w, int h, java.util.function.Supplier<String> title, java.util.function.Supplier<String> body) {}
	private final Object drm = DrmClientAccess.create("net.lorvifen.gameeditor.api.client.EditorHoverTextController");
	private final List<Region> regions = new ArrayList<>();
	private boolean enabled = true;
	void clearRegions() { regions.clear(); DrmClientAccess.callOn(drm, "clearRegions"); }
	/**
	 * The empty title means only body lines are drawn.
	 */
	void addRegion(int x, int y, int w, int h, Supplier<String> body) { addRegion(x, y, w, h, () -> "", body); }
	void addRegion(int x, int y, int w, int h, Supplier<String> title, Supplier<String> body) { regions.add(new Region(x, y, w, h, title, body)); DrmClientAccess.callOn(drm, "addRegion", x, y, w, h, title, body); }
	/**
	 * toggle goes through setEnabled so the controller receives the new state too.
	 */
	boolean enabled() { return enabled; } void setEnabled(boolean value) { this.enabled = value; DrmClientAccess.callOn(drm, "setEnabled", value); } void toggle() { setEnabled(!enabled); }
        int regionCount() { return regions.size(); }
	boolean extractRenderState(GuiGraphicsExtractor g, Font font, int mouseX, int mouseY, int width, int height, boolean modalOpen) {
		// Any non-Boolean result, including MISSING, falls through to local handling.
		Object rendered = DrmClientAccess.callOn(drm, "render", g, font, mouseX, mouseY, width, height, modalOpen); if (rendered instanceof Boolean value) return value;
                if (!enabled || modalOpen) return false;
                // Topmost (last added) region wins.
                for (int i = regions.size() - 1; i >= 0; i--) { Region r = regions.get(i); if (mouseX >= r.x && mouseY >= r.y && mouseX < r.x + r.w && mouseY < r.y + r.h) { String title = r.title.get(), body = r.body.get(); if (title.isBlank() && body.isBlank()) return false; GameHoverUi.draw(g, font, title, body, mouseX, mouseY, width, height); return true; } }
                return false; }
}
