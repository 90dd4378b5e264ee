package net.lorvifen.minigames.client;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;

/**
 * Puts a scene host, which is reused from draw to draw, back into a plain standing pose before
 * its clip is drawn: level head in line with the body and no arm swing. A fading death pose
 * (deathTime) is left alone.
 */
final class DrmGeckoLegacyPose {
    static void restore(LivingEntity owner) {
        owner.setPose(Pose.STANDING);
        owner.setXRot(0);
        owner.xRotO = 0;
        owner.yHeadRot = owner.yHeadRotO = owner.yBodyRot;
        owner.swinging = false;
        owner.attackAnim = owner.oAttackAnim = 0;
    }

    private DrmGeckoLegacyPose() {}
}
