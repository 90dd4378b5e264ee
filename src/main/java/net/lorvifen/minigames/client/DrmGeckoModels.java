/*
 * Draws mob models for card portraits and other scenes through the editor's GeckoLib preview
 * renderer, and only does so when both the editor mod and GeckoLib are loaded. style turns a model
 * reference into cached render settings and a texture. length reads clip durations from GeckoLib's
 * baked animation cache by reflection. scene picks the idle or attack clip and its tick for an
 * owner entity, then renders it. portrait keeps one ArmorStand per card as that owner and lays out
 * the pose for a GUI box. All caches are static and are dropped together by clear, which portrait
 * calls whenever the client level changes.
 */
package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.lorvifen.gameeditor.client.npcmodel.NpcGeckoPreviewRenderer;
import net.lorvifen.gameeditor.client.npcmodel.NpcModelClientCache;
import net.lorvifen.gameeditor.npcmodel.NpcBundledModelCatalog;
import net.lorvifen.gameeditor.npcmodel.NpcModelRenderReadiness;
import net.lorvifen.gameeditor.npcmodel.NpcModelSettings;
import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.model.MobCards;
import net.lorvifen.minigames.model.MobModelReference;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;

/**
 * Renders a DRM model through the optional GeckoLib NPC preview path, supplying a scoped entity, transform,
 * and idle or attack clip.
 */
final class DrmGeckoModels {

    /**
     * Resolved render settings plus the parsed texture; a null texture makes scene refuse to draw.
     */
    private record Style(NpcModelSettings settings, Identifier texture) {
    }

    /**
     * Cache key for portrait entities, so the same card drawn animated and still gets two separate
     * owners with separate clocks.
     */
    private record Portrait(int id, MobModelReference model, boolean animated) {
    }

    /**
     * Resolved styles per reference, wiped entirely once 64 entries exist rather than evicted one
     * at a time.
     */
    private static final Map<MobModelReference, Style> styles = new LinkedHashMap<>();
    private static final Map<Portrait, LivingEntity> portraits = new LinkedHashMap<>();
    /**
     * Clip lengths in ticks keyed by "animation|clip"; fallback values are never stored, so a
     * failed lookup is retried on the next call.
     */
    private static final Map<String, Double> lengths = new HashMap<>();
    /**
     * Per-owner animation start time in ticks, weakly keyed so owners that are dropped elsewhere
     * don't stay pinned.
     */
    private static final Map<LivingEntity, Double> clocks = new WeakHashMap<>();
    /**
     * Level the portrait cache belongs to; a mismatch with the client's current level triggers a
     * full clear.
     */
    private static Level level;

    static boolean available() {
        return Minigames.loaded.test("lorvifen_rpg_maker") && Minigames.loaded.test("geckolib");
    }

    /**
     * Removes the clock even when the mods are absent or the owner is null, so the clock map never
     * keeps a released owner.
     */
    static void release(LivingEntity owner) {
        if (owner != null && available()) NpcGeckoPreviewRenderer.releaseScene(owner);
        clocks.remove(owner);
    }

    /**
     * Portrait entities are released before the map is emptied so the renderer's per-owner scenes
     * are freed too.
     */
    static void clear() {
        portraits.values().forEach(DrmGeckoModels::release);
        portraits.clear();
        styles.clear();
        lengths.clear();
        clocks.clear();
        level = null;
    }

    /**
     * Fits the model into a 2.6 tall by 1.65 wide box, capped at 1.4, then applies the model's own
     * scale; e.g. height 2 and width 1 give min(1.3, 1.65) = 1.3.
     */
    static float scale(MobModelReference model) {
        return Math.min(1.4f, Math.min(2.6f / model.height(), 1.65f / model.width())) * model.scale();
    }

    /**
     * Builds settings in layers: geckolib defaults, then the bundled preset whose id matches, then
     * any non-blank fields of the reference, so explicit values always win over the preset.
     */
    private static Style style(MobModelReference ref) {
        Style found = styles.get(ref);
        if (found != null) return found;
        if (styles.size() >= 64) styles.clear();
        NpcModelSettings settings = new NpcModelSettings();
        settings.provider = "geckolib";
        NpcBundledModelCatalog.Preset preset = NpcBundledModelCatalog.all().stream()
                .filter(p -> p.id().equals(ref.preset()))
                .findFirst().orElse(null);
        String texture = ref.texture();
        if (preset != null) {
            preset.applyTo(settings);
            settings.model = preset.modelPath();
            settings.animation = preset.animationPath();
            // The preset's texture is only a fallback for a reference that names none.
            if (texture.isBlank()) texture = preset.textureId();
        }
        if (!ref.model().isBlank()) settings.model = ref.model();
        if (!ref.animation().isBlank()) settings.animation = ref.animation();
        if (!ref.idle().isBlank()) settings.setClip("idle", ref.idle());
        if (!ref.attack().isBlank()) settings.setClip("attack", ref.attack());
        settings.assetScale = 1.0;
        settings.clamp();
        found = new Style(settings, Identifier.tryParse(texture));
        styles.put(ref, found);
        return found;
    }

    /**
     * Flattens a preset-based reference into an explicit one with an empty preset and the resolved
     * model, animation, texture and clips, keeping the original size and offsets.
     */
    static MobModelReference custom(MobModelReference ref) {
        Style s = style(ref);
        return new MobModelReference("", s.settings.model, s.settings.animation, s.texture == null ? "" : s.texture.toString(),
                s.settings.clip("idle"), s.settings.clip("attack"), ref.width(), ref.height(), ref.depth(),
                ref.offsetX(), ref.offsetY(), ref.scale());
    }

