/*
 * Plays keyframe emotes on client players through the Player Animator API, which it finds by
 * reflection. load resolves the classes and methods once and caches the result. play puts the
 * animation on a fixed layer, replacing what was there, and stop removes that layer. Any
 * reflective failure makes the call return false or do nothing, and only the first failure is
 * logged.
 */
package net.lorvifen.minigames.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.lorvifen.minigames.Minigames;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

/** Optional client bridge to the Player Animator mod, resolved by reflection. */
final class PlayerAnimatorEmotes {
    /**
     * play and stop share this layer id, so stop removes exactly what play added, and a new emote
     * replaces the old one.
     */
    private static final int LAYER = 87_320;
    /**
     * checked and available cache load's result; warned limits the log to one message.
     */
    private static boolean checked;
    private static boolean available;
    private static boolean warned;
    private static Method animation;
    private static Method playerLayer;
    private static Method addLayer;
    private static Method removeLayer;
    private static Method playAnimation;
    private static Constructor<?> legacyPlayer;

    static boolean play(LivingEntity entity, String id) {
        // Non-player entities and a missing mod give false without any reflection.
        if (!(entity instanceof AbstractClientPlayer) || !load()) return false;
        try {
            Object animationData = animation.invoke(null,
                    Identifier.fromNamespaceAndPath("lorvifen_minigames", id));
            // Null means no animation is registered under this id in the lorvifen_minigames
            // namespace.
            if (animationData == null) return false;
            // load sets exactly one of these: the newer playAnimation method, or the older player
            // constructor if that method does not exist.
            Object active = playAnimation != null
                    ? playAnimation.invoke(animationData)
                    : legacyPlayer.newInstance(animationData);
            Object stack = playerLayer.invoke(null, entity);
            // Removing before adding keeps at most one emote on the layer.
            removeLayer.invoke(stack, LAYER);
            addLayer.invoke(stack, LAYER, active);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            warn(ex);
            return false;
        }
    }

    static void stop(LivingEntity entity) {
        if (!(entity instanceof AbstractClientPlayer) || !load()) return;
        // A missing mod or non-player entity makes stop do nothing.
        try { removeLayer.invoke(playerLayer.invoke(null, entity), LAYER); }
        catch (ReflectiveOperationException | RuntimeException | LinkageError ex) { warn(ex); }
    }

    /**
     * Synchronized so concurrent first calls resolve only once; checked is set first, so a failed
     * lookup is never retried.
     */
    private static synchronized boolean load() {
        if (checked) return available;
        checked = true;
        try {
            Class<?> registry = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry");
            Class<?> access = Class.forName("dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess");
            Class<?> animationType = Class.forName("dev.kosmx.playerAnim.api.layered.IAnimation");
            Class<?> stackType = Class.forName("dev.kosmx.playerAnim.api.layered.AnimationStack");
            animation = registry.getMethod("getAnimation", Identifier.class);
            playerLayer = access.getMethod("getPlayerAnimLayer", AbstractClientPlayer.class);
            addLayer = stackType.getMethod("addAnimLayer", int.class, animationType);
            removeLayer = stackType.getMethod("removeLayer", int.class);
            Class<?> playable = Class.forName("dev.kosmx.playerAnim.core.data.KeyframeAnimation");
            try { playAnimation = playable.getMethod("playAnimation"); }
            catch (NoSuchMethodException oldApi) {
                legacyPlayer = Class.forName("dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer")
                        .getConstructor(playable);
            }
            available = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            available = false;
        }
        return available;
    }

    private static void warn(Throwable ex) {
        if (!warned) {
            warned = true;
            Minigames.LOG.warn("Player Animator emote bridge failed; using the static portrait fallback", ex);
        }
    }

    private PlayerAnimatorEmotes() {}
}
