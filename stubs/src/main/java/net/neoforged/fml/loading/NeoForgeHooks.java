// Stand-in for NeoForge (net.neoforged), not served: FML's side of the host: reads META-INF/neoforge.mods.toml, constructs the @Mod classes with their mod bus, posts the events, passes payloads on.
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.fabricmc.loader.impl.launch.GameLauncher;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class NeoForgeHooks implements Main.Loader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    // The event bus logs through log4j; without its core, log4j's own simple logger (stderr) takes it.
    static { System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory"); }
    private final List<ModContainer> mods = new ArrayList<>();
    /** The client's key mappings and picture-in-picture renderers by state class, as the mods registered them. */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> pictureInPicture = new HashMap<>();

    /** The mixin configs neoforge.mods.toml names ([[mixins]] config). */
    public static List<String> mixinConfigs() { return toml("mixins").stream().map(t -> t.get("config")).toList(); }

    /** CLASS METHOD: as GameLauncher's, with the mixins of neoforge.mods.toml. */
    public static void main(String[] args) {
        GameLauncher.mixinConfigs = mixinConfigs();
        GameLauncher.main(args);
    }

    /** Constructs each mod of neoforge.mods.toml, then posts the registry, payload, pack-finder and client registration events on the mod buses. */
    @Override public void start(Path gameDir, List<String> otherMods, Main.Sink toClient) {
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().setup(Stream.concat(Stream.of("minecraft", "neoforge"), otherMods.stream()).toList());
        // What reaches this client's player goes to its client handlers in the client's next tick; the rest to the host.
        NetworkRegistry.toClient = (player, type, buffer) -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || !mc.player.getUUID().equals(player.getUUID())) toClient.deliver(player, type, buffer);
            else mc.schedule(() -> NetworkRegistry.receive(PacketFlow.CLIENTBOUND, mc.player, type, buffer, mc::execute));
        };
        for (Map<String, String> mod : toml("mods")) mods.add(construct(mod.get("modId")));
        // NeoForge's own registries exist before any RegisterEvent; blocks register before everything else.
        NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.size();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY.stream().sorted(java.util.Comparator.comparing(r -> r != BuiltInRegistries.BLOCK)).toList())
            postMods(new RegisterEvent(registry.key(), registry));
        postMods(new RegisterPayloadHandlersEvent());
        postMods(new AddPackFindersEvent(PackType.SERVER_DATA, MinecraftServer.PACK_FINDERS::add));
        if (FMLEnvironment.dist != Dist.CLIENT) return;
        // The client's packets reach the integrated server as sent by the local player's server twin, handled in the server's next tick
        // (dropped once that player has left: the connection is closed).
        NetworkRegistry.toServer = (type, buffer) -> {
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer player = mc.getSingleplayerServer().getPlayerList().getPlayer(mc.player.getUUID());
            if (player != null) player.server.schedule(() -> { if (player.server.getPlayerList().getPlayer(player.getUUID()) == player) fromClient(player, type, buffer); });
        };
        postMods(new RegisterClientPayloadHandlersEvent());
        postMods(new RegisterKeyMappingsEvent(keyMappings));
        postMods(new EntityRenderersEvent.RegisterRenderers());
        postMods(new RegisterPictureInPictureRenderersEvent(pictureInPicture));
    }

    @Override public void registerCommands(MinecraftServer server) { NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher())); }
    /** The server's data is loaded (global loot modifiers among it), then the server has started. */
    @Override public void serverStarted(MinecraftServer server) {
        LootModifierManager.load(server.getResourceManager());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }
    @Override public void endTick(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server)); }
    @Override public void playerLeft(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player)); }
    @Override public void serverStopped(MinecraftServer server) { NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)); }
    /** A roll's drops pass the global loot modifiers (CommonHooks.modifyLoot). */
    @Override public List<ItemStack> modifyLoot(Holder<LootTable> table, LootContext context, List<ItemStack> drops) { return CommonHooks.modifyLoot(context.getQueriedLootTableId(), new ObjectArrayList<>(drops), context); }
    @Override public void fromClient(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer) { NetworkRegistry.receive(PacketFlow.SERVERBOUND, player, type, buffer, player.server::execute); }
    /** Before a player breaks a block: false when a BreakBlockEvent listener cancels it. */
    @Override public boolean beforeBreak(ServerPlayer player, BlockPos pos, BlockState state, BlockEntity entity) { return !NeoForge.EVENT_BUS.post(new BreakBlockEvent(player, pos)).isCanceled(); }
    /** What the mod list's Config button opens: the screen of the first mod's IConfigScreenFactory. */
    @Override public Screen configScreen(Screen parent) {
        // Only the first constructed mod is asked, and a mod without a factory throws, where
        // NeoForge's mod list opens the factory of the mod selected in it.
        ModContainer mod = mods.get(0);
        return mod.getCustomExtension(IConfigScreenFactory.class).orElseThrow(() -> new IllegalStateException(mod.getModId() + " has no config screen")).createScreen(mod, parent);
    }
    @Override public void clientTick(Minecraft client) { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }
    @Override public void screenExtracted(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partialTick)); }
    @Override public boolean clientPreAttack(Minecraft client) { return NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true)).isCanceled(); }
    @Override public void clientLeft(Minecraft client) { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }

    private void postMods(Event event) { for (ModContainer mod : mods) mod.getEventBus().post(event); }

    /** The class marked @Mod(modId) in the class folder holding neoforge.mods.toml, constructed with what its constructor asks of (mod bus, container, side). */
    private static ModContainer construct(String modId) {
        ModContainer container = new ModContainer(modId, BusBuilder.builder().markerType(IModBusEvent.class).build());
        ModList.get().add(container);
        ClassLoader loader = NeoForgeHooks.class.getClassLoader();
        try {
            // A neoforge.mods.toml inside a jar gives a jar: URI that Path.of cannot open unless a
            // zip file system for it already exists, so only an unpacked class folder is walked
            // here, unlike FML, which loads mod jars.
            Path root = Path.of(loader.getResource(MODS_TOML).toURI()).getParent().getParent();
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) { classes = files.filter(f -> f.toString().endsWith(".class")).toList(); }
            for (Path file : classes) {
                // Picks candidate classes by the annotation's descriptor in their raw bytes
                // (ISO-8859-1 maps each byte to one char, so the ASCII text matches) and loads
                // them uninitialized, rather than reading the annotations from FML's scan of the
                // mod file.
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/neoforged/fml/common/Mod;")) continue;
                String name = root.relativize(file).toString().replace(java.io.File.separatorChar, '.').replaceAll("\\.class$", "");
                Class<?> type = Class.forName(name, false, loader);
                Mod mod = type.getAnnotation(Mod.class);
                if (mod == null || !mod.value().equals(modId)) continue;
                for (Constructor<?> c : type.getConstructors()) {
                    Object[] args = new Object[c.getParameterCount()];
                    for (int i = 0; i < args.length; i++) {
                        Class<?> p = c.getParameterTypes()[i];
                        args[i] = p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : p == Dist.class ? FMLEnvironment.dist : null;
                        if (args[i] == null) { args = null; break; }
                    }
                    if (args != null) { c.newInstance(args); return container; }
                }
                throw new IllegalStateException(type + " has no constructor FML can call");
            }
        } catch (InvocationTargetException ex) {
            throw new IllegalStateException("constructing mod " + modId, ex.getCause());
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException ex) {
            throw new IllegalStateException("loading mod " + modId, ex);
        }
        throw new IllegalStateException("no @Mod(\"" + modId + "\") class in this build");
    }

    /** The [[name]] tables of neoforge.mods.toml, each as its key = value lines (quotes dropped). */
    private static List<Map<String, String>> toml(String name) {
        List<Map<String, String>> tables = new ArrayList<>();
        URL url = NeoForgeHooks.class.getClassLoader().getResource(MODS_TOML);
        if (url == null) throw new IllegalStateException(MODS_TOML + " is not on the class path");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            Map<String, String> table = null;
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.startsWith("[")) { table = line.equals("[[" + name + "]]") ? new HashMap<>() : null; if (table != null) tables.add(table); }
                else if (table != null && !line.startsWith("#") && line.contains("=")) {
                    String[] kv = line.split("=", 2);
                    // Unlike a full TOML reader such as FML's, a trailing # comment stays in the
                    // value, escapes are kept, a value spread over several lines keeps only its
                    // first line, and a header written with inner spaces is not matched.
                    table.put(kv[0].strip(), kv[1].strip().replaceAll("^\"|\"$", ""));
                }
            }
        } catch (IOException ex) { throw new UncheckedIOException(ex); }
        return tables;
    }
}
