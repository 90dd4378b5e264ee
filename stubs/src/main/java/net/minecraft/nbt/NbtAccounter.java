// Stand-in for Minecraft (net.minecraft): NBT read quota (size limits are not enforced).
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private NbtAccounter(long quota) { this.quota = quota; }
    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE); }
    public static NbtAccounter create(long quota) { return new NbtAccounter(quota); }
    public long getQuota() { return quota; }
}
