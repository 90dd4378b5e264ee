// Stand-in for Minecraft (net.minecraft): the command permissions by operator level.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_MODERATOR = new Permission("commands.moderator", 1), COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", 2),
        COMMANDS_ADMIN = new Permission("commands.admin", 3), COMMANDS_OWNER = new Permission("commands.owner", 4);
    private Permissions() {}
}
