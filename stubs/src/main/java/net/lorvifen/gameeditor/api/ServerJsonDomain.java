// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: a folder of JSON documents the editor may list and pick from.
package net.lorvifen.gameeditor.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.gameeditor.LorvifenEditorPaths;

/**
 * folder is relative to the editor root; depth is how many folder levels the files may sit
 * under (1 = directly in it); grouped domains show their first folder level as groups.
 */
public record ServerJsonDomain(String id, String folder, int depth, boolean grouped) {
    public static ServerJsonDomain jsonFiles(String id, String folder, int depth, boolean grouped) { return new ServerJsonDomain(id, folder, depth, grouped); }
    public Path root() { return LorvifenEditorPaths.editorRoot().resolve(folder).normalize(); }
    /** Relative paths ('/'-separated) of the .json files, sorted; empty when the folder is missing. */
    public List<String> list() throws IOException {
        Path root = root();
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> files = Files.walk(root, depth)) {
            return files.filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(".json"))
                    .map(p -> root.relativize(p).toString().replace('\\', '/')).sorted().toList();
        }
    }
}
