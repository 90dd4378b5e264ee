// Stand-in for Minecraft (net.minecraft), client: the GUI render state; submitted textured quads are painted as placeholders, pictures-in-picture are kept only.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
	private final BiConsumer<ScreenRectangle, ScreenRectangle> painter;
	public final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

	/** The painter gets each element's bounds and scissor, both in screen space. */
	public GuiRenderState(BiConsumer<ScreenRectangle, ScreenRectangle> painter) { this.painter = painter; }

	public void addGuiElement(GuiElementRenderState element) {
		if (element.bounds() != null) painter.accept(element.bounds(), element.scissorArea());
	}

	public void addPicturesInPictureState(PictureInPictureRenderState state) { picturesInPicture.add(state); }
}
