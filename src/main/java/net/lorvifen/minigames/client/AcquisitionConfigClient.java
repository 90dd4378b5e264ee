/*
 * Holds static editor state for the acquisition configuration and moves documents either to and
 * from local files when there is no server connection, or through a token-tagged message exchange
 * with the server. Each server operation begins with start(), which ends the previous one, issues
 * a fresh random token and sets a 60-second deadline; receive() drops any message whose token does
 * not match. Uploads are queued as begin, parts and commit, and tick() sends one message per tick,
 * waiting for acq_ack after every message except the commit. Downloads arrive as a header followed
 * by parts that append() checks for order and size. Screens compare generation to know when to
 * redraw.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.lorvifen.minigames.acquisition.AcquisitionDocument;
import net.lorvifen.minigames.acquisition.AcquisitionEditorFile;
import net.lorvifen.minigames.acquisition.AcquisitionProfiles;
import net.lorvifen.minigames.acquisition.AcquisitionTransfer;
import net.lorvifen.minigames.runtime.CardAcquisition;
import net.minecraft.client.Minecraft;

/** Client transaction state for acquisition JSON views. */
public final class AcquisitionConfigClient {
    /**
     * draft is the copy being edited and saved is the last document read or written; discard
     * copies saved back over draft.
     */
    static JsonObject draft;
    static JsonObject saved;
    static JsonObject packs = new JsonObject();
    /**
     * Table ids from the local catalog or the server; server entries are capped at 16,384.
     */
    static final List<String> tables = new ArrayList<>();
    /**
     * Profile name mapped to its last known revision, sent as the expected revision on save.
     */
    static final Map<String, String> profiles = new TreeMap<>();
    static String profileName = "";
    /**
     * Token of the running operation; it is empty when idle, so replies are ignored.
     */
    static String token = "";
    /**
     * Revision of saved, sent with each upload so the receiver can detect that the document
     * changed in between.
     */
    static String revision = "";
    /**
     * Status key shown by the screens; a server notice becomes "acq_" followed by its key.
     */
    static String status = "acq_connect";
    static String error = "";
    /**
     * True from start() until finish(); most entry points return early while it is set.
     */
    static boolean busy;
    static boolean local;
    /**
     * Set after sending a queued message other than the commit, and cleared by acq_ack.
     */
    private static boolean awaitingAck;

    // Bumped on every state change so screens know to refresh.
    static int generation;
    private static final Deque<JsonObject> outbound = new ArrayDeque<>();
    /**
     * Buffer for a download in progress; while it is null, append() rejects every part.
     */
    private static StringBuilder receiving;
    private static int parts;
    private static int next;
    /**
     * Time in milliseconds after which tick() abandons the operation; each accepted message moves
     * it forward.
     */
    private static long deadline;
    private static String receivingProfile = "";
    private static String receivingRevision = "";
    private static String pendingProfile = "";
    /**
     * Set only for a standalone profile listing, which then ends when the list is done.
     */
    private static boolean catalogOnly;
    private static String operation = "";
    /**
     * Running UTF-8 byte count of the current download, capped at 262,144.
     */
    private static int receivedBytes;

    /**
     * The current token is read at call time, so a request must be built after start() to carry
     * that operation's token.
     */
    static JsonObject packet(String op) {
        JsonObject j = new JsonObject();
        j.addProperty("op", op);
        j.addProperty("token", token);
        return j;
    }

    static boolean connected() {
        return Minecraft.getInstance().player != null && Minecraft.getInstance().getConnection() != null;
    }

    static void load() {
        if (busy) return;
        profileName = "";
        if (!connected()) {
            if (busy) return;
            local = true;
            token = "";
            // Entering local mode drops any queued upload and pending acknowledgement.
            outbound.clear();
            awaitingAck = false;
            try {
                AcquisitionEditorFile.Snapshot snapshot = AcquisitionEditorFile.read(CardAcquisition.file());
                saved = snapshot.document();
                draft = saved.deepCopy();
                revision = snapshot.revision();
                packs = AcquisitionLocalCatalog.packs();
                tables.clear();
                tables.addAll(AcquisitionLocalCatalog.tables(draft));
                status = "acq_local_ready";
                error = "";
            } catch (Exception ex) {
                status = "acq_invalid";
                error = String.valueOf(ex.getMessage());
            }
            generation++;
            return;
        } else if (local) {
            draft = null;
            saved = null;
            revision = "";
        }
        local = false;
        // start() runs before the packet is built so the request carries the new token.
        start("read");
        tables.clear();
        status = "acq_loading";
        error = "";
        MinigamesClient.send(packet("acq_read"));
        generation++;
    }

