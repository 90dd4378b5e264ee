/*
 * Resolves the folders the minigames use. The editor root comes from the RPG Maker mod when that
 * mod is loaded, and the data root sits beside it. The gui method turns a relative layout name
 * into a file inside the editor's gui folder.
 */
package net.lorvifen.minigames.runtime;

import java.nio.file.Files;
import java.nio.file.Path;

import net.lorvifen.gameeditor.LorvifenEditorPaths;
import net.lorvifen.minigames.Minigames;

public final class MinigamesPaths {
    public static Path editorRoot() {
        // Without RPG Maker the editor root falls back to config/lorvifen_rpg_maker under the working
        // directory.
        return Minigames.loaded.test("lorvifen_rpg_maker")
                ? Drm.root() : Path.of(".").toAbsolutePath().normalize().resolve("config/lorvifen_rpg_maker");
    }

    public static Path dataRoot() {
        // The data root sits beside the editor root. For example config/lorvifen_rpg_maker gives
        // config/lorvifen_minigames.
        return editorRoot().toAbsolutePath().normalize().resolveSibling("lorvifen_minigames");
    }

    public static Path gui(String relative) {
        // The pattern allows only letters, digits, underscore, slash and hyphen before .json, so
        // no ".." segment can get through; for example a/b.json resolves to the editor root's
        // gui/a/b.json.
        if (relative == null || relative.length() > 192 || !relative.endsWith(".json")
                || !relative.matches("[a-zA-Z0-9_/-]+\\.json") || relative.startsWith("/"))
            throw new IllegalArgumentException("gui path");
        Path root = editorRoot().resolve("gui").toAbsolutePath().normalize();
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root)) throw new IllegalArgumentException("gui path");
        // Every path component from the file up to and including the gui root is checked, so a
        // link anywhere inside that tree is rejected.
        for (Path path = file; path != null && path.startsWith(root); path = path.getParent()) {
            if (Files.isSymbolicLink(path)) throw new IllegalArgumentException("gui path");
        }
        return file;
    }

    private static final class Drm {
        /**
         * Reached only when lorvifen_rpg_maker is loaded.
         */
        static Path root() {
            return LorvifenEditorPaths.editorRoot();
        }
    }

    private MinigamesPaths() {
    }
}
