/*
 * Draws a living entity as a GUI preview in a box, building one entity per id and properties
 * string, caching it per client level and remembering failures so a broken key is not retried
 * every frame. The public draw methods differ in yaw, tilt, animation and age. A negative age,
 * used for cards, selects portrait framing from MobPortraitBounds and an idle phase from
 * MobModelAnimation. A non-negative age stands the entity on the bottom of the box, shifted by
 * rise and modelOffset. Creation or render failures draw a barrier item icon and return false, and
 * clear empties this cache along with the other model caches.
 */
package net.lorvifen.minigames.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.ArcadeConfig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.joml.Quaternionf;

final class EntityModelPreview {
    /**
     * Level the cache was built for; any change of the client level empties both cache and failed.
     */
    private static Level level;
    private static final Map<String, LivingEntity> cache = new HashMap<>();
    /**
     * Keys that failed to create or render; they draw the barrier until the level changes or clear
     * runs.
     */
    private static final Set<String> failed = new HashSet<>();

    static void clear() {
        MobMachineMesh.clear();
        AuthoredCardPortrait.clear();
        DrmGeckoModels.clear();
        level = null;
        cache.clear();
        failed.clear();
    }

    static void draw(GuiGraphicsExtractor g, String id, int x, int y, int w, int h, ArcadeConfig config, float rise) {
        draw(g, id, "", x, y, w, h, config, rise);
    }

    static void draw(GuiGraphicsExtractor g, String id, String properties, int x, int y, int w, int h, ArcadeConfig config, float rise) {
        drawModel(g, id, properties, x, y, w, h, config, rise);
    }

    static boolean drawModel(GuiGraphicsExtractor g, String id, String properties, int x, int y, int w, int h, ArcadeConfig config, float rise) {
        return extractRenderState(g, id, properties, x, y, w, h, config, rise, (float) config.modelYaw, 0, false, 0);
    }

    static void drawCard(GuiGraphicsExtractor g, String id, String properties, int x, int y, int w, int h, ArcadeConfig config) {
        // Age -1 selects card framing: portrait bounds and an idle phase are used.
        extractRenderState(g, id, properties, x, y, w, h, config, 1.0F,
                (float) config.modelYaw, 0, false, -1);
    }

    static void drawCard(GuiGraphicsExtractor g, String id, String properties, int x, int y, int w, int h,
                         ArcadeConfig config, boolean animated) {
        // Here animated is passed as the premium flag, not as the animation flag.
        extractRenderState(g, id, properties, x, y, w, h, config, 1.0F,
                (float) config.modelYaw, 0, false, -1, animated);
    }

    static boolean drawFieldModel(GuiGraphicsExtractor g, String id, String properties, int x, int y, int w, int h,
                                  ArcadeConfig config, boolean enemy, int uid) {
        // Age counts 50 ms steps of the nano clock, offset by uid*7 so entities with different
        // uids sway out of step.
        double age = System.nanoTime() / 50_000_000D + uid * 7;
        // Enemies face 215 degrees and others 145, each swaying by up to 4 degrees on a slow sine.
        float yaw = (enemy ? 215F : 145F) + (float) Math.sin(age * 0.023D) * 4F;
        return extractRenderState(g, id, properties, x, y, w, h, config, 1.0F, yaw, 25F, true, age);
    }

    private static boolean extractRenderState(GuiGraphicsExtractor g, String id, String properties,
                                  int x, int y, int w, int h, ArcadeConfig config, float rise, float yaw,
                                  float tilt, boolean animated, double age) {
        return extractRenderState(g, id, properties, x, y, w, h, config, rise, yaw, tilt, animated, age, false);
    }

