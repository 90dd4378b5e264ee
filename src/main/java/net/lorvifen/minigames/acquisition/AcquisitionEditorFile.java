package net.lorvifen.minigames.acquisition;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** The stored acquisition file: read with its revision, saved only over the revision it was read at. */
public final class AcquisitionEditorFile {
    public record Snapshot(JsonObject document, String revision) {
    }

    /** The file changed since the given revision was read. */
    public static final class Conflict extends IOException {
        public Conflict() {
            super("Acquisition file changed");
        }
    }

    public static synchronized Snapshot read(Path file) throws IOException {
        byte[] bytes = Files.readAllBytes(file);
        return new Snapshot(AcquisitionDocument.read(new String(bytes, StandardCharsets.UTF_8)), AcquisitionDocument.revision(bytes));
    }

    /**
     * Writes the checked document when the file's current revision equals expected; a missing file
     * has the revision of empty content.
     */
    public static synchronized Snapshot save(Path file, String expected, JsonObject document) throws IOException {
        String text = AcquisitionDocument.encode(AcquisitionDocument.read(AcquisitionDocument.encode(document)));
        byte[] current = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
        if (!AcquisitionDocument.revision(current).equals(expected)) throw new Conflict();
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temp, text, StandardCharsets.UTF_8);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        return read(file);
    }

    private AcquisitionEditorFile() {
    }
}
