/*
 * Draws a tooltip box near the mouse. It delegates to the editor's renderer only when the editor's
 * style and atlas match this mod's config. Otherwise it wraps, sizes, clamps and draws the text
 * locally, above the flyout layer.
 */
package net.lorvifen.minigames.client;

import java.util.ArrayList;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

final class GameHoverUi {  static void draw(GuiGraphicsExtractor g, Font font, String title, String body, int mouseX, int mouseY, int width, int height) {
		Object editorStyle = DrmClientAccess.call("net.lorvifen.gameeditor.client.ClientUiStyleSettings", "current");
		Object editorAtlas = DrmClientAccess.call("net.lorvifen.gameeditor.client.ClientUiStyleSettings", "atlasVariant");
		// The editor style's string form must be TEXTURE when sprites are on, or DRAWING when they
		// are off.
		boolean sameStyle = String.valueOf(editorStyle).equals(MinigamesClientConfig.uiSprites() ? "TEXTURE" : "DRAWING");
		// The atlas is compared only when sprites are enabled.
		boolean sameAtlas = !MinigamesClientConfig.uiSprites() || MinigamesClientConfig.uiAtlas().equals(DrmClientAccess.callOn(editorAtlas, "id"));
		// Only delegate to the editor's renderer when its style matches ours.
		if (sameStyle && sameAtlas) { Object r = DrmClientAccess.call("net.lorvifen.gameeditor.api.client.EditorHoverTextUi", "draw", g, font, title, body, mouseX, mouseY, width, height); if (r != DrmClientAccess.MISSING) return; }
		// The wrap width is 32..300; the body is split on '|' or newline with -1 keeping trailing
		// parts, and empty parts become a space, so "a||b" gives three lines with a blank middle
		// one.
		int maxWidth = Math.max(32, Math.min(300, width - 24)); ArrayList<FormattedCharSequence> lines = new ArrayList<FormattedCharSequence>(); if (!title.isBlank()) lines.addAll(font.split(Component.literal(title), maxWidth)); if (!body.isBlank()) for (String part:body.split("[|\\n]", -1)) lines.addAll(font.split(Component.literal(part.isEmpty() ? " " : part), maxWidth));
		// The box is 16 wider than the longest line and lines*lineHeight+14 tall; with no lines it
		// is 16x14.
		int boxW = lines.stream().mapToInt(font::width).max().orElse(0) + 16, boxH = lines.size() * font.lineHeight + 14;
		// The box sits 12 right of and 14 below the cursor with a 6-pixel screen margin; the 6
		// minimum is applied last and wins when the box is larger than the screen.
		int x = Math.max(6, Math.min(mouseX + 12, width - boxW - 6)), y = Math.max(6, Math.min(mouseY + 14, height - boxH - 6));
		// The translation of 20 above LAYER_Z puts the tooltip over open flyouts.
		g.pose().pushMatrix(); PortGui.translate(g, 0, 0, GameFlyoutUi.LAYER_Z + 20); g.nextStratum(); g.fill(x, y, x + boxW, y + boxH, 0xFF171B22); g.nextStratum(); GameUiSkin.drawClientFlyoutPanel(g, x, y, boxW, boxH, 0xFF171B22, 0xFF617080);
		// The scissor inset of 6 pixels, also limited by the screen bottom minus 6, clips text
		// that overflows the box.
		g.nextStratum(); GameRenderer.scissor(g, x + 6, y + 6, x + boxW - 6, Math.min(height - 6, y + boxH - 6)); int lineY = y + 7; for (FormattedCharSequence line:lines) { g.text(font, line, x + 8, lineY, 0xFFE5EAF1, false); lineY += font.lineHeight; } GameRenderer.endScissor(g);
		// Matches the push at the start of local drawing.
		g.pose().popMatrix();
	} private GameHoverUi() {} }
