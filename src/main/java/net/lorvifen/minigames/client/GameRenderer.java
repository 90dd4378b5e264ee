/*
 * Draws a minigame board into a GUI extractor. The main entry fills a dark backdrop, clips to the
 * board rectangle and hands off to a per-type renderer, and it releases the clip in a finally
 * block. All clipping goes through one pattern: scissor maps the rectangle through the current
 * pose into screen space and flushes pending draws before clipping, and endScissor flushes again
 * before removing the clip, so only quads queued in between are clipped. Item icons are looked up
 * by registry name through a bounded, access-ordered cache. The class also draws the slots lever
 * and tests hits on it, and supplies a theme colour and translated UI strings.
 */
package net.lorvifen.minigames.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.lorvifen.minigames.engine.GameView;
import net.lorvifen.minigames.model.BoardGeometry;
import net.lorvifen.minigames.model.GameDocument;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.joml.Quaternionf;
import org.joml.Vector2f;

final class GameRenderer {
	/**
	 * The bounded flag is true only for parsed ids outside the "minecraft" namespace, and
	 * item(String, ...) clips only those icons to their square.
	 */
	private record Icon(ItemStack stack, boolean bounded) {
	}

	/**
	 * The third constructor argument makes the map access-ordered, so get() moves an entry to the
	 * end and the iterator's first key is the least recently used one; icon() evicts that key when
	 * 256 entries are present.
	 */
	private static final Map<String, Icon> ICONS = new LinkedHashMap<>(32, 0.75F, true);

	static void clearItems() {
		ICONS.clear();
	}

	/**
	 * Names that fail to parse and names that resolve to air both fall back to paper; "not a
	 * name!" gives paper with bounded false, because the id is null. The fallback is cached under
	 * the requested name, so later lookups skip the registry.
	 */
	private static Icon icon(String name) {
		Icon cached = ICONS.get(name);
		if (cached != null)
			return cached;
		Identifier id = Identifier.tryParse(name);
		Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
		if (item == Items.AIR)
			item = Items.PAPER;
		Icon result = new Icon(new ItemStack(item), id != null
				&& !id.getNamespace().equals("minecraft"));
		// Eviction happens before the put, so the cache never holds more than 256 entries.
		if (ICONS.size() >= 256)
			ICONS.remove(ICONS.keySet().iterator().next());
		ICONS.put(name, result);
		return result;
	}

	static int palette(GameDocument d) {
		// The gold colour is used only when the theme is exactly "cobblemon"; every other theme
		// gets the blue one.
		return d.theme.equals("cobblemon") ? 0xFFECC15A : 0xFF70BCD1;
	}

