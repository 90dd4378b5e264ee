package net.lorvifen.minigames.client;

import net.minecraft.world.entity.LivingEntity;

/**
 * Puts a scene host, which is reused from draw to draw, back into the plain pose its clip starts
 * from: pitch level and the head in line with the body, for this and the previous tick so nothing
 * is interpolated. A fading death pose (deathTime) is left alone.
 */
final class DrmGeckoLegacyPose {
    static void restore(LivingEntity owner) {
        owner.setXRot(0);
        owner.xRotO = 0;
        owner.yHeadRot = owner.yHeadRotO = owner.yBodyRotO = owner.yBodyRot;
    }

    private DrmGeckoLegacyPose() {}
}
