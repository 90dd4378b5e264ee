// Stand-in for Minecraft (net.minecraft), client: keeps submitted draws by order; they are never drawn.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.util.FormattedCharSequence;

/**
 * Files every submit under order 0 and never draws it, while the game's storage keeps one
 * collection per order.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
	private final Map<Integer, List<Object>> submitsPerOrder = new TreeMap<>();

	public Map<Integer, List<Object>> getSubmitsPerOrder() { return submitsPerOrder; }
	public void submit(Object node) { submitsPerOrder.computeIfAbsent(0, order -> new ArrayList<>()).add(node); }

	@Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) { submit(type); }
	@Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean shadow, Font.DisplayMode mode, int light, int color, int background, int outline) { submit(text); }
}
