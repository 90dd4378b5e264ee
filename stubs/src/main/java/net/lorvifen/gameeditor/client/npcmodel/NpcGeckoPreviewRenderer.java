// Stand-in for lorvifen_rpg_maker (net.lorvifen.gameeditor), not served: draws an NPC's GeckoLib model in previews; drawing does nothing here.
package net.lorvifen.gameeditor.client.npcmodel;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public final class NpcGeckoPreviewRenderer {
    public record SceneTime(String clip, String key, double tick) {}
    private static final Map<LivingEntity, SceneTime> TIMES = new WeakHashMap<>();

    /** Sets which clip the owner's scene plays and at which tick. */
    public static void sceneTime(LivingEntity owner, String clip, String key, double tick) { TIMES.put(owner, new SceneTime(clip, key, tick)); }
    public static void releaseScene(LivingEntity owner) { TIMES.remove(owner); }
    /** Rendering does nothing in this stand-in; false tells the caller nothing was drawn. */
    public static boolean renderScene(LivingEntity owner, NpcModelSettings settings, Identifier texture, float yaw, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera, int light) { return false; }

    private NpcGeckoPreviewRenderer() {}
}
