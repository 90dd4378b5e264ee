// Stand-in for Minecraft (net.minecraft), client: a player as the client sees it, with its skin.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class AbstractClientPlayer extends Player {
	public record Skin(Texture body, Model model) {}
	public record Texture(Identifier texturePath) {}
	public enum Model { WIDE, SLIM }

	public AbstractClientPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

	/** Every player wears the default skin. */
	public Skin getSkin() { return new Skin(new Texture(DefaultPlayerSkin.getDefaultTexture()), Model.WIDE); }
}