	static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v,
			int x, int y, int w, int h) {
		extractRenderState(g, d, v, x, y, w, h, 40);
	}

	static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v,
			int x, int y, int w, int h, int cardSize) {
		// Without a pointer position, the mouse is assumed to be at the board's horizontal centre,
		// a third of the way down, with no recoil and no aiming; for x=0, w=300, h=90 this gives
		// mx=150, my=30.
		extractRenderState(g, d, v, x, y, w, h, cardSize, x + w / 2, y + h / 3, 0,
				false);
	}

	static void extractRenderState(GuiGraphicsExtractor g, GameDocument d, GameView v,
			int x, int y, int w, int h, int cardSize, int mx, int my, float recoil,
			boolean aiming) {
		g.fill(x, y, x + w, y + h, 0xFF0D141D);
		scissor(g, x, y, x + w, y + h);
		try {
			// The three classic types share one renderer. An unlisted type leaves only the
			// backdrop, which is still clipped and unclipped.
			switch (d.type) {
				case "monty" -> ClassicRenderer.extractRenderState(g, d, v, x, y, w, h, cardSize);
				case "slots" -> ClassicRenderer.extractRenderState(g, d, v, x, y, w, h, cardSize);
				case "memory" -> ClassicRenderer.extractRenderState(g, d, v, x, y, w, h, cardSize);
				case "russian_roulette" -> RussianRouletteRenderer
						.extractRenderState(g, d, v, x, y, w, h);
				case "snake" -> SnakeRenderer.extractRenderState(g, d, v, x, y, w, h);
				case "roulette" -> RouletteRenderer.extractRenderState(g, d, v, x, y, w, h, mx, my);
				case "mob_battle" -> MobBattleRenderer
						.extractRenderState(g, d, v, x, y, w, h, mx, my);
				case "shooting" -> ShootingRenderer
						.extractRenderState(g, d, v, x, y, w, h, mx, my, recoil, aiming);
				case "whack", "timing", "highlow" -> ArcadeRenderer.extractRenderState(g, d, v, x, y, w, h);
				default -> {
				}
			}
		} finally {
			endScissor(g);
		}
	}

	static boolean leverHit(double mx, double my, int x, int y, int w, int h) {
		int pivotX = BoardGeometry.slotsLeverX(x, y, w, h);
		int pivotY = BoardGeometry.slotsLeverY(x, y, w, h);
		// The box runs from 18 left to 28 right of the pivot and from 70 above to 12 below it,
		// covering the handle and knob drawn above the pivot; a pivot at (500,200) accepts x
		// 482–528 and y 130–212.
		return mx >= pivotX - 18 && mx <= pivotX + 28 && my >= pivotY - 70 && my <= pivotY + 12;
	}

	static void lever(GuiGraphicsExtractor g, GameDocument d, int x, int y, GameView view) {
		GameAssetArt.surface(g, d, "lever_base", x - 12, y - 10, 25, 21);
		GameAssetArt.surface(g, d, "lever_plate", x - 8, y - 6, 17, 13);
		// Progress rises from 0 to 1 over 12 animation ticks of the "pull" phase, and the sine
		// swings the handle out and back, peaking at 110° after 6 ticks. For example, 3 ticks
		// gives sin(π/4)·110 ≈ 77.8°, and the min() keeps the angle at 0 from tick 12 on.
		float progress = view.phase.equals("pull") ? Math.min(1, view.animationTicks / 12F) : 0;
		float angle = (float) Math.sin(Math.PI * progress) * 110F;
		g.pose().pushMatrix();
		PortGui.translate(g, x, y, 20);
		PortGui.mulPose(g, new Quaternionf().rotateZ((float) Math.toRadians(angle)));
		GameAssetArt.surface(g, d, "lever_handle", -3, -54, 7, 54);
		GameAssetArt.surface(g, d, "lever_knob", -9, -65, 19, 17);
		// Flush deferred handle quads before removing their rotation/translation entries.
		g.nextStratum();
		g.pose().popMatrix();
	}

	static void scissor(GuiGraphicsExtractor g, int x1, int y1, int x2, int y2) {
		Matrix3x2fStack pose = g.pose();
		// All four corners are transformed because a rotated or scaled pose can put any corner at
		// an extreme; floor and ceil widen the box so partly covered pixels stay inside.
		Vector2f a = pose.transformPosition(x1, y1, new Vector2f());
		Vector2f b = pose.transformPosition(x2, y1, new Vector2f());
		Vector2f c = pose.transformPosition(x1, y2, new Vector2f());
		Vector2f d = pose.transformPosition(x2, y2, new Vector2f());
		int left = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x)));
		int top = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y)));
		int right = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x)));
		int bottom = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y)));
		// Flushing first keeps draws queued before this call out of the new clip.
		g.nextStratum();
		pose.pushMatrix();
		// The bounds are already in screen space, so the pose is reset for enableScissor, and the
		// finally block restores it even if enabling throws.
		pose.identity();
		try {
			g.enableScissor(left, top, right, bottom);
		} finally {
			pose.popMatrix();
		}
	}

	static void endScissor(GuiGraphicsExtractor g) {
		// Submit pending draws before the scissor is removed.
		g.nextStratum();
		g.disableScissor();
	}

	/**
	 * The key gets the "ui.lorvifen_minigames." prefix and is resolved straight to a plain string
	 * in the current language.
	 */
	static String ComponentText(String key) {
		return Component.translatable("ui.lorvifen_minigames." + key).getString();
	}

	/**
	 * Item models span 16 units, so scaling by size/16 fills the square; size 32 gives scale 2.
	 */
	static void item(GuiGraphicsExtractor g, String name, int x, int y, int size) {
		Icon icon = icon(name);
		boolean bounded = icon.bounded;
		if (bounded)
			scissor(g, x, y, x + size, y + size);
		g.pose().pushMatrix();
		try {
			PortGui.translate(g, x, y);
			PortGui.scale(g, size / 16F, size / 16F);
			g.item(icon.stack, 0, 0);
			if (bounded)
				g.nextStratum(); // consume the managed scissor before popping its bounds
		} finally {
			g.pose().popMatrix();
			if (bounded)
				endScissor(g);
		}
	}

	/**
	 * This variant always clips, unlike the name-based one, which clips only non-"minecraft"
	 * items.
	 */
	static void item(GuiGraphicsExtractor g, ItemStack stack, int x, int y, int size) {
		scissor(g, x, y, x + size, y + size);
		g.pose().pushMatrix();
		try {
			PortGui.translate(g, x, y);
			PortGui.scale(g, size / 16F, size / 16F);
			g.item(stack, 0, 0);
			g.nextStratum();
		} finally {
			g.pose().popMatrix();
			endScissor(g);
		}
	}
}
