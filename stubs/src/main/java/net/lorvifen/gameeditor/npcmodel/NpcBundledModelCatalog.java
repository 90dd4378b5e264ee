// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the NPC models the editor ships with.
package net.lorvifen.gameeditor.npcmodel;

import java.util.List;

public final class NpcBundledModelCatalog {
    public record Preset(String id, String labelKey, String modelPath, String animationPath, String textureId) {
        /** A GeckoLib model with the preset's files and its idle clip. */
        public void applyTo(NpcModelSettings settings) {
            settings.provider = "geckolib"; settings.model = modelPath; settings.animation = animationPath;
            settings.setClip("idle", "idle"); settings.setClip("attack", "attack");
        }
    }

    private static final List<Preset> ALL = List.of("default_zombie", "skeleton", "jar_fist", "mushroom", "crow_king").stream()
            .map(id -> new Preset(id, "npcmodel.lorvifen_rpg_maker." + id, "lorvifen_rpg_maker:geo/" + id + ".geo.json",
                    "lorvifen_rpg_maker:animations/" + id + ".animation.json", "lorvifen_rpg_maker:textures/entity/" + id + ".png")).toList();

    public static List<Preset> all() { return ALL; }

    private NpcBundledModelCatalog() {}
}
