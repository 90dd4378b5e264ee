// Stand-in for Minecraft (net.minecraft): the client's play packet listener type.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {}
