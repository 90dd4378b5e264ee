/*
 * Checks the revision guard on the acquisition rules file. A save names the revision its caller
 * last read. A save naming an older revision throws Conflict and leaves the file as the newer save
 * wrote it.
 */
package net.lorvifen.minigames.acquisition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcquisitionEditorFileTest {
    @Test
    void staleRevisionIsRefused(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("acquisition.json");
        JsonObject rules = AcquisitionDocument.read(AcquisitionConfig.defaultJson());
        // The first save is made against the revision of empty bytes, and the revision it returns
        // must equal the revision of the bytes now on disk.
        AcquisitionEditorFile.Snapshot first = AcquisitionEditorFile.save(file, AcquisitionDocument.revision(new byte[0]), rules);
        assertEquals(AcquisitionDocument.revision(Files.readAllBytes(file)), first.revision());
        rules.addProperty("max_loot_stacks", 5);
        AcquisitionEditorFile.Snapshot second = AcquisitionEditorFile.save(file, first.revision(), rules);
        rules.addProperty("max_loot_stacks", 1);
        // first.revision() went stale when the second save changed the file, so this save must be
        // refused, and the stored value stays 5, not 1.
        assertThrows(AcquisitionEditorFile.Conflict.class, () -> AcquisitionEditorFile.save(file, first.revision(), rules));
        assertEquals(5, AcquisitionEditorFile.read(file).document().get("max_loot_stacks").getAsInt());
        assertEquals(second.revision(), AcquisitionEditorFile.read(file).revision());
    }
}
