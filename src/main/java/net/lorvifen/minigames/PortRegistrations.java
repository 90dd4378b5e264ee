/*
 * Gives item and block properties their registry ids in this mod's namespace. createItem sets a
 * thread-local item key for as long as its factory runs, so itemProperties called inside that
 * factory can stamp the key; calling itemProperties anywhere else throws.
 */
package net.lorvifen.minigames;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class PortRegistrations {

    /**
     * Holds the key of the item whose factory is running on this thread, and holds nothing outside
     * createItem.
     */
    private static final ThreadLocal<ResourceKey<Item>> ITEM = new ThreadLocal<>();

    public static Item createItem(String key, Supplier<Item> factory) {
        ResourceKey<Item> previous = ITEM.get();
        ITEM.set(ResourceKey.create(Registries.ITEM,
                Identifier.fromNamespaceAndPath(Minigames.ID, key)));
        try {
            return factory.get();
        } finally {
            // Restoring the previous key lets createItem nest: when an inner factory finishes, the
            // outer one still sees its own key.
            if (previous == null) ITEM.remove();
            else ITEM.set(previous);
        }
    }

    public static Item.Properties itemProperties() {
        ResourceKey<Item> key = ITEM.get();
        if (key == null) {
            throw new IllegalStateException("Item factory ran outside its registry");
        }
        return new Item.Properties().setId(key);
    }

    public static BlockBehaviour.Properties blockProperties(String key) {
        return BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK,
                        Identifier.fromNamespaceAndPath(Minigames.ID, key)))
                .mapColor(MapColor.COLOR_GREEN)
                .strength(2.5f)
                .sound(SoundType.WOOD)
                .noOcclusion();
    }

    private PortRegistrations() {
    }
}