    static void listProfiles() {
        if (busy) return;
        if (!connected()) {
            try {
                profiles.clear();
                // Listing locally also installs the default profile if it is missing.
                profiles.putAll(AcquisitionProfiles.list(CardAcquisition.file()));
            } catch (Exception ex) {
                status = "acq_invalid";
            }
            generation++;
            return;
        }
        // catalogOnly is set after start(), because start() calls finish(), which clears it.
        start("profiles");
        catalogOnly = true;
        MinigamesClient.send(packet("acq_profiles"));
    }

    static void loadProfile(String id) {
        if (busy) return;
        try {
            // The name is checked first, so an invalid name ends in acq_invalid in both modes.
            AcquisitionProfiles.id(id);
            if (!connected()) {
                AcquisitionEditorFile.Snapshot snapshot =
                    AcquisitionProfiles.read(CardAcquisition.file(), id);
                // Loading a profile replaces only the draft; saved and revision still describe the
                // active document, so a later apply is checked against the active file.
                draft = snapshot.document();
                profileName = id;
                profiles.put(id, snapshot.revision());
                status = "acq_profile_loaded";
                error = "";
                generation++;
                return;
            }
            start("profile_load");
            JsonObject request = packet("acq_profile_load");
            request.addProperty("profile", id);
            MinigamesClient.send(request);
        } catch (Exception ex) {
            status = "acq_invalid";
            generation++;
        }
    }

    static void saveProfile(String id) {
        if (draft == null || busy) return;
        try {
            AcquisitionProfiles.id(id);
            // A name not yet listed uses the revision computed over an empty byte array as its
            // expected revision.
            String expected = profiles.getOrDefault(
                id,
                AcquisitionDocument.revision(new byte[0])
            );
            if (!connected()) {
                AcquisitionEditorFile.Snapshot snapshot = AcquisitionProfiles.save(
                    CardAcquisition.file(),
                    id,
                    expected,
                    draft
                );
                profiles.put(id, snapshot.revision());
                profileName = id;
                status = "acq_profile_saved";
                error = "";
                generation++;
                return;
            }
            enqueue(id, expected);
            // Remembered so the acq_profile_saved notice can set the current profile name.
            pendingProfile = id;
        } catch (AcquisitionEditorFile.Conflict ex) {
            status = "acq_conflict";
            generation++;
        } catch (Exception ex) {
            status = "acq_invalid";
            generation++;
        }
    }

    private static void enqueue(String profile, String expected) {
        // Splitting happens before start(), so an empty or oversized draft throws without ending
        // the current operation.
        List<String> chunks = AcquisitionTransfer.split(
            AcquisitionDocument.encode(draft));
        // An empty profile name means the draft is applied to the active configuration.
        start(profile.isEmpty() ? "apply" : "profile_save");
        JsonObject begin = packet("acq_begin");
        begin.addProperty("revision", revision);
        begin.addProperty("parts", chunks.size());
        begin.addProperty("profile", profile);
        begin.addProperty("profile_revision", expected);
        outbound.add(begin);
        for (int i = 0; i < chunks.size(); i++) {
            JsonObject p = packet("acq_part");
            p.addProperty("index", i);
            p.addProperty("data", chunks.get(i));
            outbound.add(p);
        }
        // The commit goes last, and tick() does not wait for an acknowledgement after it.
        outbound.add(packet("acq_commit"));
        status = "acq_saving";
        error = "";
        generation++;
    }

