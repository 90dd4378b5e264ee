/*
 * Locates, loads, saves and lists minigame documents stored under the data root, delegating the
 * storage format to GameRuleStorage. list() combines authored documents with built-in presets and
 * caches the result for about one second per root directory. save() and installDefaults() clear
 * that cache. installDefaults() sets up the supporting services, migrates and regroups stored
 * files, writes any missing presets, and upgrades untouched memory presets.
 */
package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.lorvifen.minigames.model.GameDocument;
import net.lorvifen.minigames.model.GamePresets;
import net.lorvifen.minigames.model.GameRuleStorage;
import net.lorvifen.minigames.model.GameStorageMigration;
import net.lorvifen.minigames.model.MinigameStoragePaths;
import net.lorvifen.minigames.model.MobAiProfiles;
import net.lorvifen.minigames.table.MwentTableProfile;
import net.lorvifen.minigames.table.MwentTableServer;

public final class GameStore {
    public static final String MWENT_DOMAIN = "lorvifen_minigames:mwent";
    /**
     * The cache holds the root directory that listedIds was built for, together with the nanoTime
     * deadline after which the list is rebuilt.
     */
    private static Path listedRoot;
    private static List<String> listedIds;
    private static long listExpires;

    public static Path root() {
        return MinigameStoragePaths.games(MinigamesPaths.dataRoot());
    }

    public static Path file(String id) {
        return path(id);
    }

    private static Path path(String id) {
        return GameRuleStorage.file(MinigamesPaths.dataRoot(), id);
    }

    public static Path file(String id, String type) {
        return MinigameStoragePaths.typedGame(MinigamesPaths.dataRoot(), type, id);
    }

    public static String idFromPath(String path) throws IOException {
        return GameRuleStorage.id(MinigamesPaths.dataRoot(), path);
    }

    public static String relativePath(String id) throws IOException {
        return GameRuleStorage.relative(MinigamesPaths.dataRoot(), id);
    }

    public static GameDocument load(String id) throws IOException {
        return GameRuleStorage.load(MinigamesPaths.dataRoot(), id);
    }

    public static void save(GameDocument doc) throws IOException {
        GameRuleStorage.save(MinigamesPaths.dataRoot(), doc);
        // Clears the listing cache so the next list() call picks up a new or renamed document.
        listedIds = null;
        MwentTableServer.profileSaved(doc.id);
    }

    public static List<String> list() throws IOException {
        Path directory = root().toAbsolutePath().normalize();
        long now = System.nanoTime();
        // The nanoTime values are compared by subtraction so the check stays correct if the
        // counter wraps. The cached list is reused only for the same root and before the deadline.
        if (listedIds != null && directory.equals(listedRoot) && now - listExpires < 0L) return listedIds;
        Files.createDirectories(directory);
        List<String> authored = GameRuleStorage.list(MinigamesPaths.dataRoot());
        // Authored ids and preset ids are merged and de-duplicated. Mob AI profile ids and ids
        // that fail to load are dropped, and the rest are sorted and capped at 1000.
        List<String> result = Stream.concat(authored.stream(), GamePresets.entries().stream().map(GamePresets.Entry::id))
                .distinct().filter(id -> !MobAiProfiles.contains(id)).filter(GameStore::supported)
                .sorted().limit(1000).toList();
        listedRoot = directory;
        listedIds = result;
        listExpires = System.nanoTime() + 1_000_000_000L;
        return result;
    }

    /**
     * Loads the whole document to prove it parses. Any exception excludes the id from listings.
     */
    private static boolean supported(String id) {
        try {
            load(id);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A blank type returns the full cached list, and an unknown type throws. This typed path is
     * never cached. Presets are pre-filtered by declared type, while authored ids must load with a
     * matching type field.
     */
    public static List<String> list(String type) throws IOException {
        if (type == null || type.isBlank()) return list();
        if (!GameDocument.TYPES.contains(type)) throw new IllegalArgumentException("game type");
        return Stream.concat(
                GameRuleStorage.list(MinigamesPaths.dataRoot()).stream(),
                GamePresets.entries().stream().filter(entry -> entry.type().equals(type)).map(GamePresets.Entry::id))
                .distinct()
                .filter(id -> !MobAiProfiles.contains(id))
                .filter(id -> {
                    try { return load(id).type.equals(type); } catch (Exception invalid) { return false; }
                })
                .sorted().limit(1000).toList();
    }

    public static void installDefaults() throws IOException {
        // The supporting services start first, then stored files are migrated and grouped. Because
        // those steps can move files, the listing cache is cleared afterwards.
        MwentCardLibrary.start();
        GameStorageMigration.migrateToAddon(MinigamesPaths.editorRoot(), MinigamesPaths.dataRoot());
        GameRuleStorage.groupByGame(MinigamesPaths.dataRoot());
        listedIds = null;
        CardPackStore.installDefaults();
        CardAcquisition.start();
        MinigameGui.install();
        // The table profile and each preset below are written only when no file exists yet, so
        // edited copies are kept.
        if (!Files.exists(path("mwent_table"))) save(MwentTableProfile.defaults());
        for (String id : List.of("monty", "slots", "memory", "whack", "timing", "highlow", "shooting", "mob_battle",
                "snake", "russian_roulette", "slots_paid_test", "slots_manual",
                "memory_easy", "memory_normal", "memory_hard")) {
            if (!Files.exists(path(id))) save(GamePresets.load(id));
        }
        // Replace saved memory difficulties that still match the older generated shape with the current presets.
        for (int i = 0; i < 3; i++) {
            GameDocument old = GameDocument.preset("memory");
            old.id = List.of("memory_easy", "memory_normal", "memory_hard").get(i);
            // Rebuilds the older generated shape. For example, i = 1 gives a 6×6 grid, 45 seconds,
            // 16 reveal ticks and the first 18 vanilla symbols, one per pair.
            old.rows = old.columns = new int[]{2, 6, 10}[i];
            old.seconds = new int[]{60, 45, 35}[i];
            old.revealTicks = new int[]{20, 16, 10}[i];
            old.symbols = new ArrayList<>(GameDocument.VANILLA_SYMBOLS.subList(0, old.rows * old.columns / 2));
            try {
                // Only an exact JSON-tree match is replaced with the current preset. A document
                // that fails to load or save is left as it is.
                if (GameDocument.JSON.toJsonTree(load(old.id)).equals(GameDocument.JSON.toJsonTree(old))) save(GamePresets.load(old.id));
            } catch (IllegalArgumentException | IOException ignored) {}
        }
    }
}
