// Stand-in for Minecraft (net.minecraft): why an entity is created.
package net.minecraft.world.entity;

public enum EntitySpawnReason { NATURAL, SPAWNER, COMMAND, SPAWN_ITEM_USE, MOB_SUMMONED, EVENT, TRIGGERED, LOAD }
