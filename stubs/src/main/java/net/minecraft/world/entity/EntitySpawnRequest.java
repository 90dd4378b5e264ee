// Stand-in for Minecraft (net.minecraft): parameters of an entity creation.
package net.minecraft.world.entity;

public record EntitySpawnRequest(EntitySpawnReason reason, boolean loading) {}
