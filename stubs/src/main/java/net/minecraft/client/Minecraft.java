// Stand-in for Minecraft (net.minecraft), client: the client instance (GUI and open screen, player, level, managers, 960x540 window).
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
	private static Minecraft instance;

	public final Font font = new Font();
	public final Gui gui = new Gui();
	public final Options options = new Options();
	public final GameRenderer gameRenderer = new GameRenderer();
	public final LevelRenderer levelRenderer = new LevelRenderer();
	public final MouseHandler mouseHandler = new MouseHandler();
	public final KeyboardHandler keyboardHandler = new KeyboardHandler();
	public LocalPlayer player;
	public ClientLevel level;
	/** The game folder (config/ lives in it); the host sets it from --gameDir. */
	public java.io.File gameDirectory = new java.io.File(".");
	private final Window window = new Window(960, 540);
	private final TextureManager textureManager = new TextureManager();
	private final SoundManager soundManager = new SoundManager();
	private final MusicManager musicManager = new MusicManager();
	private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
	private final ItemModelResolver itemModelResolver = new ItemModelResolver();
	private final ModelManager modelManager = new ModelManager();
	private final LanguageManager languageManager = new LanguageManager();
	/** The assets folders on the class path. */
	private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES,
		List.of(new VanillaPackResources(new PackLocationInfo("vanilla", Component.literal("Default"), PackSource.BUILT_IN, Optional.empty()))));
	private ClientPacketListener connection;
	private MinecraftServer singleplayerServer;

	private Minecraft() { languageManager.onResourceManagerReload(resourceManager); }

	public static Minecraft getInstance() {
		if (instance == null) instance = new Minecraft();
		return instance;
	}

	public Window getWindow() { return window; }
	public TextureManager getTextureManager() { return textureManager; }
	public SoundManager getSoundManager() { return soundManager; }
	public MusicManager getMusicManager() { return musicManager; }
	public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
	public ItemModelResolver getItemModelResolver() { return itemModelResolver; }
	public ModelManager getModelManager() { return modelManager; }
	public LanguageManager getLanguageManager() { return languageManager; }
	public ResourceManager getResourceManager() { return resourceManager; }
	public ClientPacketListener getConnection() { return connection; }
	public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

	/** The host joins the world: the integrated server and the connection to it (null, null to leave). */
	public void join(MinecraftServer server, ClientPacketListener connection) {
		this.singleplayerServer = server;
		this.connection = connection;
	}

	/** The host runs on one thread, which is the client thread: the task runs at once. */
	public void execute(Runnable task) { task.run(); }

	/** One client tick: the open screen, the music, the level's clock. */
	public void tick() {
		if (level != null) level.tick();
		if (gui.screen() != null) gui.screen().tick();
		musicManager.tick();
	}
}
