// Stand-in for Minecraft (net.minecraft): a villager profession.
package net.minecraft.world.entity.npc.villager;

public record VillagerProfession(String name) {}
