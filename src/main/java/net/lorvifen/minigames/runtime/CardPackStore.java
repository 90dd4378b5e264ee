package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.cards.CardPack;

/**
 * Card packs as JSON files in the data root's card_packs folder, named by pack id. The eight built-in
 * packs (one per skin) ship as class-path data and are written there when missing.
 */
public final class CardPackStore {
    /** Display names by pack id, built on first use; saving or a reset drops it. */
    private static JsonObject names;

    public static Path root() { return MinigamesPaths.dataRoot().resolve("card_packs"); }

    public static CardPack defaults(int skin) throws IOException {
        if (skin < 1 || skin > 8) throw new IllegalArgumentException("pack skin");
        try (InputStream in = CardPackStore.class.getResourceAsStream("/lorvifen_minigames/card_packs/pack_" + skin + ".json")) {
            if (in == null) throw new NoSuchFileException("card_packs/pack_" + skin + ".json");
            return CardPack.read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Writes each built-in pack whose file is missing; saved packs are never overwritten. */
    public static synchronized void installDefaults() throws IOException {
        Files.createDirectories(root());
        for (int skin = 1; skin <= 8; skin++) {
            CardPack pack = defaults(skin);
            if (!Files.exists(file(pack.id))) write(pack);
        }
        names = null;
    }

    /** The saved file for id, else the built-in pack of that id; NoSuchFileException when neither exists. */
    public static CardPack load(String id) throws IOException {
        Path file = file(id);
        if (Files.isRegularFile(file) && !Files.isSymbolicLink(file)) {
            if (Files.size(file) > 49_152L) throw new IOException("pack size");
            CardPack pack = CardPack.read(Files.readString(file, StandardCharsets.UTF_8));
            // A file whose id differs from its name is not that pack.
            if (!pack.id.equals(id)) throw new IllegalArgumentException("pack id");
            return pack;
        }
        for (int skin = 1; skin <= 8; skin++) if (id.equals("pack_" + skin)) return defaults(skin);
        throw new NoSuchFileException(id);
    }

    public static synchronized void save(CardPack pack) throws IOException {
        pack.validate();
        Files.createDirectories(root());
        write(pack);
        names = null;
    }

    /**
     * Built-in packs first, then up to 128 saved files in path order (regular files only, named
     * id.json after their own id); a saved pack replaces the built-in name of its id.
     */
    public static synchronized JsonObject names() throws IOException {
        if (names != null) return names.deepCopy();
        JsonObject out = new JsonObject();
        for (int skin = 1; skin <= 8; skin++) { CardPack pack = defaults(skin); out.addProperty(pack.id, pack.name); }
        if (Files.isDirectory(root())) try (Stream<Path> files = Files.list(root())) {
            for (Path file : files.filter(Files::isRegularFile).filter(f -> !Files.isSymbolicLink(f)).sorted().limit(128).toList()) {
                String name = file.getFileName().toString();
                if (!name.matches("[a-z0-9][a-z0-9_-]{0,63}\\.json") || Files.size(file) > 49_152L) continue;
                try {
                    CardPack pack = CardPack.read(Files.readString(file, StandardCharsets.UTF_8));
                    if (name.equals(pack.id + ".json")) out.addProperty(pack.id, pack.name);
                } catch (RuntimeException invalid) { Minigames.LOG.warn("Skipping invalid card pack {}", name); }
            }
        }
        names = out;
        return out.deepCopy();
    }

    public static synchronized void reset() { names = null; }

    private static Path file(String id) {
        CardPack.requireId(id);
        return root().resolve(id + ".json");
    }

    private static void write(CardPack pack) throws IOException {
        Path file = file(pack.id), temp = file.resolveSibling(pack.id + ".json.tmp");
        Files.writeString(temp, CardPack.JSON.toJson(pack), StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private CardPackStore() {}
}
