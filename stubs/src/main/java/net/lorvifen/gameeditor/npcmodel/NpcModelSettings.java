// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: how an NPC's model is drawn.
package net.lorvifen.gameeditor.npcmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public class NpcModelSettings {
    public String provider = "vanilla", model = "", animation = "";
    public double assetScale = 1.0;
    private final Map<String, String> clips = new LinkedHashMap<>();

    public void setClip(String role, String clip) { clips.put(role, clip); }
    /** The clip for a role (idle, attack, ...), "" when none is set. */
    public String clip(String role) { return clips.getOrDefault(role, ""); }
    /** Keeps the values in range: scale 0.05..16, no null paths. */
    public void clamp() {
        assetScale = Double.isFinite(assetScale) ? Math.max(0.05, Math.min(16.0, assetScale)) : 1.0;
        if (provider == null) provider = "vanilla";
        if (model == null) model = "";
        if (animation == null) animation = "";
    }
}