    static void apply() {
        if (draft == null || busy) return;
        if (local) {
            // A local draft is not saved once a server connection exists; state is reset and the
            // server's document is requested instead.
            if (connected()) {
                reset();
                load();
                return;
            }
            try {
                AcquisitionEditorFile.Snapshot snapshot =
                    AcquisitionEditorFile.save(CardAcquisition.file(), revision, draft);
                saved = snapshot.document();
                draft = saved.deepCopy();
                revision = snapshot.revision();
                status = "acq_local_saved";
                error = "";
            } catch (AcquisitionEditorFile.Conflict ex) {
                status = "acq_conflict";
            } catch (Exception ex) {
                status = "acq_invalid";
                error = String.valueOf(ex.getMessage());
            }
            generation++;
            return;
        }
        try {
            enqueue("", "");
        } catch (RuntimeException ex) {
            status = "acq_invalid";
            error = String.valueOf(ex.getMessage());
            generation++;
        }
    }

    /**
     * Writes count as non-cancellable, so cancelRead leaves an upload running.
     */
    static boolean writing() {
        return busy
            && (operation.equals("apply") || operation.equals("profile_save"));
    }

    private static void start(String kind) {
        // Clearing the old operation first also drops its queue, so late replies carrying the old
        // token are ignored.
        finish();
        operation = kind;
        token = UUID.randomUUID().toString();
        busy = true;
        deadline = System.currentTimeMillis() + 60000L;
    }

    private static void finish() {
        busy = false;
        token = "";
        operation = "";
        receiving = null;
        outbound.clear();
        awaitingAck = false;
        catalogOnly = false;
        receivedBytes = 0;
    }

    static void cancelRead() {
        if (busy && !writing()) {
            finish();
            // Falls back to acq_connect when no document has been received yet.
            status = saved == null ? "acq_connect" : "acq_ready";
            generation++;
        }
    }

    static void discard() {
        cancelRead();
        if (saved != null) draft = saved.deepCopy();
        profileName = "";
        error = "";
        generation++;
    }

    public static void tick() {
        if (!connected()) {
            // Only server-mode state is dropped on disconnect; a local draft survives.
            if (!local && (draft != null || busy)) reset();
            return;
        }
        // Once connected, a local draft is stale. Query the server rather
        // than editing or applying the local one.
        if (local) {
            reset();
            load();
            return;
        }
        // At most one message goes out per tick, and only when no acknowledgement is pending.
        if (!awaitingAck && !outbound.isEmpty()) {
            JsonObject message = outbound.removeFirst();
            // The commit is not followed by acq_ack; the operation ends with a notice or an
            // updated document.
            awaitingAck = !message.get("op").getAsString().equals("acq_commit");
            MinigamesClient.send(message);
        }
        if (busy && System.currentTimeMillis() > deadline) {
            finish();
            status = "acq_timeout";
            generation++;
        }
    }

