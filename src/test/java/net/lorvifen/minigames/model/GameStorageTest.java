/*
 * Exercises file storage under a temporary root. GameRuleStorage keeps each game at
 * games/<type>/<id>.json, finds it by id alone, moves it when its type changes and refuses ids
 * that climb out of its folders. GameStorageMigration and groupByGame move an older flat layout
 * into type folders. MobCardLibrary hands out card ids and guards saves with a revision number.
 */
package net.lorvifen.minigames.model;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameStorageTest {
    /**
     * JUnit gives each test method a fresh directory.
     */
    @TempDir Path root;

    @Test
    void gamesAreKeptByTypeAndMissingIdsThrowNoSuchFile() throws Exception {
        GameDocument doc = GameDocument.preset("monty");
        doc.id = "my_doors"; doc.doors = 5;
        GameRuleStorage.save(root, doc);
        assertTrue(Files.isRegularFile(root.resolve("games/monty/my_doors.json")));
        // load is given only the id, never the type folder that holds the file.
        assertEquals(5, GameRuleStorage.load(root, "my_doors").doors);
        assertEquals("monty/my_doors.json", GameRuleStorage.relative(root, "my_doors"));
        assertEquals("my_doors", GameRuleStorage.id(root, "monty/my_doors.json"));
        // An id that walks out of the games folder is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> GameRuleStorage.id(root, "../../x.json"));
        doc.setType("slots");
        GameRuleStorage.save(root, doc);
        // Saving after setType moves the file, so the old type folder loses it and list still
        // shows one id.
        assertFalse(Files.exists(root.resolve("games/monty/my_doors.json")));
        assertEquals("slots", GameRuleStorage.load(root, "my_doors").type);
        assertEquals(java.util.List.of("my_doors"), GameRuleStorage.list(root));
        assertThrows(NoSuchFileException.class, () -> GameRuleStorage.load(root, "nothing_here"));
        assertThrows(IllegalArgumentException.class, () -> GameRuleStorage.load(root, "../evil"));
    }

    @Test
    void olderLayoutsMoveIntoTypeFolders() throws Exception {
        Path editor = root.resolve("config/lorvifen_rpg_maker"), data = root.resolve("config/lorvifen_minigames");
        GameDocument doc = GameDocument.preset("memory"); doc.id = "old_memory";
        Files.createDirectories(editor.resolve("lorvifen_minigames"));
        Files.writeString(editor.resolve("lorvifen_minigames/old_memory.json"), GameDocument.JSON.toJson(doc));
        // This file is not a game document; the migration must leave it in place while the game
        // file moves.
        Files.writeString(editor.resolve("lorvifen_minigames/notes.json"), "[]");
        GameStorageMigration.migrateToAddon(editor, data);
        GameRuleStorage.groupByGame(data);
        assertTrue(Files.isRegularFile(data.resolve("games/memory/old_memory.json")));
        assertTrue(Files.exists(editor.resolve("lorvifen_minigames/notes.json")));
        assertEquals("memory", GameRuleStorage.load(data, "old_memory").type);
    }

    @Test
    void cardSavesNeedTheCurrentRevisionAndTakeTheNextFreeId() throws Exception {
        MobCardLibrary library = new MobCardLibrary(root.resolve("cards"));
        library.load();
        assertEquals(MobCustomCards.FIRST, library.next());
        MobCards.Card card = MobCustomCards.placeholder(MobCustomCards.FIRST);
        // A first save passes revision -1 and is stored at revision 0; next then moves one past
        // the used id, and repeating -1 is rejected as stale.
        assertEquals(0L, library.save(card, -1L, false).revision());
        assertEquals(MobCustomCards.FIRST + 1, library.next());
        IllegalArgumentException stale = assertThrows(IllegalArgumentException.class, () -> library.save(card, -1L, false));
        assertEquals("card_authoring_stale", stale.getMessage());
        // Saving against revision 0 stores revision 1; this is the only save passing true, and it
        // is the entry that reloads archived.
        assertEquals(1L, library.save(card, 0L, true).revision());
        // An unparsable file in the folder is skipped on load and reported as a single problem,
        // leaving one good entry.
        Files.writeString(root.resolve("cards/2050.json"), "{broken");
        MobCardLibrary reloaded = new MobCardLibrary(root.resolve("cards"));
        reloaded.load();
        assertEquals(1, reloaded.entries().size());
        assertTrue(reloaded.get(MobCustomCards.FIRST).archived());
        assertEquals(1L, reloaded.get(MobCustomCards.FIRST).revision());
        assertEquals(1, reloaded.problems().size());
    }
}
