package net.lorvifen.minigames.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Moves games that older versions kept in the editor root's lorvifen_minigames folder into the data root. */
public final class GameStorageMigration {
    /**
     * Every readable game file up to one folder deep keeps its relative path under games/. A file
     * whose target already exists, or that does not read as a game, is left in place.
     */
    public static void migrateToAddon(Path editorRoot, Path dataRoot) throws IOException {
        Path legacy = editorRoot.resolve("lorvifen_minigames");
        if (!Files.isDirectory(legacy)) return;
        Path games = MinigameStoragePaths.games(dataRoot);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(legacy, 2)) {
            files = walk.filter(Files::isRegularFile).filter(file -> file.getFileName().toString().endsWith(".json")).toList();
        }
        for (Path file : files) {
            try {
                GameDocument.read(Files.readString(file, StandardCharsets.UTF_8));
            } catch (RuntimeException | IOException invalid) {
                continue;
            }
            Path target = games.resolve(legacy.relativize(file).toString());
            if (Files.exists(target)) continue;
            Files.createDirectories(target.getParent());
            Files.move(file, target);
        }
    }

    private GameStorageMigration() {}
}
