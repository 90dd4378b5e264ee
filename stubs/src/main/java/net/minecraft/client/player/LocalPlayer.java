// Stand-in for Minecraft (net.minecraft), client: the player of this client.
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {}
