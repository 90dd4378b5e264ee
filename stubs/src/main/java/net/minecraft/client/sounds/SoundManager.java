// Stand-in for Minecraft (net.minecraft), client: plays sounds (silently) and knows the sound events of every sounds.json on the class path.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
	public static final Sound EMPTY_SOUND = new Sound(Identifier.withDefaultNamespace("empty"), 1, 1, 1, Sound.Type.FILE, false, false, 16);

	private Map<Identifier, WeighedSoundEvents> events;
	private final Set<SoundInstance> playing = Collections.newSetFromMap(new java.util.IdentityHashMap<>());

	/** Reads assets/NAMESPACE/sounds.json for every namespace folder found on the class path. */
	private Map<Identifier, WeighedSoundEvents> events() {
		if (events != null) return events;
		events = new HashMap<>();
		try {
			var roots = SoundManager.class.getClassLoader().getResources("assets");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				// Only folders on disk are read, so assets inside a jar are skipped, whereas the
				// game loads sounds.json through its resource packs.
				if (!root.getProtocol().equals("file")) continue;
				java.io.File[] namespaces = new java.io.File(root.toURI()).listFiles(java.io.File::isDirectory);
				if (namespaces != null) for (java.io.File namespace : namespaces) read(namespace.getName(), new java.io.File(namespace, "sounds.json"));
			}
		} catch (IOException | java.net.URISyntaxException ignored) {}
		return events;
	}

	private void read(String namespace, java.io.File file) {
		if (!file.isFile()) return;
		try (Reader reader = new InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
				List<Sound> sounds = new ArrayList<>();
				JsonObject definition = entry.getValue().getAsJsonObject();
				if (definition.has("sounds")) for (JsonElement sound : definition.getAsJsonArray("sounds")) {
					String name = sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString();
					boolean stream = sound.isJsonObject() && sound.getAsJsonObject().has("stream") && sound.getAsJsonObject().get("stream").getAsBoolean();
					// Every entry gets volume, pitch and weight 1, type FILE and distance 16,
					// ignoring those keys, which the game reads from the entry.
					sounds.add(new Sound(Identifier.parse(name.contains(":") ? name : namespace + ":" + name), 1, 1, 1, Sound.Type.FILE, stream, false, 16));
				}
				events.put(Identifier.fromNamespaceAndPath(namespace, entry.getKey()), new WeighedSoundEvents(sounds));
			}
		} catch (IOException | RuntimeException ignored) {}
	}

	public WeighedSoundEvents getSoundEvent(Identifier id) { return events().get(id); }
	public Collection<Identifier> getAvailableSounds() { return events().keySet(); }

	public void play(SoundInstance sound) {
		sound.getOrResolve(this);
		// Stays active until stop is called, while the game drops a sound once it finishes
		// playing.
		playing.add(sound);
	}

	public void stop(SoundInstance sound) { playing.remove(sound); }
	public boolean isActive(SoundInstance sound) { return playing.contains(sound); }
}
