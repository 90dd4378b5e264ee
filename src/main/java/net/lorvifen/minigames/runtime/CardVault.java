package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.lorvifen.minigames.cards.CardCounts;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Per-player card ledgers, one file per player in data/lorvifen_minigames/card_vault of the world,
 * cached per server. A change is saved before the cache takes it, so a failed write changes nothing.
 */
public final class CardVault {
    private static final Map<UUID, CardCounts> CACHE = new HashMap<>();
    private static MinecraftServer loadedServer;

    private static Path file(MinecraftServer server, UUID player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames/card_vault/" + player + ".json");
    }

    /** The cached ledger; read it only, and change it through change. A missing file is an empty vault. */
    public static synchronized CardCounts get(MinecraftServer server, UUID player) throws IOException {
        // Another server (a new world) starts with an empty cache.
        if (loadedServer != server) { CACHE.clear(); loadedServer = server; }
        CardCounts counts = CACHE.get(player);
        if (counts != null) return counts;
        Path path = file(server, player);
        if (!Files.exists(path)) counts = new CardCounts();
        else {
            // The encoded ledger never exceeds CardCounts.MAX_JSON, so anything larger is refused.
            if (Files.size(path) > CardCounts.MAX_JSON + 1024) throw new IOException("card vault size");
            try { counts = CardCounts.read(Files.readString(path, StandardCharsets.UTF_8)); }
            catch (RuntimeException invalid) { throw new IOException("card vault " + player, invalid); }
        }
        CACHE.put(player, counts);
        return counts;
    }

    /** Adds delta (negative takes away); the CardCounts limits apply and throw IllegalArgumentException. */
    public static void change(MinecraftServer server, UUID player, String item, int delta) throws IOException {
        change(server, player, Map.of(item, delta));
    }

    /** Applies every change or none. */
    public static synchronized void change(MinecraftServer server, UUID player, Map<String, Integer> changes) throws IOException {
        CardCounts next = CardCounts.read(get(server, player).json());
        next.changeAll(changes);
        Path path = file(server, player);
        Files.createDirectories(path.getParent());
        Path temp = path.resolveSibling(player + ".json.tmp");
        Files.writeString(temp, next.json(), StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
        CACHE.put(player, next);
    }

    public static synchronized void forget(UUID player) { CACHE.remove(player); }

    public static synchronized void reset() { CACHE.clear(); loadedServer = null; }

    private CardVault() {}
}
