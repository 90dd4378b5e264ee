// Stand-in for Minecraft (net.minecraft): a block shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    final List<AABB> boxes;
    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    /**
     * Returns the shape unchanged, where Minecraft's optimize rebuilds it with merged boxes.
     */
    public VoxelShape optimize() { return this; }
    public VoxelShape move(double dx, double dy, double dz) { return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList()); }
    public void forAllBoxes(Shapes.DoubleLineConsumer consumer) { for (AABB b : boxes) consumer.consume(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ()); }
    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB r = boxes.get(0);
        for (AABB b : boxes) r = new AABB(Math.min(r.minX(), b.minX()), Math.min(r.minY(), b.minY()), Math.min(r.minZ(), b.minZ()), Math.max(r.maxX(), b.maxX()), Math.max(r.maxY(), b.maxY()), Math.max(r.maxZ(), b.maxZ()));
        return r;
    }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
