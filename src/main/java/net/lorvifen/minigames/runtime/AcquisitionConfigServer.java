/*
 * Handles acquisition editor requests, refusing players without gamemaster permission. A read
 * sends the profile list and then a snapshot: a document header, pack and loot-table catalogs, and
 * the document in indexed parts. A write takes three steps tied to one token: acq_begin opens a
 * per-player upload, acq_part appends chunks strictly in order, and acq_commit saves the assembled
 * text to the main file or to a named profile. Pending uploads live in one static map keyed by
 * player UUID and expire 60 seconds after the last begin or part. Most failures drop the player's
 * upload and reply with an invalid notice.
 */
package net.lorvifen.minigames.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.acquisition.AcquisitionDocument;
import net.lorvifen.minigames.acquisition.AcquisitionEditorFile;
import net.lorvifen.minigames.acquisition.AcquisitionProfiles;
import net.lorvifen.minigames.acquisition.AcquisitionTransfer;
import net.lorvifen.minigames.network.GamePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Operator-only acquisition-table browsing, catalog sending and chunked upload. */
public final class AcquisitionConfigServer {
    private AcquisitionConfigServer() {}
    /**
     * One pending upload: the token and revisions are fixed at acq_begin, next is the index of the
     * expected part, bytes is the running size counted by chunkBytes, and expires is a wall-clock
     * deadline in milliseconds.
     */
    private static final class Upload { final String token, revision, profile, profileRevision; final int parts; final StringBuilder text; long expires; int next, bytes;
        Upload(String token, String revision, String profile, String profileRevision, int parts, StringBuilder text, long expires){this.token=token;this.revision=revision;this.profile=profile;this.profileRevision=profileRevision;this.parts=parts;this.text=text;this.expires=expires;}}
    /**
     * Each player has at most one upload, and a new acq_begin replaces the old one.
     */
    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    public static void forget(UUID id) { UPLOADS.remove(id); }
    /** Drops all pending uploads. */
    public static void reset() { UPLOADS.clear(); }

    private static JsonObject packet(String op, String token) { JsonObject j = new JsonObject(); j.addProperty("op", op); j.addProperty("token", token); return j; }
    /**
     * Sends only while this player object is still the one registered under its UUID in the server
     * player list, so a stale player object gets nothing.
     */
    private static void send(ServerPlayer p, JsonObject j) { if (p.level().getServer().getPlayerList().getPlayer(p.getUUID()) == p) Minigames.sendPacket(p, new GamePacket(j.toString())); }
    private static void notice(ServerPlayer p, String token, String key) { JsonObject j=packet("acq_notice", token); j.addProperty("key", key); send(p, j); }
    private static void acknowledge(ServerPlayer p, String token) { send(p, packet("acq_ack", token)); }

