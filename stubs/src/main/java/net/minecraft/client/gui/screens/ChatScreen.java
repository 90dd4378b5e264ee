// Stand-in for Minecraft (net.minecraft), client: the chat line; a command shows its first completion greyed, Enter sends the text as a command or chat message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
	private final String initial;
	protected EditBox input;

	public ChatScreen(String initial) {
		super(Component.translatable("chat_screen.title"));
		this.initial = initial;
	}

	@Override
	protected void init() {
		input = new EditBox(font, 4, height - 12, width - 4, 12, Component.translatable("chat.editBox"));
		input.setMaxLength(256);
		input.setBordered(false);
		input.setResponder(this::suggest);
		input.setValue(initial);
		addRenderableWidget(input);
		setInitialFocus(input);
	}

	/** The rest of the first completion the server's commands offer for the typed command, when it continues the text. */
	private void suggest(String value) {
		// Completions come only from the integrated server's dispatcher, so nothing is suggested
		// on a remote server, unlike Minecraft, which uses the client's command tree and shows a
		// list.
		input.setSuggestion(null);
		var server = minecraft.getSingleplayerServer();
		var player = server == null || minecraft.player == null ? null : server.getPlayerList().getPlayer(minecraft.player.getUUID());
		if (!value.startsWith("/") || player == null) return;
		String command = value.substring(1);
		var dispatcher = server.getCommands().getDispatcher();
		var suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(command, player.createCommandSourceStack())).join();
		String completed = suggestions.isEmpty() ? command : suggestions.getList().get(0).apply(command);
		if (completed.length() > command.length() && completed.startsWith(command)) input.setSuggestion(completed.substring(command.length()));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		if (event.key() != 40 && event.key() != 88) return super.keyPressed(event);
		String text = input.getValue().trim();
		if (!text.isEmpty() && minecraft.getConnection() != null) {
			if (text.startsWith("/")) minecraft.getConnection().sendCommand(text.substring(1));
			else minecraft.getConnection().sendChat(text);
		}
		minecraft.gui.setScreen(null);
		return true;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(2, height - 14, width - 2, height - 2, 0x80000000);
	}

	@Override public boolean isPauseScreen() { return false; }
}
