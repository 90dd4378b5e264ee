// Stand-in for Minecraft (net.minecraft): the six directions with their steps, opposites and horizontal turns.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

/**
 * Six axis directions with unit steps; horizontal ones map to indices 0 to 3, so fromYRot(100)
 * floors 100/90+0.5 = 1.61 to 1 and gives WEST.
 */
public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);
    private final int x, y, z;
    Direction(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
    public int getStepX() { return x; }
    public int getStepY() { return y; }
    public int getStepZ() { return z; }
    public Direction getOpposite() { return switch (this) { case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH; case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST; }; }
    public Direction getClockWise() { return switch (this) { case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH; default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this); }; }
    public Direction getCounterClockWise() { return getClockWise().getOpposite(); }
    /** Horizontal index: south 0, west 1, north 2, east 3. */
    public int get2DDataValue() { return switch (this) { case SOUTH -> 0; case WEST -> 1; case NORTH -> 2; case EAST -> 3; default -> -1; }; }
    public static Direction from2DDataValue(int i) { return new Direction[] {SOUTH, WEST, NORTH, EAST}[Math.floorMod(i, 4)]; }
    /** The horizontal direction an entity with this yaw looks toward (yaw 0 = south, 90 = west). */
    public static Direction fromYRot(double yaw) { return from2DDataValue((int) Math.floor(yaw / 90.0 + 0.5)); }
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
    public static Direction byName(String name) { for (Direction d : values()) if (d.getName().equals(name)) return d; return null; }
    @Override public String getSerializedName() { return getName(); }
    @Override public String toString() { return getName(); }
}
