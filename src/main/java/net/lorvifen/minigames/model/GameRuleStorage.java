package net.lorvifen.minigames.model;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Authored game documents under the data root, one file per game at games/<type>/<id>.json.
 * Files saved by older versions directly in games/ are still read until groupByGame moves them.
 */
public final class GameRuleStorage {
    static String checkedId(String id) {
        if (id == null || !id.matches("[a-z0-9][a-z0-9_-]{0,63}")) throw new IllegalArgumentException("id");
        return id;
    }

    /** The stored file of a game: the typed file if there is one, otherwise the ungrouped games/<id>.json. */
    public static Path file(Path dataRoot, String id) {
        Path games = MinigameStoragePaths.games(dataRoot);
        for (String type : GameDocument.TYPES) {
            Path typed = MinigameStoragePaths.typedGame(dataRoot, type, id);
            if (Files.isRegularFile(typed)) return typed;
        }
        return games.resolve(checkedId(id) + ".json");
    }

    /** Maps a json path relative to games/ (as a file picker stores it, e.g. monty/monty.json) to its game id. */
    public static String id(Path dataRoot, String path) throws IOException {
        if (path == null || !path.endsWith(".json")) throw new IllegalArgumentException("path");
        Path games = MinigameStoragePaths.games(dataRoot).toAbsolutePath().normalize();
        Path file = games.resolve(path).normalize();
        if (!file.startsWith(games) || file.equals(games)) throw new IllegalArgumentException("path");
        String name = file.getFileName().toString();
        return checkedId(name.substring(0, name.length() - 5));
    }

    /** The stored file's path relative to games/, with '/' separators. */
    public static String relative(Path dataRoot, String id) throws IOException {
        Path file = file(dataRoot, id);
        if (!Files.isRegularFile(file)) throw new NoSuchFileException(file.toString());
        return MinigameStoragePaths.games(dataRoot).relativize(file).toString().replace('\\', '/');
    }

    /**
     * Reads the stored game. A bundled preset id with no file of its own loads the preset; any other
     * id without a file throws NoSuchFileException.
     */
    public static GameDocument load(Path dataRoot, String id) throws IOException {
        Path file = file(dataRoot, id);
        if (Files.isRegularFile(file)) return GameDocument.read(Files.readString(file, StandardCharsets.UTF_8));
        if (GamePresets.entries().stream().anyMatch(entry -> entry.id().equals(id))) return GamePresets.load(id);
        throw new NoSuchFileException(file.toString());
    }

    /**
     * Validates and writes the document to games/<type>/<id>.json through a temporary file, then
     * removes copies of the same id kept elsewhere (ungrouped or under a previous type).
     */
    public static void save(Path dataRoot, GameDocument doc) throws IOException {
        doc.validate();
        Path target = MinigameStoragePaths.typedGame(dataRoot, doc.type, doc.id);
        write(target, GameDocument.JSON.toJson(doc));
        Files.deleteIfExists(MinigameStoragePaths.games(dataRoot).resolve(doc.id + ".json"));
        for (String type : GameDocument.TYPES) {
            if (!type.equals(doc.type)) Files.deleteIfExists(MinigameStoragePaths.typedGame(dataRoot, type, doc.id));
        }
    }

    /** Ids of every stored game file, typed or ungrouped, sorted and without duplicates. */
    public static List<String> list(Path dataRoot) throws IOException {
        Path games = MinigameStoragePaths.games(dataRoot);
        if (!Files.isDirectory(games)) return List.of();
        try (Stream<Path> files = Files.walk(games, 2)) {
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getParent().equals(games)
                            || GameDocument.TYPES.contains(file.getParent().getFileName().toString()))
                    .map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".json"))
                    .map(name -> name.substring(0, name.length() - 5))
                    .filter(id -> id.matches("[a-z0-9][a-z0-9_-]{0,63}"))
                    .distinct().sorted().toList();
        }
    }

    /**
     * Moves ungrouped games/<id>.json files into their type folder. A file that does not read as a
     * game, or whose typed file already exists, stays where it is.
     */
    public static void groupByGame(Path dataRoot) throws IOException {
        Path games = MinigameStoragePaths.games(dataRoot);
        if (!Files.isDirectory(games)) return;
        List<Path> loose = new ArrayList<>();
        try (Stream<Path> files = Files.list(games)) {
            files.filter(Files::isRegularFile).filter(file -> file.getFileName().toString().endsWith(".json")).forEach(loose::add);
        }
        for (Path file : loose) {
            String name = file.getFileName().toString();
            Path target;
            try {
                target = MinigameStoragePaths.typedGame(dataRoot,
                        GameDocument.read(Files.readString(file, StandardCharsets.UTF_8)).type, name.substring(0, name.length() - 5));
            } catch (RuntimeException | IOException invalid) {
                continue;
            }
            if (Files.exists(target)) continue;
            Files.createDirectories(target.getParent());
            Files.move(file, target);
        }
    }

    static void write(Path target, String text) throws IOException {
        Files.createDirectories(target.getParent());
        Path temp = Files.createTempFile(target.getParent(), ".minigames-", ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private GameRuleStorage() {}
}
