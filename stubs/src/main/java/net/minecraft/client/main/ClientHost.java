// Stand-in for Minecraft (net.minecraft), client: the host's client part: the local player's client, its ticks, input to the open screen and pictures of it.
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Actions: click X Y [BUTTON] (0 left, 1 right, 2 middle; a left click with no screen open attacks), drag X Y, release X Y, scroll X Y AMOUNT, key CODE [MODS]
 * (SDL scancode and keymod bits; with no screen open it presses the key mappings on that key, T and / open the chat), type TEXT, screen,
 * shot FILE.png (a frame: the level's part, then the open screen drawn at 960x540), modmenu (the mod's config screen over the open screen: Mod Menu's factory on Fabric, the mod list's Config button on NeoForge).
 */
public final class ClientHost {
	private final Main host;
	private final Minecraft mc = Minecraft.getInstance();
	/** The local player on the server. */
	private ServerPlayer player;
	private double mouseX, mouseY;
	private int button = 1;

	ClientHost(Main host) { this.host = host; }

	/** The local player joins: a client level and player mirror it; commands sent from chat run as that player. */
	void join(ServerPlayer player) {
		this.player = player;
		mc.level = new ClientLevel(Level.OVERWORLD);
		mc.level.setGameTime(player.level().getGameTime());
		mc.player = new LocalPlayer(mc.level, player.getGameProfile());
		mc.level.addFreshEntity(mc.player);
		mc.join(host.server, new ClientPacketListener(
			command -> host.server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/" + command),
			chat -> System.out.println("<" + player.getGameProfile().name() + "> " + chat)));
		sync();
	}

	/** The local player has left: the screen closes and the client forgets the world. */
	void leave() {
		if (player == null) return;
		mc.gui.setScreen(null);
		mc.player = null;
		mc.level = null;
		mc.join(null, null);
		player = null;
	}

	boolean local(ServerPlayer player) { return player != null && player == this.player; }

	/** Copies what the server knows of the local player (inventory, held slot, permissions) to its client twin. */
	void sync() {
		if (player == null || mc.player == null) return;
		for (int i = 0; i < player.getInventory().getContainerSize(); i++) mc.player.getInventory().setItem(i, player.getInventory().getItem(i).copy());
		mc.player.getInventory().setSelectedSlot(player.getInventory().getSelectedSlot());
		mc.player.setPermissions(player.permissions());
	}

	/** One client tick: the open screen, the music, then the loader's client tick events. */
	void tick() {
		sync();
		mc.tick();
		host.loader.clientTick(mc);
	}

	/** Runs a client action; false when the action is not one. */
	boolean run(String action, String args) {
		sync();
		String[] a = args.isBlank() ? new String[0] : args.strip().split(" ");
		Screen screen = mc.gui.screen();
		switch (action) {
			case "click" -> {
				button = a.length > 2 ? switch (Integer.parseInt(a[2])) { case 0 -> 1; case 1 -> 3; default -> 2; } : 1;
				MouseButtonEvent at = mouse(a);
				if (screen != null) screen.mouseClicked(at, false);
				else if (button == 1) System.out.println("[host] attack" + (host.loader.clientPreAttack(mc) ? " cancelled" : ""));
				else System.out.println("[host] no screen open");
			}
			case "drag" -> {
				double x = mouseX, y = mouseY;
				MouseButtonEvent event = mouse(a);
				if (screen(screen)) screen.mouseDragged(event, mouseX - x, mouseY - y);
			}
			case "release" -> { if (screen(screen)) screen.mouseReleased(mouse(a)); }
			case "scroll" -> {
				MouseButtonEvent at = mouse(a);
				if (screen(screen)) screen.mouseScrolled(at.x(), at.y(), 0, Double.parseDouble(a[2]));
			}
			case "key" -> {
				int key = Integer.parseInt(a[0]), mods = a.length > 1 ? Integer.parseInt(a[1]) : 0;
				if (screen == null) {
					// As the game's keyboard handler: T (23) opens the chat, / (56) the chat with a slash.
					KeyMapping.click(key);
					if (key == 23 || key == 56) mc.gui.setScreen(new ChatScreen(key == 56 ? "/" : ""));
				}
				else { screen.keyPressed(new KeyEvent(key, 0, mods)); screen.keyReleased(new KeyEvent(key, 0, mods)); }
			}
			case "type" -> { if (screen(screen)) args.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c))); }
			case "screen" -> System.out.println("[client] screen " + (screen == null ? "none" : screen.getClass().getName()));
			case "shot" -> shot(screen, new File(args.strip()));
			case "modmenu" -> mc.gui.setScreen(host.loader.configScreen(screen));
			default -> { return false; }
		}
		return true;
	}

	private static boolean screen(Screen screen) {
		if (screen == null) System.out.println("[host] no screen open");
		return screen != null;
	}

	private MouseButtonEvent mouse(String[] a) {
		mouseX = Double.parseDouble(a[0]);
		mouseY = Double.parseDouble(a[1]);
		mc.mouseHandler.setPosition(mouseX, mouseY);
		return new MouseButtonEvent(mouseX, mouseY, new MouseButtonInfo(button, 0));
	}

	/** Draws the open screen (or nothing but black) at the GUI size and writes it as PNG. */
	private void shot(Screen screen, File file) {
		var window = mc.getWindow();
		BufferedImage image = new BufferedImage(window.getGuiScaledWidth(), window.getGuiScaledHeight(), BufferedImage.TYPE_INT_ARGB);
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(image);
		graphics.fill(0, 0, image.getWidth(), image.getHeight(), 0xFF000000);
		mc.gameRenderer.renderLevel(0);
		if (screen != null) {
			screen.extractRenderState(graphics, (int) mouseX, (int) mouseY, 0);
			host.loader.screenExtracted(screen, graphics, (int) mouseX, (int) mouseY, 0);
		}
		graphics.drawDeferred();
		graphics.close();
		try { ImageIO.write(image, "png", file); } catch (IOException e) { throw new UncheckedIOException(e); }
		System.out.println("[host] shot " + file);
	}
}
