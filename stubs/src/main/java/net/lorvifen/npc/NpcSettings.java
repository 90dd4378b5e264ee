// Stand-in for lorvifen_npc (net.lorvifen.npc), not served: an NPC's settings (model, look, behaviour), kept as a JSON object.
package net.lorvifen.npc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class NpcSettings {
    private final JsonObject values;

    private NpcSettings(JsonObject values) { this.values = values; }

    /** Throws when the text is not a JSON object. */
    public static NpcSettings fromJson(String json) { return new NpcSettings(JsonParser.parseString(json).getAsJsonObject().deepCopy()); }
    public String toJson() { return values.toString(); }
}
