// Stand-in for Minecraft (net.minecraft), client: the connection to the server; the host says where commands and chat go.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

public class ClientPacketListener {
	private final Consumer<String> commands, chat;

	public ClientPacketListener(Consumer<String> commands, Consumer<String> chat) {
		this.commands = commands;
		this.chat = chat;
	}

	public void sendCommand(String command) { commands.accept(command); }
	public void sendChat(String message) { chat.accept(message); }
}