    static void receive(JsonObject j) {
        // Ignores messages when idle or when the token belongs to another operation.
        if (!busy || token.isEmpty() || !token.equals(j.get("token").getAsString())) return;
        deadline = System.currentTimeMillis() + 60000L;
        switch (j.get("op").getAsString()) {
            case "acq_document" -> {
                // A document is accepted while reading and also after an apply, when it replaces
                // the saved copy.
                if (!operation.equals("read") && !operation.equals("apply")) return;
                parts = j.get("parts").getAsInt();
                // Counts outside 1 to 23 end the operation as invalid before any buffer is
                // created.
                if (parts < 1 || parts > 23) {
                    finish();
                    status = "acq_invalid";
                    generation++;
                    return;
                }
                next = 0;
                receivedBytes = 0;
                receiving = new StringBuilder();
                receivingRevision = j.get("revision").getAsString();
                // The header replaces the pack map, and later acq_pack_catalog messages add to it,
                // up to 128 entries.
                packs = j.getAsJsonObject("packs");
                tables.clear();
            }
            case "acq_catalog" -> {
                for (JsonElement e : j.getAsJsonArray("entries")) {
                    if (tables.size() < 16384) {
                        tables.add(e.getAsString());
                    }
                }
            }
            case "acq_pack_catalog" -> {
                // Pack entries count only while a document download is in progress.
                if (receiving != null) {
                    for (Map.Entry<String, JsonElement> e : j.getAsJsonObject("entries").entrySet()) {
                        if (packs.size() < 128) packs.add(e.getKey(), e.getValue());
                    }
                }
            }
            case "acq_document_part" -> {
                if (!operation.equals("read") && !operation.equals("apply")
                    || !append(j)) return;
                // The document is complete once every announced part has been appended in order.
                if (next == parts) {
                    try {
                        saved = AcquisitionDocument.read(receiving.toString());
                        draft = saved.deepCopy();
                        revision = receivingRevision;
                        // Keeps acq_saved when a saved notice arrived before the document; for
                        // example, after apply the notice sets acq_saved without finishing, and
                        // the document that follows leaves that status in place.
                        status = status.equals("acq_saved") ? "acq_saved" : "acq_ready";
                        error = "";
                    } catch (RuntimeException ex) {
                        status = "acq_invalid";
                    }
                    // Runs even when parsing fails, so the operation never stays busy.
                    finish();
                    generation++;
                }
            }
            case "acq_ack" -> {
                awaitingAck = false;
            }
            case "acq_profiles" -> {
                // A reset flag clears the map before merging, which lets a listing span several
                // messages.
                if (j.get("reset").getAsBoolean()) profiles.clear();
                j.getAsJsonObject("entries").entrySet()
                    .forEach(entry -> profiles.put(entry.getKey(),
                        entry.getValue().getAsString()));
                if (j.get("done").getAsBoolean()) {
                    // During other operations the listing only refreshes the screens and leaves
                    // the operation running.
                    if (catalogOnly) finish();
                    generation++;
                }
            }
            case "acq_profile_document" -> {
                if (!operation.equals("profile_load")) return;
                parts = j.get("parts").getAsInt();
                if (parts < 1 || parts > 23) {
                    finish();
                    status = "acq_invalid";
                    generation++;
                    return;
                }
                next = 0;
                receivedBytes = 0;
                receiving = new StringBuilder();
                receivingProfile = j.get("profile").getAsString();
                receivingRevision = j.get("revision").getAsString();
            }
            case "acq_profile_part" -> {
                if (!operation.equals("profile_load") || !append(j)) return;
                if (next == parts) {
                    try {
                        draft = AcquisitionDocument.read(receiving.toString());
                        profileName = receivingProfile;
                        profiles.put(profileName, receivingRevision);
                        status = "acq_profile_loaded";
                        error = "";
                    } catch (RuntimeException ex) {
                        status = "acq_invalid";
                    }
                    finish();
                    generation++;
                }
            }
            case "acq_notice" -> {
                status = "acq_" + j.get("key").getAsString();
                // Uses the name remembered by saveProfile, since the notice carries only a key.
                if (status.equals("acq_profile_saved")) profileName = pendingProfile;
                // When permission is refused, all documents are cleared so nothing stays editable.
                if (status.equals("acq_permission")) {
                    draft = null;
                    saved = null;
                    revision = "";
                }
                // acq_saved leaves the operation open so the updated document can still arrive.
                if (!status.equals("acq_saved")) finish();
                generation++;
            }
            default -> {
            }
        }
    }

    private static boolean append(JsonObject message) {
        try {
            // Any part out of order, or one arriving with no header, aborts the whole download.
            if (receiving == null || message.get("index").getAsInt() != next) {
                throw new IllegalArgumentException();
            }
            String data = message.get("data").getAsString();
            int bytes = AcquisitionTransfer.chunkBytes(
                data,
                next == parts - 1
            );
            // Same 262,144-byte limit that AcquisitionTransfer applies to outgoing documents.
            if (receivedBytes + bytes > 262_144) {
                throw new IllegalArgumentException();
            }
            receivedBytes += bytes;
            receiving.append(data);
            next++;
            return true;
        } catch (RuntimeException ex) {
            finish();
            status = "acq_invalid";
            generation++;
            return false;
        }
    }

    /**
     * Returns to the initial disconnected state, clearing the profile list and the local flag.
     */
    static void reset() {
        finish();
        draft = null;
        saved = null;
        packs = new JsonObject();
        tables.clear();
        profiles.clear();
        profileName = "";
        pendingProfile = "";
        revision = "";
        local = false;
        error = "";
        status = "acq_connect";
        generation++;
    }

    private AcquisitionConfigClient() {
    }
}
