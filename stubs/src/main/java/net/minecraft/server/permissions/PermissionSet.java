// Stand-in for Minecraft (net.minecraft): the permissions of an operator level (0 = none, 4 = owner).
package net.minecraft.server.permissions;

public record PermissionSet(int level) {
    public static final PermissionSet NO_PERMISSIONS = new PermissionSet(0), ALL_PERMISSIONS = new PermissionSet(4);
    public boolean hasPermission(Permission permission) { return level >= permission.level(); }
}
