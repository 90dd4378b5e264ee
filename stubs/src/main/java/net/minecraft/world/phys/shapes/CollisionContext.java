// Stand-in for Minecraft (net.minecraft): who a shape is asked for (unused by the stand-in).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {};
    static CollisionContext empty() { return EMPTY; }
}
