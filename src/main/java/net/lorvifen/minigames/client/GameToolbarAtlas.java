/*
 * Draws the back and forward arrows from one atlas texture, centred in the given box.
 */
package net.lorvifen.minigames.client;

import com.mojang.math.Axis;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class GameToolbarAtlas {
	private static final Identifier ATLAS = Identifier.parse("lorvifen_minigames:textures/gui/editor_navigation.png");

	static boolean navigation(GuiGraphicsExtractor g, int x, int y, int w, int h, Object icon, boolean active) {
		// Icons are matched by their toString text, and any other icon returns false so the caller
		// draws it.
		if (!icon.toString().equals("BACK") && !icon.toString().equals("FORWARD")) return false;
		g.pose().pushMatrix();
		PortGui.translate(g, x + w / 2f, y + h / 2f);
		// BACK reuses the forward sprite turned 180 degrees about the box centre.
		if (icon.toString().equals("BACK")) PortGui.mulPose(g, Axis.ZP.rotationDegrees(180f));
		// Drawing at -8,-8 centres the 16x16 sprite on the translated origin.
		PortGui.blit(g, ATLAS, -8, -8, 16, 16, active ? 59f : 93f, 123f, 16, 16, 256, 256);
		g.pose().popMatrix();
		return true;
	}

	private GameToolbarAtlas() {
	}
}
