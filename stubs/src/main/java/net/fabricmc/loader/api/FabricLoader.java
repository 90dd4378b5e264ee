// Stand-in for Fabric (net.fabricmc): the loader, reading fabric.mod.json from the class path and creating its entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Knows only the one fabric.mod.json on the class path plus the ids the host passes, so
 * isModLoaded is false for Fabric's built-in ids such as fabricloader and java unless the host
 * passes them, and an entrypoint class that cannot be found is skipped with a printed notice,
 * where Fabric's loader throws.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final JsonObject metadata;
    private final Set<String> mods = new LinkedHashSet<>();
    private final Map<String, List<Object>> entrypoints = new HashMap<>();
    private Path gameDir = Path.of(".");

    private FabricLoader() {
        try (Reader in = new InputStreamReader(FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            metadata = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        mods.add(metadata.get("id").getAsString());
        mods.add("minecraft");
    }

    public static FabricLoader getInstance() { return INSTANCE; }

    /** Host: the game folder and the ids of the other mods to report as loaded. */
    public void setup(Path gameDir, Collection<String> otherMods) { this.gameDir = gameDir; mods.addAll(otherMods); }

    public boolean isModLoaded(String id) { return mods.contains(id); }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** The entrypoint objects under a key, created once; a class missing from this build is left out with a notice. */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        return (List<T>) entrypoints.computeIfAbsent(key, k -> {
            List<Object> made = new ArrayList<>();
            JsonElement names = metadata.getAsJsonObject("entrypoints").get(k);
            if (names != null) for (JsonElement name : names.getAsJsonArray()) {
                try {
                    made.add(type.cast(Class.forName(name.getAsString(), true, FabricLoader.class.getClassLoader()).getConstructor().newInstance()));
                } catch (ClassNotFoundException ex) {
                    System.out.println("[fabric] entrypoint " + k + " left out: " + name.getAsString() + " is not in this build");
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("entrypoint " + name.getAsString(), ex);
                }
            }
            return made;
        });
    }
}
