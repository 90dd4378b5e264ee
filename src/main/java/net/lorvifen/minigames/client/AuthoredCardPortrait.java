/*
 * Draws an entity portrait for an authored card and keeps the created entities between frames.
 * draw() looks up or builds an entity under a key that covers the card, its appearance and
 * MwentCardClient.generation. It then poses the entity at a fixed yaw, scales it to fit the box
 * and submits it for rendering. The cache is emptied when the client level object changes, when it
 * holds more than 64 entries, or through clear().
 */
package net.lorvifen.minigames.client;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.lorvifen.minigames.model.ArcadeConfig;
import net.lorvifen.minigames.model.MobAuthoredCard;
import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

/** Cached entity portraits for authored cards. */
final class AuthoredCardPortrait {
    /**
     * The level the cache was filled for, compared by identity.
     */
    private static Object level;
    private static final Map<String, LivingEntity> cache = new LinkedHashMap<>();

    static void draw(GuiGraphicsExtractor graphics, MobCards.Card card,
                     int x, int y, int width, int height, ArcadeConfig config, boolean animated) {
        Minecraft minecraft = Minecraft.getInstance();
        if (level != minecraft.level) {
            level = minecraft.level;
            cache.clear();
        }
        MobAuthoredCard.Appearance a = card.authored().appearance;
        int equipmentKey = 0;
        // Slot hashes are summed, so the key does not depend on the order the map is walked.
        for (var slot : a.equipment.entrySet()) equipmentKey += Objects.hash(
                slot.getKey(), slot.getValue().item, slot.getValue().data);
        String key = card.id() + "|" + card.entity() + "|" + card.properties() + "|" + Objects.hash(
                a.dnpcTemplate, a.dnpcSettings, a.dnpcEquipment, a.templateEquipment,
                a.cardScale, a.offset, a.yaw, equipmentKey) + "|" + MwentCardClient.generation;
        // The check runs before insertion, so the cache can hold 65 entries until the next draw
        // clears it.
        if (cache.size() > 64) cache.clear();
        LivingEntity stale = cache.get(key);
        // Entries that DnpcCardModels.retry flags are removed, so the next line builds them again.
        if (stale != null && DnpcCardModels.retry(stale)) cache.remove(key);
        // When create returns null, computeIfAbsent stores no mapping, so creation is tried again
        // on the next draw.
        LivingEntity entity = cache.computeIfAbsent(key, ignored -> DnpcCardModels.create(card, false));
        if (entity == null) return;
        // A failed render retries once with a fallback model.
        for (int attempt = 0; attempt < 2; attempt++) try {
            MobAuthoredCard.Appearance authored = card.authored().appearance;
            float yaw = (float) config.modelYaw + authored.yaw;
            // Current and previous rotations are both set, leaving the renderer no turn to
            // interpolate.
            entity.yBodyRotO = yaw;
            entity.yBodyRot = yaw;
            entity.yHeadRotO = yaw;
            entity.yHeadRot = yaw;
            entity.setYRot(yaw);
            double animationSeconds = MobModelAnimation.portrait(entity, animated);
            // Fits the bounding box into the area at 72%, treating any size under 0.4 as 0.4 so
            // tiny mobs are not blown up. A 0.6 by 1.8 mob in an 80 by 120 box gives min(133, 67)
            // * 0.72, about 48, before the config and card scales.
            float fit = (float) (Math.min(width / Math.max(0.4, entity.getBbWidth()),
                    height / Math.max(0.4, entity.getBbHeight())) * 0.72 * config.modelScale * authored.cardScale);
            try (MobGeckoClock ignored = MobGeckoClock.prepare(
                    minecraft.getEntityRenderDispatcher().getRenderer(entity), entity,
                    animated ? animationSeconds : 0.0D)) {
                PortEntity.submit(graphics, entity, x, y, width, height, Math.max(1.0F, fit),
                        x + width / 2.0F, y + (height + entity.getBbHeight() * fit) / 2.0F + authored.offset,
                        new Quaternionf().rotationZ((float) Math.PI),
                        new Quaternionf().rotationY((float) Math.PI),
                        animated ? (float) (animationSeconds - Math.floor(animationSeconds)) : 0.0F);
            }
            return;
        } catch (RuntimeException | LinkageError ignored) {
            // After a failure, the card is passed to DnpcCardModels.fail and a fallback entity
            // replaces the cached one. If that one also fails, the loop ends with nothing drawn
            // this frame.
            DnpcCardModels.fail(card);
            entity = DnpcCardModels.create(card, true);
            if (entity == null) return;
            cache.put(key, entity);
        }
    }

    static void clear() {
        cache.clear();
        level = null;
    }

    private AuthoredCardPortrait() { }
}
