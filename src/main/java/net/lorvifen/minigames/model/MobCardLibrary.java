package net.lorvifen.minigames.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Custom MWENT cards stored one per file as <id>.json ({revision, archived, card}). Every save
 * must name the revision it was based on; a new card is based on revision -1.
 */
public final class MobCardLibrary {
    public record Entry(MobCards.Card card, long revision, boolean archived) {}

    private final Path directory;
    private final TreeMap<Integer, Entry> entries = new TreeMap<>();
    private final List<String> problems = new ArrayList<>();

    public MobCardLibrary(Path directory) { this.directory = directory; }

    /** Reads every card file; files that fail to read or validate are skipped and listed in problems(). */
    public synchronized void load() throws IOException {
        entries.clear();
        problems.clear();
        Files.createDirectories(directory);
        List<Path> files;
        try (Stream<Path> list = Files.list(directory)) {
            files = list.filter(file -> file.getFileName().toString().endsWith(".json")).sorted().toList();
        }
        for (Path file : files) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
                MobCards.Card card = GameDocument.JSON.fromJson(root.get("card"), MobCards.Card.class);
                if (card == null || !MobCustomCards.custom(card.id()) || !file.getFileName().toString().equals(card.id() + ".json"))
                    throw new IllegalArgumentException("card id");
                MobCardCatalog.validateDefinition(card);
                entries.put(card.id(), new Entry(card, root.get("revision").getAsLong(), root.has("archived") && root.get("archived").getAsBoolean()));
            } catch (IOException | RuntimeException invalid) {
                problems.add(file.getFileName() + ": " + invalid.getMessage());
            }
        }
    }

    public synchronized List<String> problems() { return List.copyOf(problems); }
    public synchronized List<Entry> entries() { return List.copyOf(entries.values()); }
    public synchronized Entry get(int id) { return entries.get(id); }

    /** Throws card_authoring_stale when the stored revision (-1 for none) is not the given one. */
    public synchronized Entry save(MobCards.Card card, long revision, boolean archived) throws IOException {
        if (!MobCustomCards.custom(card.id())) throw new IllegalArgumentException("card_authoring_invalid");
        Entry previous = entries.get(card.id());
        if ((previous == null ? -1L : previous.revision()) != revision) throw new IllegalArgumentException("card_authoring_stale");
        Entry entry = new Entry(card, revision + 1L, archived);
        JsonObject root = new JsonObject();
        root.addProperty("revision", entry.revision());
        root.addProperty("archived", archived);
        root.add("card", GameDocument.JSON.toJsonTree(card));
        GameRuleStorage.write(directory.resolve(card.id() + ".json"), GameDocument.JSON.toJson(root));
        entries.put(card.id(), entry);
        return entry;
    }

    /** The lowest custom id without a card; card_library_full when all are taken. */
    public synchronized int next() {
        for (int id = MobCustomCards.FIRST; id < MobCustomCards.FIRST + MobCustomCards.LIMIT; id++) if (!entries.containsKey(id)) return id;
        throw new IllegalArgumentException("card_library_full");
    }
}
