// Stand-in for Minecraft (net.minecraft): item type with id, max stack size, name and the overridable behaviour hooks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final ResourceKey<Item> id;
    private final int maxStackSize;
    public Item(Properties properties) { this.id = properties.id; this.maxStackSize = properties.maxStackSize; }
    @Override public Item asItem() { return this; }
    public static Item byBlock(Block block) { return BY_BLOCK.getOrDefault(block, Items.AIR); }
    public String getDescriptionId() { return (id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this)).toLanguageKey("item"); }
    public Component getName() { return Component.translatable(getDescriptionId()); }
    /**
     * The stack is ignored here, unlike Minecraft, which reads the stack's item_name component.
     */
    public Component getName(ItemStack stack) { return getName(); }
    public int getDefaultMaxStackSize() { return maxStackSize; }
    /**
     * Always PASS in this stub; Minecraft's use also starts eating, drinking or equipping when the
     * stack has such components.
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) { return InteractionResult.PASS; }
    /**
     * Always false here, whereas Minecraft shows the glint for enchanted stacks.
     */
    public boolean isFoil(ItemStack stack) { return false; }
    public boolean overrideStackedOnOther(ItemStack stack, Slot slot, ClickAction action, Player player) { return false; }
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack carried, Slot slot, ClickAction action, Player player, SlotAccess access) { return false; }
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {}
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;
        HolderLookup.Provider registries();
        static TooltipContext of(HolderLookup.Provider registries) { return () -> registries; }
    }

    public static class Properties {
        ResourceKey<Item> id;
        int maxStackSize = 64;
        public Properties stacksTo(int max) { maxStackSize = max; return this; }
        public Properties setId(ResourceKey<Item> id) { this.id = id; return this; }
    }
}
