// Stand-in for Minecraft (net.minecraft): a permission, granted from an operator level upward.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {}
