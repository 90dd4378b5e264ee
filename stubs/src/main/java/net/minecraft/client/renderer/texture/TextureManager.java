// Stand-in for Minecraft (net.minecraft), client: textures by id; an unknown id gets a plain texture.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		AbstractTexture old = textures.put(id, texture);
		if (old != null && old != texture) old.close();
	}

	/** Ids under textures/atlas/ are texture atlases. */
	public AbstractTexture getTexture(Identifier id) { return textures.computeIfAbsent(id, key -> key.getPath().startsWith("textures/atlas/") ? new TextureAtlas() : new AbstractTexture() {}); }

	public void release(Identifier id) {
		AbstractTexture old = textures.remove(id);
		if (old != null) old.close();
	}
}