    public static void receive(ServerPlayer player, JsonObject j) {
        // Incoming requests get the same registration check as send.
        if (player.level().getServer().getPlayerList().getPlayer(player.getUUID()) != player) return;
        // A missing, empty or over-long token is dropped without a reply, since every reply
        // carries the token.
        String token = GameServer.text(j, "token"); if (token.isEmpty() || token.length() > 64) return;
        // Losing permission also cancels any pending upload.
        if (!player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) { forget(player.getUUID()); notice(player, token, "permission"); return; }
        try {
            String op = GameServer.text(j, "op");
            // A full read cancels a pending upload before sending the profile list and the main
            // document.
            if (op.equals("acq_read")) { forget(player.getUUID()); profiles(player, token); snapshot(player, token); return; }
            if (op.equals("acq_profiles")) { profiles(player, token); return; }
            // Sends the named profile's document re-encoded, with its revision, under the profile
            // variants of the document ops.
            if (op.equals("acq_profile_load")) { AcquisitionEditorFile.Snapshot snapshot = AcquisitionProfiles.read(CardAcquisition.file(), GameServer.text(j, "profile")); document(player,token,"acq_profile_document","acq_profile_part",AcquisitionDocument.encode(snapshot.document()),snapshot.revision(),GameServer.text(j,"profile")); return; }
            if (op.equals("acq_begin")) {
                // Allows 1 to 23 parts, and the base revision must be 64 lowercase hex characters;
                // a missing or non-numeric parts field throws into the catch below.
                int parts = j.get("parts").getAsInt(); String revision = GameServer.text(j, "revision"); if (parts < 1 || parts > 23 || !revision.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
                String profile = GameServer.text(j,"profile"), profileRevision = GameServer.text(j,"profile_revision");
                // An empty profile targets the main file; a named profile is checked by
                // AcquisitionProfiles.id and needs its own 64-hex revision.
                if (!profile.isEmpty()) { AcquisitionProfiles.id(profile); if (!profileRevision.matches("[a-f0-9]{64}")) throw new IllegalArgumentException(); }
                // Expired uploads are pruned here, on each begin, before the size cap is checked.
                long now = System.currentTimeMillis(); UPLOADS.entrySet().removeIf(e -> e.getValue().expires < now);
                // At most 64 uploads are pending at once, but a player restarting their own upload
                // is not refused as busy.
                if (UPLOADS.size() >= 64 && !UPLOADS.containsKey(player.getUUID())) { notice(player, token, "busy"); return; }
                UPLOADS.put(player.getUUID(), new Upload(token, revision, profile, profileRevision, parts, new StringBuilder(), now + 60_000L));
                acknowledge(player, token); return; }
            // A request with another token gets an invalid notice but leaves the pending upload
            // intact.
            Upload upload = UPLOADS.get(player.getUUID()); if (upload != null && !upload.token.equals(token)) { notice(player, token, "invalid"); return; }
            // A missing or expired upload throws, so the catch cancels it and answers invalid.
            if (upload == null || upload.expires < System.currentTimeMillis()) throw new IllegalArgumentException();
            // Parts must arrive in order from 0 and stay below the announced count; a repeated or
            // skipped index fails.
            if (op.equals("acq_part")) { String part = GameServer.text(j, "data"); int index = j.get("index").getAsInt(); if (index != upload.next || index >= upload.parts) throw new IllegalArgumentException();
                // The total size of all parts is capped at 262144, and chunkBytes is told whether
                // this part is the last one.
                int bytes = AcquisitionTransfer.chunkBytes(part, index == upload.parts - 1); if (upload.bytes + bytes > 262144) throw new IllegalArgumentException();
                // Each accepted part moves the deadline to 60 seconds after its arrival and is
                // acknowledged.
                upload.bytes += bytes; upload.text.append(part); upload.next++; upload.expires = System.currentTimeMillis() + 60_000L; acknowledge(player, token); return; }
            // Unknown operations are ignored without a reply.
            if (!op.equals("acq_commit")) return;
            // The upload is removed before the checks, so a failed commit cannot be retried and
            // needs a new begin.
            UPLOADS.remove(player.getUUID());
            if (upload.next != upload.parts) throw new IllegalArgumentException();
            if (upload.profile.isEmpty()) {
                // Main-file saves report through a callback: its result key is sent as a notice,
                // and on saved a fresh snapshot follows so the editor sees the new revision.
                CardAcquisition.saveEditor(player, upload.revision, upload.text.toString(), result -> { notice(player, token, result); if (result.equals("saved")) try { snapshot(player, token); } catch (Exception ex) { notice(player, token, "invalid"); } }); return; }
            // Profile saves pass the announced profile revision; a conflict gets its own notice,
            // and other failures reach the outer catch.
            try { AcquisitionProfiles.save(CardAcquisition.file(),upload.profile,upload.profileRevision,AcquisitionDocument.read(upload.text.toString())); profiles(player,token); notice(player,token,"profile_saved"); } catch (AcquisitionEditorFile.Conflict conflict) { notice(player,token,"conflict"); }
        } catch (Exception ex) { forget(player.getUUID()); notice(player, token, "invalid"); }
    }

    /**
     * Sends the profile map in pages of 32, with reset on the first page and done on the last. At
     * least one page goes out, so an empty map still yields a page with both flags true; 70
     * entries give pages at 0, 32 and 64, with done only at 64.
     */
    private static void profiles(ServerPlayer player, String token) throws IOException {
        ArrayList<Map.Entry<String,String>> entries = new ArrayList<>(AcquisitionProfiles.list(CardAcquisition.file()).entrySet());
        for (int at=0; at<Math.max(1,entries.size()); at+=32) { JsonObject message=packet("acq_profiles",token), page=new JsonObject();
            for (Map.Entry<String,String> e : entries.subList(at,Math.min(entries.size(),at+32))) page.addProperty(e.getKey(),e.getValue());
            message.add("entries",page); message.addProperty("reset",at==0); message.addProperty("done",at+32>=entries.size()); send(player,message); }
    }

    /**
     * Sends a header with part count, revision and profile, then each chunk with its index.
     */
    private static void document(ServerPlayer player,String token,String start,String part,String text,String revision,String profile) { List<String> chunks=AcquisitionTransfer.split(text); JsonObject begin=packet(start,token); begin.addProperty("parts",chunks.size()); begin.addProperty("revision",revision); begin.addProperty("profile",profile); send(player,begin); for(int i=0;i<chunks.size();i++){JsonObject p=packet(part,token);p.addProperty("index",i);p.addProperty("data",chunks.get(i));send(player,p);} }

    private static void snapshot(ServerPlayer player, String token) throws IOException {
        // Refuses a symbolic link or a file over 262144 bytes before reading it.
        if (Files.isSymbolicLink(CardAcquisition.file()) || Files.size(CardAcquisition.file()) > 262144L) throw new IOException("Invalid acquisition file");
        // The client receives the text as parsed and re-encoded by AcquisitionDocument, while the
        // revision comes from the raw file bytes.
        byte[] bytes = Files.readAllBytes(CardAcquisition.file()); String doc=AcquisitionDocument.encode(AcquisitionDocument.read(new String(bytes,StandardCharsets.UTF_8)));
        List<String> chunks=AcquisitionTransfer.split(doc); JsonObject begin=packet("acq_document",token); begin.addProperty("parts",chunks.size()); begin.addProperty("revision",AcquisitionDocument.revision(bytes));
        // The header carries an empty packs object, and pack names follow in catalog pages of 16.
        begin.add("packs", new JsonObject()); send(player,begin);
        ArrayList<Map.Entry<String,JsonElement>> packs=new ArrayList<>(CardPackStore.names().entrySet());
        for(int at=0;at<packs.size();at+=16){JsonObject catalog=packet("acq_pack_catalog",token),entries=new JsonObject();for(Map.Entry<String,JsonElement> e:packs.subList(at,Math.min(packs.size(),at+16)))entries.add(e.getKey(),e.getValue());catalog.add("entries",entries);send(player,catalog);} 
        // Loot tables are listed from both loot_table and loot_tables, up to 8192 per directory,
        // with the directory prefix and .json stripped: loot_tables/chests/a.json in namespace ns
        // becomes ns:chests/a. The TreeSet sorts the ids and merges duplicates found in both
        // directories.
        TreeSet<String> tables=new TreeSet<>(); for(String directory:List.of("loot_table","loot_tables")) player.level().getServer().getResourceManager().listResources(directory,id->id.getPath().endsWith(".json")).keySet().stream().limit(8192L).forEach(id->tables.add(id.getNamespace()+":"+id.getPath().substring(directory.length()+1,id.getPath().length()-5)));
        // Ids over 192 characters are skipped, and the rest go out in pages of 64.
        List<String> list=tables.stream().filter(id->id.length()<=192).toList(); for(int at=0;at<list.size();at+=64){JsonObject catalog=packet("acq_catalog",token);JsonArray entries=new JsonArray();list.subList(at,Math.min(list.size(),at+64)).forEach(entries::add);catalog.add("entries",entries);send(player,catalog);} 
        // Document parts go last, after both catalogs.
        for(int i=0;i<chunks.size();i++){JsonObject part=packet("acq_document_part",token);part.addProperty("index",i);part.addProperty("data",chunks.get(i));send(player,part);} }
}
