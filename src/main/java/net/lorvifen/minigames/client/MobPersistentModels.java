package net.lorvifen.minigames.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.lorvifen.minigames.model.MobCards;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Vector3f;

/**
 * Special cards that stay on the field (traps, scenarios, installations) drawn as their item,
 * floating and slowly turning above the slot. A hidden trap shows a tripwire hook instead.
 */
final class MobPersistentModels {
    private static final Map<String, ItemStack> STACKS = new HashMap<>();

    /** An unknown item id is drawn as paper, as in the flat card art. */
    private static ItemStack stack(String id) {
        return STACKS.computeIfAbsent(id, key -> {
            Identifier parsed = Identifier.tryParse(key);
            return new ItemStack(parsed == null || !BuiltInRegistries.ITEM.containsKey(parsed) ? Items.PAPER : BuiltInRegistries.ITEM.getValue(parsed));
        });
    }

    /** size scales the item, where 1 is one block; its lower edge rests at `at`, bobbing by .08 of its size. */
    static void draw(PoseStack pose, PortBuffers buffers, MobCards.Card card, boolean hidden, Vector3f at, float size) {
        long now = Util.getMillis();
        pose.pushPose();
        try {
            pose.translate(at.x, at.y + .5f * size + (float) Math.sin(now / 600.0) * .08f * size, at.z);
            // One turn every 7.2 seconds.
            pose.rotate(Axis.YP.rotationDegrees((now % 7_200L) / 20f));
            pose.scale(size, size, size);
            buffers.item(stack(hidden ? "minecraft:tripwire_hook" : card.item()), ItemDisplayContext.FIXED, 15728880, OverlayTexture.NO_OVERLAY, pose);
        } finally { pose.popPose(); }
    }

    private MobPersistentModels() {}
}
