// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the editor's data root.
package net.lorvifen.gameeditor;

import java.nio.file.Path;

public final class LorvifenEditorPaths {
    /** The editor keeps its data in config/lorvifen_rpg_maker under the game folder (the working directory). */
    public static Path editorRoot() { return Path.of(".").toAbsolutePath().normalize().resolve("config/lorvifen_rpg_maker"); }

    private LorvifenEditorPaths() {}
}
