// Stand-in for Minecraft (net.minecraft): shape building (box, union, join); AND/OR exact on box lists, other ops by cell decomposition.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of()), BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    public interface DoubleLineConsumer { void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ); }
    public static VoxelShape empty() { return EMPTY; }
    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("The min values need to be smaller or equals to the max values");
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }
    public static VoxelShape create(AABB box) { return box.isEmptyBox() ? EMPTY : new VoxelShape(List.of(box)); }
    /**
     * Concatenates the box lists without merging overlaps, unlike Minecraft, which merges shapes
     * through a voxel grid.
     */
    public static VoxelShape or(VoxelShape first, VoxelShape... others) { List<AABB> all = new ArrayList<>(first.boxes); for (VoxelShape s : others) all.addAll(s.boxes); return new VoxelShape(all); }
    /**
     * An op true for two misses is not rejected here, where Minecraft's join throws
     * IllegalArgumentException.
     */
    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op == BooleanOp.OR) return or(a, b);
        List<AABB> out = new ArrayList<>();
        if (op == BooleanOp.AND) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) { AABB i = x.intersect(y); if (!i.isEmptyBox()) out.add(i); }
            return new VoxelShape(out);
        }
        TreeSet<Double> xs = new TreeSet<>(), ys = new TreeSet<>(), zs = new TreeSet<>();
        for (VoxelShape s : List.of(a, b)) for (AABB x : s.boxes) { xs.add(x.minX()); xs.add(x.maxX()); ys.add(x.minY()); ys.add(x.maxY()); zs.add(x.minZ()); zs.add(x.maxZ()); }
        Double[] X = xs.toArray(Double[]::new), Y = ys.toArray(Double[]::new), Z = zs.toArray(Double[]::new);
        for (int i = 0; i + 1 < X.length; i++) for (int j = 0; j + 1 < Y.length; j++) for (int k = 0; k + 1 < Z.length; k++) {
            double cx = (X[i] + X[i + 1]) / 2, cy = (Y[j] + Y[j + 1]) / 2, cz = (Z[k] + Z[k + 1]) / 2;
            if (op.apply(a.boxes.stream().anyMatch(q -> q.contains(cx, cy, cz)), b.boxes.stream().anyMatch(q -> q.contains(cx, cy, cz))))
                out.add(new AABB(X[i], Y[j], Z[k], X[i + 1], Y[j + 1], Z[k + 1]));
        }
        return new VoxelShape(out);
    }
    private Shapes() {}
}