    static boolean ready(MobModelReference ref) {
        return available() && NpcModelClientCache.renderReadiness(style(ref).settings) == NpcModelRenderReadiness.READY;
    }

    /**
     * Returns the clip length in ticks, or 60 when GeckoLib, the baked animation or the clip can't
     * be found, the length isn't positive and finite, or reflection fails.
     */
    private static double length(Style style, String clip) {
        String key = style.settings.animation + "|" + clip;
        Double cached = lengths.get(key);
        if (cached != null) return cached;
        try {
            Class<?> type = Class.forName("software.bernie.geckolib.cache.GeckoLibCache");
            Map<?, ?> all = (Map<?, ?>) type.getMethod("getBakedAnimations").invoke(null);
            Object baked = all.get(NpcModelClientCache.animationResource(style.settings.animation, null));
            if (baked == null) return 60.0;
            Object animation = baked.getClass().getMethod("getAnimation", String.class).invoke(baked, clip);
            if (animation == null) return 60.0;
            double value = ((Number) animation.getClass().getMethod("length").invoke(animation)).doubleValue();
            if (!Double.isFinite(value) || value <= 0.0) return 60.0;
            if (lengths.size() >= 128) lengths.clear();
            lengths.put(key, value);
            return value;
        } catch (ReflectiveOperationException | LinkageError ignored) { return 60.0; }
    }

    static boolean scene(LivingEntity owner, MobModelReference ref, float yaw,
                         PoseStack pose, PortBuffers buffers, boolean animated) {
        return scene(owner, ref, yaw, pose, buffers, animated, 0L);
    }

    /// `attackAt` (client {@link Util#getMillis()}) plays the attack clip from that time until the clip ends,
    /// then returns to idle; 0 keeps the idle clip.
    static boolean scene(LivingEntity owner, MobModelReference ref, float yaw,
                         PoseStack pose, PortBuffers buffers, boolean animated, long attackAt) {
        PortEntities.prepare(owner);
        if (!ready(ref)) return false;
        Style style = style(ref);
        if (style.texture == null) return false;
        String clip = style.settings.clip("idle");
        // Nanoseconds divided by 50,000,000 give 50 ms ticks; the first call for an owner fixes
        // its start so each owner's loop begins at tick 0.
        double start = clocks.computeIfAbsent(owner, k -> System.nanoTime() / 50_000_000.0);
        // The modulo loops the idle clip; a still frame uses tick 0.
        double tick = animated ? (System.nanoTime() / 50_000_000.0 - start) % length(style, clip) : 0;
        String attack = style.settings.clip("attack");
        // Milliseconds since the attack divided by 50 give ticks: an attack 1000 ms ago is tick 20
        // and plays only while 20 is below the attack clip's length.
        double attackTick = (Util.getMillis() - attackAt) / 50.0;
        if (attackAt > 0 && !attack.isBlank() && attackTick >= 0 && attackTick < length(style, attack)) {
            clip = attack;
            tick = attackTick;
        }
        // The scene key joins the reference hash and clip, so switching between idle and attack
        // gives a distinct key.
        NpcGeckoPreviewRenderer.sceneTime(owner, clip, "mwent:" + ref.hashCode() + ":" + clip, tick);
        DrmGeckoLegacyPose.restore(owner);
        // Full-bright packed light.
        return NpcGeckoPreviewRenderer.renderScene(owner, style.settings, style.texture, yaw, pose, buffers.collector(),
                buffers.camera(), 15728880);
    }

    /**
     * Lazily creates a portrait owner, sizes the model to 86% of the box, centres it, flips it for
     * GUI space and submits the result inside the x, y, w, h rectangle.
     */
    static void portrait(GuiGraphicsExtractor g, MobCards.Card card, int x, int y, int w, int h, boolean animated) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            clear();
            level = mc.level;
        }
        if (level == null || !available()) return;
        MobModelReference ref = card.model();
        Portrait key = new Portrait(card.id(), ref, animated);
        LivingEntity entity = portraits.get(key);
        if (entity == null) {
            // At 64 entities all are released at once instead of evicting one.
            if (portraits.size() >= 64) {
                portraits.values().forEach(DrmGeckoModels::release);
                portraits.clear();
            }
            entity = new ArmorStand(level, 0, 0, 0);
            PortEntities.prepare(entity);
            portraits.put(key, entity);
        }
        // For a 100 by 120 box and a 1 by 2 model: min(86, 51.6) = 51.6, then multiplied by the
        // model and card scales.
        float size = Math.min(w * 0.86f / ref.width(), h * 0.86f / ref.height())
                * ref.scale() * card.authored().appearance.cardScale;
        SubmitNodeStorage nodes = new SubmitNodeStorage();
        PoseStack pose = new PoseStack();
        PortBuffers buffers = new PortBuffers(nodes, new CameraRenderState());
        pose.translate(w / 2f - ref.offsetX() * size, h / 2f + (ref.height() / 2f - ref.offsetY()) * size
                + card.authored().appearance.offset, 220f);
        // GUI y grows downward, so the 180° turn about X puts the model upright; the extra 180°
        // about Y turns it to face the viewer before the card's yaw is added.
        pose.rotate(Axis.XP.rotationDegrees(180f));
        pose.rotate(Axis.YP.rotationDegrees(180 + card.authored().appearance.yaw));
        pose.scale(size, size, size);
        try {
            scene(entity, ref, 0f, pose, buffers, animated);
            buffers.endBatch();
            PortSceneState.submit(g, nodes, x, y, w, h, 0f, false);
        } catch (RuntimeException | LinkageError ex) {
            Minigames.LOG.warn("DRM card model failed: {}", ref.preset(), ex);
        }
    }

    private DrmGeckoModels() {
    }
}
