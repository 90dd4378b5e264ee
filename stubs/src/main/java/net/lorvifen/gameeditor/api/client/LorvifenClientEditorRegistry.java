// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the client screens behind the editor list's entries.
package net.lorvifen.gameeditor.api.client;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** entity is the NPC the editor was opened for (-1 for none); mode names the source the editor starts from. */
public final class LorvifenClientEditorRegistry {
    @FunctionalInterface public interface Opener { void open(int entity, JsonObject document); }
    @FunctionalInterface public interface SourceOpener { void open(int entity, JsonObject document, String mode); }

    private static final Map<String, Opener> OPENERS = new ConcurrentHashMap<>();
    private static final Map<String, SourceOpener> SOURCES = new ConcurrentHashMap<>();

    public static void register(String editor, Opener opener) { OPENERS.put(editor, opener); }
    public static void registerSource(String editor, SourceOpener opener) { SOURCES.put(editor, opener); }
    public static Map<String, Opener> editors() { return Map.copyOf(OPENERS); }
    /** Opens an editor; a mode goes to its source opener when it has one. Returns false for an unknown editor. */
    public static boolean open(String editor, int entity, JsonObject document, String mode) {
        if (mode != null && !mode.isEmpty() && SOURCES.containsKey(editor)) { SOURCES.get(editor).open(entity, document, mode); return true; }
        Opener opener = OPENERS.get(editor);
        if (opener != null) opener.open(entity, document);
        return opener != null;
    }

    private LorvifenClientEditorRegistry() {}
}
