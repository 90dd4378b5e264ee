// Stand-in for Minecraft (net.minecraft): map colour of a block.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0), COLOR_GREEN = new MapColor(0x667F33);
    public final int col;
    private MapColor(int col) { this.col = col; }
}
