// Stand-in for Minecraft (net.minecraft): a game packet for a listener type; handle applies it on the receiving side.
package net.minecraft.network.protocol;

public interface Packet<T> {
    void handle(T listener);
}
