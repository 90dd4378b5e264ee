// Stand-in for Minecraft (net.minecraft): how two shapes combine.
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp OR = (a, b) -> a || b, AND = (a, b) -> a && b, ONLY_FIRST = (a, b) -> a && !b, ONLY_SECOND = (a, b) -> b && !a, NOT_SAME = (a, b) -> a != b;
    boolean apply(boolean a, boolean b);
}
