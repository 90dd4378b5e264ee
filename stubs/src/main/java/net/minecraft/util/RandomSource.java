// Stand-in for Minecraft (net.minecraft): random number source backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * Each source wraps one java.util.Random, and create() seeds it from another new Random rather
 * than from Minecraft's own unique-seed generator.
 */
public interface RandomSource {
    static RandomSource create() { return create(new Random().nextLong()); }
    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt() { return r.nextInt(); }
            @Override public int nextInt(int bound) { return r.nextInt(bound); }
            @Override public long nextLong() { return r.nextLong(); }
            @Override public boolean nextBoolean() { return r.nextBoolean(); }
            @Override public float nextFloat() { return r.nextFloat(); }
            @Override public double nextDouble() { return r.nextDouble(); }
            @Override public double nextGaussian() { return r.nextGaussian(); }
            @Override public void setSeed(long seed) { r.setSeed(seed); }
        };
    }
    int nextInt();
    int nextInt(int bound);
    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    void setSeed(long seed);
}
