// Stand-in for Minecraft (net.minecraft), client: a named key binding that counts its presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public class KeyMapping {
	private static final List<KeyMapping> ALL = new ArrayList<>();

	public record Category(Identifier id) {
		public static Category register(Identifier id) { return new Category(id); }
	}

	private final int key;
	private int clickCount;

	/** key is the SDL scancode of the default key. */
	public KeyMapping(String name, int key, Category category) {
		this.key = key;
		ALL.add(this);
	}


	/** A press of the key: every mapping on it counts one click. */
	public static void click(int key) {
		for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++;
	}

	public boolean consumeClick() {
		if (clickCount == 0) return false;
		clickCount--;
		return true;
	}
}
