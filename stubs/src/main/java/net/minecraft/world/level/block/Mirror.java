// Stand-in for Minecraft (net.minecraft): mirroring of horizontal directions.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;
    public Direction mirror(Direction d) {
        return switch (this) {
            case LEFT_RIGHT -> d == Direction.NORTH || d == Direction.SOUTH ? d.getOpposite() : d;
            case FRONT_BACK -> d == Direction.WEST || d == Direction.EAST ? d.getOpposite() : d;
            default -> d;
        };
    }
    /** The rotation that turns this direction into its mirror image. */
    public Rotation getRotation(Direction d) { return mirror(d) == d ? Rotation.NONE : Rotation.CLOCKWISE_180; }
}
