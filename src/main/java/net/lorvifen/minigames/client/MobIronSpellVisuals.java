/*
 * Draws spell effects for callers that pass a stable key, a spell id and a start and end point.
 * One created projectile per key is kept in a map and reused on later frames. A spell id that ever
 * throws is never tried again until clear. Particle frames are read from the mod's JSON once per
 * school and cached. The caller must pass its live keys to retain, or projectiles for finished
 * effects stay in the map.
 */
package net.lorvifen.minigames.client;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobIronSpells;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/// Renders Iron's Spellbooks spell projectiles on the client. Spells without an
/// entity only draw a particle trail; projectile entities are created for
/// rendering and never added to the level.
final class MobIronSpellVisuals {
    /**
     * Keyed by school; an empty list is cached too when the JSON cannot be read, so a missing file
     * is not reopened every frame.
     */
    private final Map<String, List<Identifier>> textures = new HashMap<>();
    /**
     * The launch sound plays only when a key's projectile is first created, so it is heard once
     * per effect.
     */
    private final Map<Object, Entity> projectiles = new HashMap<>();
    private final Set<String> failed = new HashSet<>();
    /**
     * A running count of draws across all calls; clear does not reset it.
     */
    private int rendered;

    /**
     * A false result tells the caller nothing was drawn: the spell is unknown, there is no level,
     * the mod is absent, the id failed before, the entity type is missing, creation gave null, or
     * rendering threw.
     */
    boolean extractRenderState(Object key, String id, Vector3f from, Vector3f to,
            float travel, int duration, PoseStack pose, PortBuffers buffers, Camera camera) {
        var spell = MobIronSpells.find(id); var mc = Minecraft.getInstance();
        if (spell == null || mc.level == null || !Minigames.loaded.test("irons_spellbooks")
                || failed.contains(id)) return false;
        // A spell with no entity only gets the trail, and that still counts as rendered.
        if (spell.entity().isBlank()) { trail(spell, from, to, travel, pose, buffers, camera); rendered++; return true; }
        try {
            var projectile = projectiles.get(key);
            if (projectile == null) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(spell.entity())).orElse(null);
                if (type == null) return false;
                projectile = type.create(mc.level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
                if (projectile == null) return false;
                projectiles.put(key, projectile);
                MobBattleSounds.play(spell.sound(), 0.55f, 1f, false, SoundSource.PLAYERS);
            }
            // The point moves along the straight line plus a sine arc, which is 0 at both ends and
            // peaks 1.4 units up at travel 0.5.
            var position = new Vector3f(from).lerp(to, travel).add(0f, (float) Math.sin(travel * Math.PI) * 1.4f, 0f);
            var delta = new Vector3f(to).sub(from);
            projectile.setPosRaw(position.x, position.y, position.z);
            // Old positions are set to the current one, so interpolation between frames cannot
            // pull the projectile back along its path.
            projectile.xo = projectile.xOld = position.x; projectile.yo = projectile.yOld = position.y; projectile.zo = projectile.zOld = position.z;
            // The velocity is per 50 ms tick; for a 500 ms flight the whole distance scales by
            // 0.1, and Math.max keeps a zero duration from dividing by zero.
            projectile.setDeltaMovement(new Vec3(delta.x, delta.y, delta.z).scale(50.0 / Math.max(1, duration)));
            // Age in ticks from elapsed time, for example travel 0.5 over 1000 ms gives 10, with a
            // minimum of 1.
            projectile.tickCount = Math.max(1, (int) (travel * duration / 50f));
            float yaw = (float) Math.toDegrees(Math.atan2(delta.x, delta.z));
            // Pitch is the negative elevation angle of the flight, taken from the vertical change
            // against the horizontal distance.
            float pitch = (float) -Math.toDegrees(Math.atan2(delta.y, Math.hypot(delta.x, delta.z)));
            projectile.setYRot(yaw); projectile.yRotO = yaw; projectile.setXRot(pitch); projectile.xRotO = pitch;
            // The starting pose entry is recorded so the finally block can pop back to it even if
            // entity rendering throws or leaves extra pushes.
            var before = pose.last(); pose.pushPose(); pose.translate(position.x, position.y, position.z);
            float size = id.endsWith("fireball") ? 1.25f : 2.2f; pose.scale(size, size, size);
            // Packed light 0x00F000F0 draws at full brightness regardless of world lighting.
            try { buffers.entity(projectile, 0, 0, 0, yaw, 0, pose, 0x00F000F0); rendered++; }
            finally { while (pose.last() != before && !pose.isEmpty()) pose.popPose(); }
            trail(spell, from, to, travel, pose, buffers, camera);
            return true;
        } catch (RuntimeException | LinkageError exception) {
            // Marking the id failed means the warning is logged once, and later calls for that id
            // return false straight away.
            failed.add(id); Minigames.LOG.warn("Native Iron spell visual unavailable: {}", id, exception); return false;
        }
    }

    List<Identifier> frames(MobIronSpells.Spell spell) {
        return textures.computeIfAbsent(spell.school(), school -> {
            // Schools without a listed particle use unstable_ender.
            String particle = switch (school) { case "nature" -> "acid"; case "ice" -> "snowflake"; case "fire" -> "fire";
                case "holy" -> "wisp"; case "blood" -> "blood"; case "lightning" -> "electricity"; default -> "unstable_ender"; };
            try (var input = Minecraft.getInstance().getResourceManager().open(
                    Identifier.parse("irons_spellbooks:particles/" + particle + ".json"))) {
                var json = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                var result = new ArrayList<Identifier>();
                for (var frame : json.getAsJsonArray("textures")) {
                    var id = Identifier.parse(frame.getAsString());
                    // Each frame "ns:name" becomes the texture path
                    // "ns:textures/particle/name.png".
                    result.add(Identifier.parse(id.getNamespace() + ":textures/particle/" + id.getPath() + ".png"));
                }
                return List.copyOf(result);
            } catch (IOException | RuntimeException exception) { return List.<Identifier>of(); }
        });
    }

    /**
     * Leaves twelve samples behind the current travel point, each drawn as two opposite
     * camera-facing quads that circle the arc.
     */
    private void trail(MobIronSpells.Spell spell, Vector3f from, Vector3f to, float travel,
            PoseStack pose, PortBuffers buffers, Camera camera) {
        var frames = frames(spell); if (frames.isEmpty()) return;
        float clock = Util.getMillis() * 0.012f;
        int tint = spell.school().equals("nature") ? 0x9EDB4A
                : (spell.school().equals("evocation") || spell.school().equals("ender")) ? 0xBA8BFF : 0xFFFFFF;
        for (int n = 0; n < 12; n++) {
            // Samples sit 0.018 of travel apart and clamp at 0, so they pile up at the start early
            // in the flight; fade drops from 1 to about 0.21.
            float past = Math.max(0, travel - n * 0.018f), fade = 1f - n / 14f;
            var center = new Vector3f(from).lerp(to, past).add(0f, (float) Math.sin(past * Math.PI) * 1.4f, 0f);
            for (int strand = 0; strand < 2; strand++) {
                // The two strands are π apart and turn with the clock at 0.012 radians per
                // millisecond.
                float angle = clock + n * 0.55f + strand * (float) Math.PI;
                var point = new Vector3f(center).add((float) Math.cos(angle) * 0.19f, (float) Math.sin(angle) * 0.19f, 0f);
                // floorMod keeps the frame index in range, and adding n staggers the animation
                // along the trail.
                var texture = frames.get(Math.floorMod((int) (clock + n), frames.size()));
                var out = buffers.getBuffer(RenderTypes.entityTranslucent(texture));
                pose.pushPose(); pose.translate(point.x, point.y, point.z); pose.rotate(camera.rotation());
                var m = pose.last().pose(); float s = (spell.school().equals("fire") ? 0.32f : 0.23f) * fade;
                // Alpha is fade times 245, so the newest sample has alpha 245 and the oldest about
                // 51.
                int color = ((int) (fade * 245) << 24) | tint;
                // The quad's corners map to the full texture, and the camera rotation applied
                // above turns it to face the viewer.
                vertex(out, m, -s, -s, 0f, 0f, 1f, color); vertex(out, m, s, -s, 0f, 1f, 1f, color);
                vertex(out, m, s, s, 0f, 1f, 0f, color); vertex(out, m, -s, s, 0f, 0f, 0f, color);
                pose.popPose();
            }
        }
    }

    private static void vertex(VertexConsumer out, Matrix4f m, float x, float y, float z,
            float u, float v, int color) {
        out.addVertex(m, x, y, z).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0x00F000F0).setNormal(0f, 1f, 0f);
    }

    /**
     * Drops every projectile whose key is not in the given collection.
     */
    void retain(Collection<?> keys) { projectiles.keySet().retainAll(keys); }
    /**
     * Clearing failed gives spells that threw before another chance, and clearing textures makes
     * the particle JSON load again.
     */
    void clear() { projectiles.clear(); failed.clear(); textures.clear(); }
    int rendered() { return rendered; }
    int active() { return projectiles.size(); }
}
