// Stand-in for lorvifen_npc (net.lorvifen.npc), not served: NPC templates, one file each in config/lorvifen_npc/templates/ID.json
// under the game folder: {"settings":{...},"equipment":{"head":{"id":"minecraft:iron_helmet","count":1},...}}.
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.server.MinecraftServer;

public final class NpcTemplates {
    private static Path folder() { return Path.of("config/lorvifen_npc/templates").toAbsolutePath(); }

    /** The template ids, sorted. */
    public static List<String> list(MinecraftServer server) throws IOException {
        if (!Files.isDirectory(folder())) return List.of();
        try (Stream<Path> files = Files.list(folder())) {
            return files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json")).map(n -> n.substring(0, n.length() - 5)).sorted().toList();
        }
    }

    /** Throws when the template does not exist; a part that cannot be read leaves the blueprint incomplete. */
    public static NpcBlueprint loadBlueprint(MinecraftServer server, String id) throws IOException {
        JsonObject file = JsonParser.parseString(Files.readString(folder().resolve(id + ".json"))).getAsJsonObject();
        NpcSettings settings = NpcSettings.fromJson("{}");
        CompoundTag equipment = new CompoundTag();
        boolean complete = true;
        try { settings = NpcSettings.fromJson(file.get("settings").toString()); } catch (RuntimeException missing) { complete = false; }
        try { if (file.has("equipment")) equipment = TagParser.parseCompoundFully(file.get("equipment").toString()); } catch (Exception malformed) { complete = false; }
        return new NpcBlueprint(settings, equipment, complete);
    }

    private NpcTemplates() {}
}
