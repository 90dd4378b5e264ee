// Stand-in for Minecraft (net.minecraft), client: the player of this client, with the permissions the server gave it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.PermissionSet;

public class LocalPlayer extends AbstractClientPlayer {
	private PermissionSet permissions = PermissionSet.NO_PERMISSIONS;

	public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

	@Override public PermissionSet permissions() { return permissions; }
	public void setPermissions(PermissionSet permissions) { this.permissions = permissions; }

	/** Shown in the chat: printed as "[client] text". */
	@Override public void sendSystemMessage(Component message) { System.out.println("[client] " + message.getString()); }
}
