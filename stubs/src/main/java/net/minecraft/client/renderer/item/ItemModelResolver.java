// Stand-in for Minecraft (net.minecraft), client: picks the model for an item stack.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
	public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext display, Level level, LivingEntity holder, int seed) { state.stack = stack; }
}
