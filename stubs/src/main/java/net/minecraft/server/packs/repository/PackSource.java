// Stand-in for Minecraft (net.minecraft): where a pack comes from.
package net.minecraft.server.packs.repository;

public enum PackSource { DEFAULT, BUILT_IN, FEATURE, WORLD, SERVER }
