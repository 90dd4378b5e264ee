// Stand-in for Minecraft (net.minecraft): packet direction.
package net.minecraft.network.protocol;

public enum PacketFlow { SERVERBOUND, CLIENTBOUND }
