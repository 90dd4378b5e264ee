// Stand-in for Minecraft (net.minecraft), client: the connection to the server (the host says where commands and chat go); applies block packets to the client level.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.storage.ValueInput;

public class ClientPacketListener implements ClientGamePacketListener {
	private final Consumer<String> commands, chat;

	public ClientPacketListener(Consumer<String> commands, Consumer<String> chat) {
		this.commands = commands;
		this.chat = chat;
	}

	public void sendCommand(String command) { commands.accept(command); }
	public void sendChat(String message) { chat.accept(message); }

	@Override public void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null) level.setBlock(packet.getPos(), packet.getBlockState(), 3);
	}

	/** The block entity's twin in the client level reads the update tag. */
	@Override public void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
		ClientLevel level = Minecraft.getInstance().level;
		var entity = level == null ? null : level.getBlockEntity(packet.getPos());
		if (entity != null && entity.getType() == packet.type()) entity.loadWithComponents(new ValueInput(packet.getTag()));
	}
}
