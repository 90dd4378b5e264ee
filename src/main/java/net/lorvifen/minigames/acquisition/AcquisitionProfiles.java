/*
 * Stores named acquisition profiles as separate JSON files in an "acquisition_profiles" directory
 * next to the active configuration file. Every profile path comes from the private file() helper,
 * which checks the name against the ID pattern and rejects a symbolic-link directory or file
 * before anything is read or written. Listing, and reading the profile named "default", first
 * install a default profile built from the built-in configuration if it is not there yet. Saving
 * refuses a new name once the listing holds 128 profiles, and the revision-checked reading and
 * writing is left to AcquisitionEditorFile.
 */
package net.lorvifen.minigames.acquisition;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/** Named profiles stored in a directory beside the active configuration file. */
public final class AcquisitionProfiles {
    /**
     * Cap on the number of entries list returns and on how many profiles may exist before save
     * rejects a new name; list also scans at most four times this many directory entries.
     */
    private static final int MAX = 128;
    /**
     * Accepts 1 to 64 characters: a lowercase letter or digit first, then letters, digits,
     * underscores or hyphens. Dots and path separators are excluded, so a name cannot leave the
     * directory; for example "pack_2" passes while "Pack" and "../x" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,63}");

    /**
     * Returns the value unchanged, so callers can validate and use a name in one expression; null
     * or any non-matching value throws IllegalArgumentException.
     */
    public static String id(String value) {
        if (value == null || !ID.matcher(value).matches()) throw new IllegalArgumentException("Invalid profile name");
        return value;
    }

    /**
     * The absolute form is taken so getParent yields a directory even when the active path is a
     * bare relative file name.
     */
    public static Path directory(Path active) {
        return active.toAbsolutePath().getParent().resolve("acquisition_profiles");
    }

    private static Path file(Path active, String name) throws IOException {
        Path directory = directory(active);
        if (Files.isSymbolicLink(directory)) throw new IOException("Symbolic profile directory");
        Path file = directory.resolve(id(name) + ".json");
        if (Files.isSymbolicLink(file)) throw new IOException("Symbolic profile file");
        return file;
    }

    public static void installDefault(Path active) throws IOException {
        Path target = file(active, "default");
        // An existing default profile is left as it is, so a user's edits to it are never
        // overwritten.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return;
        // The default JSON is parsed and re-encoded so the stored file is in the same form encode
        // produces for saved profiles.
        String json = AcquisitionDocument.encode(AcquisitionDocument.read(AcquisitionConfig.defaultJson()));
        Files.createDirectories(directory(active));
        try {
            // CREATE_NEW makes the write fail instead of overwriting if the file appeared after
            // the exists check.
            Files.writeString(target, json, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        } catch (java.nio.file.FileAlreadyExistsException ignored) {
            // Another write won the one-time default installation race.
        }
    }

    public static Map<String, String> list(Path active) throws IOException {
        // Runs first so the default profile normally appears in the listing.
        installDefault(active);
        Path directory = directory(active);
        TreeMap<String, String> result = new TreeMap<>();
        if (Files.isSymbolicLink(directory)) throw new IOException("Symbolic profile directory");
        if (!Files.isDirectory(directory)) return result;
        try (Stream<Path> files = Files.list(directory)) {
            // Sorting gives a stable order, and the limit bounds the work when the directory holds
            // many unrelated files.
            for (Path candidate : files.sorted().limit(MAX * 4L).toList()) {
                String name = candidate.getFileName().toString();
                if (!name.endsWith(".json")) continue;
                try {
                    // Strips the five-character ".json" suffix. Each candidate is read in full to
                    // get its revision, and a bad name or unreadable file is skipped by the catch
                    // below.
                    String key = id(name.substring(0, name.length() - 5));
                    result.put(key, read(active, key).revision());
                } catch (IOException | RuntimeException malformed) {
                    // One malformed local profile must not hide editable
                    // profiles.
                }
                // Stops once 128 valid profiles are collected, even if more files remain.
                if (result.size() == MAX) break;
            }
        }
        return result;
    }

    public static AcquisitionEditorFile.Snapshot read(Path active, String name) throws IOException {
        // id() runs before equals, so a null name throws IllegalArgumentException instead of a
        // NullPointerException.
        if (id(name).equals("default")) installDefault(active);
        Path file = file(active, name);
        // A missing entry, a directory or a link is reported as a missing profile.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Missing profile");
        return AcquisitionEditorFile.read(file);
    }

    public static AcquisitionEditorFile.Snapshot save(
            Path active, String name, String revision, JsonObject document) throws IOException {
        Path file = file(active, name);
        // Only new names count against the cap, so an existing profile can still be overwritten
        // when 128 exist. The list call also installs the default profile, which counts towards
        // the cap.
        if (!Files.exists(file) && list(active).size() >= MAX) {
            throw new IOException("Too many acquisition profiles");
        }
        return AcquisitionEditorFile.save(file, revision, document);
    }

    private AcquisitionProfiles() {
    }
}
