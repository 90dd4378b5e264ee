// Stand-in for Minecraft (net.minecraft), client: the selected language (always en_us), loaded from every assets/*/lang/en_us.json.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
	public String getSelected() { return "en_us"; }

	/** Makes the en_us tables of all namespaces the current language. */
	public void onResourceManagerReload(ResourceManager resources) {
		Map<String, String> table = new HashMap<>();
		for (Resource file : resources.listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
			try (Reader reader = file.openAsReader()) {
				for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) table.put(entry.getKey(), entry.getValue().getAsString());
			} catch (IOException | RuntimeException ignored) {}
		}
		Language.inject(new Language(table));
	}
}