    private static boolean extractRenderState(GuiGraphicsExtractor g, String id, String properties,
                                  int x, int y, int w, int h, ArcadeConfig config, float rise, float yaw,
                                  float tilt, boolean animated, double age, boolean premium) {
        // Example: id minecraft:zombie with null properties gives minecraft:zombie|, and premium
        // appends |animated, so premium entities are cached apart.
        String keyId = id + "|" + (properties == null ? "" : properties) + (premium ? "|animated" : "");
        var mc = Minecraft.getInstance();
        if (level != mc.level) { // cached entities belong to the previous level
            level = mc.level;
            cache.clear();
            failed.clear();
        }
        LivingEntity entity = null;
        if (level != null && !failed.contains(keyId)) {
            try {
                entity = cache.get(keyId);
                if (entity == null) {
                    // Bounds the cache by emptying it once it holds more than 64 entities, rather
                    // than evicting one.
                    if (cache.size() > 64) cache.clear();
                    Identifier key = Identifier.tryParse(id);
                    // Unparsable or unregistered ids yield no type, so the key ends up in failed.
                    EntityType<?> type = key == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(key)
                            ? null : BuiltInRegistries.ENTITY_TYPE.getValue(key);
                    // One special id is built by ModCardModels.pokemon from the properties string
                    // instead of from the registry type.
                    Entity created = type == null ? null : id.equals("cobblemon:pokemon")
                            ? ModCardModels.pokemon(level, properties)
                            : type.create(level, new EntitySpawnRequest(EntitySpawnReason.LOAD, true));
                    if (created instanceof LivingEntity living) {
                        MobNativeAppearance.apply(living, properties);
                        entity = living;
                        cache.put(keyId, living);
                    } else {
                        // Null or non-living results are recorded as failed.
                        failed.add(keyId);
                    }
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                // Creation errors, including linkage errors, mark the key failed instead of
                // reaching the screen.
                failed.add(keyId);
            }
        }
        if (entity == null) {
            GameRenderer.item(g, "minecraft:barrier", x + w / 2 - 8, y + h / 2 - 8, 16);
            return false;
        }
        // The idle phase is computed only for card framing; it feeds the renderer clock, and with
        // premium its fractional part becomes submit's last argument.
        double idle = age < 0 ? MobModelAnimation.portrait(entity, premium) : 0;
        // Setting both current and previous rotations means any interpolation between them yields
        // the same yaw.
        entity.yBodyRotO = yaw;
        entity.yBodyRot = yaw;
        entity.yHeadRotO = yaw;
        entity.yHeadRot = yaw;
        entity.setYRot(yaw);
        entity.yRotO = yaw;
        // Animated entities take their tick count from age, wrapped at 24000.
        if (animated) entity.tickCount = (int) (age % 24000D);

        // Animated previews treat width as at least 0.37 of the height; e.g. width 0.6 and height
        // 1.95 give 0.72.
        double width = animated ? Math.max(entity.getBbWidth(), entity.getBbHeight() * 0.37D)
                : entity.getBbWidth();
        // Fits the entity box into w by h with each side floored at 0.4, then shrinks it by 0.79
        // if animated or 0.65 otherwise. Example: w 60, h 80, width 0.6, height 1.95, not animated
        // gives min(100, 41.0) × 0.65 ≈ 26.7 before modelScale.
        float scale = (float) (Math.min(w / Math.max(0.4D, width),
                h / Math.max(0.4D, entity.getBbHeight()))
                * (animated ? 0.79D : 0.65D) * config.modelScale);
        MobPortraitBounds.Bounds portrait = age < 0 ? MobPortraitBounds.of(id, properties)
                : new MobPortraitBounds.Bounds(0, 0, 0, 0);
        if (portrait.width() > 0 && portrait.height() > 0) {
            // Known portrait bounds replace that fit so the portrait fills 84% of the box.
            scale = (float) (Math.min(w * 0.84D / portrait.width(), h * 0.84D / portrait.height())
                    * config.modelScale);
        }
        // Cards centre the entity vertically, corrected by the portrait's Y. Other previews stand
        // on a baseline 4 above the box bottom, lowered by (1 - rise) × h plus modelOffset, so
        // rise 1 adds no drop.
        float base = age < 0
                ? y + (h + entity.getBbHeight() * scale) / 2F - portrait.y() * scale
                : (float) (y + h - 4) + (float) ((1F - rise) * h + config.modelOffset);
        try {
            try (var clock = MobGeckoClock.prepare(mc.getEntityRenderDispatcher().getRenderer(entity), entity, premium ? idle : 0)) {
                PortEntity.submit(g, entity, x, y, w, h, Math.max(1F, scale),
                        x + w / 2F - portrait.x() * scale,
                        base, new Quaternionf().rotationZ((float) Math.PI)
                                .rotateX((float) Math.toRadians(tilt)),
                        new Quaternionf().rotationY((float) Math.PI),
                        premium ? (float) (idle - Math.floor(idle)) : 0);
                return true;
            }
        } catch (RuntimeException | LinkageError ex) {
            // A render failure evicts the entity and blocks the key until the level changes or
            // clear runs.
            failed.add(keyId);
            cache.remove(keyId);
            Minigames.LOG.warn("Card entity renderer failed: {}", keyId, ex);
            return false;
        }
    }
}
