// Stand-in for Minecraft (net.minecraft): the vanilla blocks the mod names.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    /**
     * Every field is read from the block registry when the class loads, unlike Minecraft, where
     * this class creates and registers each block.
     */
    public static final Block AIR = BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace("air"));
    // Named by the client.
    public static final Block AMETHYST_BLOCK = get("amethyst_block"), ANVIL = get("anvil"), BARREL = get("barrel"), CHISELED_DEEPSLATE = get("chiseled_deepslate"), CHISELED_POLISHED_BLACKSTONE = get("chiseled_polished_blackstone"), CHISELED_STONE_BRICKS = get("chiseled_stone_bricks"), DEEPSLATE_BRICKS = get("deepslate_bricks"), DEEPSLATE_TILE_SLAB = get("deepslate_tile_slab"), GOLD_BLOCK = get("gold_block"), IRON_BLOCK = get("iron_block"), LANTERN = get("lantern"), POLISHED_ANDESITE = get("polished_andesite"), POLISHED_BLACKSTONE = get("polished_blackstone"), POLISHED_BLACKSTONE_BRICK_SLAB = get("polished_blackstone_brick_slab"), QUARTZ_BLOCK = get("quartz_block"), SEA_LANTERN = get("sea_lantern"), SOUL_LANTERN = get("soul_lantern"), TNT = get("tnt");
    private static Block get(String name) { return BuiltInRegistries.BLOCK.getValue(Identifier.withDefaultNamespace(name)); }
    private Blocks() {}
}
