/*
 * Reads and writes a pack id stored under the "lorvifen_pack" string in an item stack's custom
 * data component.
 */
package net.lorvifen.minigames.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class PackItemData {
	public static String id(ItemStack stack, String fallback) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data == null) {
			return fallback;
		}
		CompoundTag tag = data.copyTag();
		// If the key is missing, the given fallback is returned.
		return tag.getStringOr("lorvifen_pack", fallback);
	}

	public static void set(ItemStack stack, String id) {
		CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		CompoundTag tag = data.copyTag();
		tag.putString("lorvifen_pack", id);
		// The stack gets a new CustomData because edits to the copied tag never reach it; other
		// keys in the tag are kept.
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
	}

	private PackItemData() {}
}
