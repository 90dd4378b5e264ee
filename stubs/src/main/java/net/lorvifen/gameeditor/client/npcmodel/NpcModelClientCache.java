// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: the client's cache of NPC model files.
package net.lorvifen.gameeditor.client.npcmodel;

import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.resources.Identifier;

public final class NpcModelClientCache {
    /** Models are drawn by GeckoLib, which is not here, so a GeckoLib model is never ready. */
    public static NpcModelRenderReadiness renderReadiness(NpcModelSettings settings) {
        return settings.provider.equals("geckolib") ? NpcModelRenderReadiness.MISSING : NpcModelRenderReadiness.READY;
    }
    /** The resource id of an animation file; a path without namespace takes the fallback one (lorvifen_rpg_maker when null). */
    public static Identifier animationResource(String path, String fallbackNamespace) {
        return path.contains(":") ? Identifier.parse(path) : Identifier.fromNamespaceAndPath(fallbackNamespace == null ? "lorvifen_rpg_maker" : fallbackNamespace, path);
    }

    private NpcModelClientCache() {}
}
