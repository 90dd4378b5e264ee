// Stand-in for Minecraft (net.minecraft), client: an item model ready to be drawn (nothing is drawn).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
	ItemStack stack = ItemStack.EMPTY;
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outline) {
		if (!stack.isEmpty() && collector instanceof SubmitNodeStorage storage) storage.submit(stack);
	}
}
