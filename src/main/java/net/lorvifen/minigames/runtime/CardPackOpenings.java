/*
 * Keeps one pack-opening record per player as a JSON file under the world folder, named by the
 * player's UUID. resumable reads and validates the record, and turns any size or parse failure
 * into an IOException. save validates the record, writes a temporary sibling file and then moves
 * it over the old record.
 */
package net.lorvifen.minigames.runtime;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import net.lorvifen.minigames.cards.CardPack;
import net.lorvifen.minigames.cards.CardPackOffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Each player's last pack opening, kept in data/lorvifen_minigames/card_pack_openings of the world so an unfinished one survives a relog. */
public final class CardPackOpenings {
    private static Path file(MinecraftServer server, UUID player) {
        return server.getWorldPath(LevelResource.ROOT).resolve("data/lorvifen_minigames/card_pack_openings/" + player + ".json");
    }

    /** The player's last opening, finished or not; null when there is none. */
    public static CardPackOffer resumable(MinecraftServer server, UUID player) throws IOException {
        Path path = file(server, player);
        if (!Files.exists(path)) return null;
        // The 262,144-byte cap is checked before reading, so an oversized file is refused without
        // loading it.
        if (Files.size(path) > 262_144L) throw new IOException("pack opening size");
        try {
            CardPackOffer offer = CardPack.JSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), CardPackOffer.class);
            offer.validate();
            return offer;
        } catch (RuntimeException invalid) { throw new IOException("pack opening " + player, invalid); }
    }

    static void save(MinecraftServer server, UUID player, CardPackOffer offer) throws IOException {
        offer.validate();
        Path path = file(server, player);
        Files.createDirectories(path.getParent());
        // Writing to a .tmp sibling first leaves the old record intact if the write fails partway.
        Path temp = path.resolveSibling(player + ".json.tmp");
        Files.writeString(temp, CardPack.JSON.toJson(offer), StandardCharsets.UTF_8);
        try {
            // The atomic move replaces the record in a single step.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ex) {
            // File systems that refuse atomic moves fall back to a plain replacing move.
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private CardPackOpenings() {}
}
