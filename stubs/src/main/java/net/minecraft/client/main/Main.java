// Stand-in for Minecraft (net.minecraft): the host example, the game client's start: loads the mod, runs an integrated server and reads actions from standard input.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;

import net.fabricmc.loader.impl.game.FabricHooks;
import net.fabricmc.loader.impl.launch.GameLauncher;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.fml.loading.NeoForgeHooks;

/**
 * Options: --loader fabric|neoforge, --gameDir DIR (default a temporary folder; the game runs with it as
 * working directory, as launchers do), --mods id,id (other mods to report as loaded). Actions, one a line:
 * /COMMAND, tick N, send JSON, give ITEM [COUNT], hold SLOT, useitem, loot TABLE, place/use/break/pick (BlockActions), join NAME,
 * as NAME ACTION, relog, disconnect (Dev leaves; the client stays without a world, as on the title screen), quit; with
 * lorvifen_rpg_maker: npc ID PROFILE, dialogue ACTION [JSON], editors (RpgMakerActions); the client actions of ClientHost.
 */
public final class Main {
    /** What the host asks of the mod loader. */
    public interface Loader {
        void start(Path gameDir, List<String> mods, Sink toClient);
        void registerCommands(MinecraftServer server);
        void serverStarted(MinecraftServer server);
        void endTick(MinecraftServer server);
        void playerLeft(ServerPlayer player);
        void serverStopped(MinecraftServer server);
        void fromClient(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer);
        void clientTick(Minecraft client);
        void clientLeft(Minecraft client);
        /** The open screen has been drawn; a left click with no screen open (true: the attack is cancelled). */
        default void screenExtracted(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}
        default boolean clientPreAttack(Minecraft client) { return false; }
        /** The mod's config screen, opened over parent (Mod Menu's factory, NeoForge's config screen extension point). */
        Screen configScreen(Screen parent);
        /** A player is about to break a block; false refuses the break. */
        default boolean beforeBreak(ServerPlayer player, BlockPos pos, BlockState state, BlockEntity entity) { return true; }
        /** A loot table has been rolled (block drops, a container's loot): its drops after the loader's loot modification point. */
        List<ItemStack> modifyLoot(Holder<LootTable> table, LootContext context, List<ItemStack> drops);
    }
    /** The client side of a player's connection: what the server sends it, already encoded. */
    public interface Sink { void deliver(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer); }

    /** The player of this client. */
    public static final String LOCAL = "Dev";
    public static final Identifier GAME_PACKET = Identifier.fromNamespaceAndPath("lorvifen_minigames", "game");
    public final Loader loader;
    public final MinecraftServer server;
    public final ClientHost client = new ClientHost(this);
    private final Map<String, ServerPlayer> players = new LinkedHashMap<>();
    private ServerPlayer current;

    public static void main(String[] args) throws Throwable {
        Path gameDir = option(args, "--gameDir") == null ? Files.createTempDirectory("lorvifen_minigames") : Path.of(option(args, "--gameDir"));
        Files.createDirectories(gameDir);
        if (!Path.of("").toRealPath().equals(gameDir.toRealPath())) { int code = fork(gameDir, args); if (code != 0) System.exit(code); return; }
        if (!GameLauncher.inGame(Main.class)) {
            if ("neoforge".equals(option(args, "--loader"))) GameLauncher.mixinConfigs = NeoForgeHooks.mixinConfigs();
            GameLauncher.call(Main.class.getName(), "main", new Class<?>[] {String[].class}, (Object) args);
            return;
        }
        Main host = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try { if (!host.run(line.strip())) break; }
            catch (RuntimeException ex) { System.out.println("[host] action failed: " + line); ex.printStackTrace(); }
        }
        host.stop();
    }

    /** Boots the mod through its loader, starts the integrated server and joins the local player Dev (gamemaster). */
    public static Main start(String[] args) throws IOException {
        String name = option(args, "--loader") == null ? "fabric" : option(args, "--loader"), mods = option(args, "--mods");
        Loader loader = switch (name) {
            case "fabric" -> new FabricHooks();
            case "neoforge" -> new NeoForgeHooks();
            default -> throw new IllegalArgumentException("--loader " + name + ": fabric or neoforge");
        };
        return new Main(loader, Path.of("").toAbsolutePath(), mods == null ? List.of() : Arrays.asList(mods.split(",")));
    }

    private Main(Loader loader, Path gameDir, List<String> mods) {
        this.loader = loader;
        if (mods.contains("cobblemon")) com.cobblemon.mod.common.Cobblemon.INSTANCE.initialize();
        if (mods.contains("lorvifen_npc")) net.lorvifen.npc.NpcEntity.register();
        LootTable.modifier = loader::modifyLoot;
        loader.start(gameDir, mods, this::toClient);
        // Game packets reach the client of the local player, once it has a connection, which handles them in its next tick.
        net.minecraft.server.network.ServerGamePacketListenerImpl.clients = (player, packet) -> {
            var connection = Minecraft.getInstance().getConnection();
            if (connection != null && client.local(player)) Minecraft.getInstance().schedule(() -> handle(packet, connection));
        };
        server = new MinecraftServer(gameDir.resolve("world"));
        loader.registerCommands(server);
        loader.serverStarted(server);
        System.out.println("[host] server started on " + loader.getClass().getSimpleName() + " in " + gameDir);
        current = join(LOCAL, true);
        client.join(current);
    }

    /** Runs one action as the current player; false after quit. */
    public boolean run(String line) {
        String[] w = line.split(" ", 2);
        switch (w[0]) {
            case "" -> {}
            case "quit" -> { return false; }
            case "tick" -> { for (int i = Integer.parseInt(w[1].strip()); i > 0; i--) tick(); }
            case "send" -> {
                RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(server.registryAccess());
                buffer.writeUtf(w[1], 1 << 20);
                loader.fromClient(current, GAME_PACKET, buffer);
            }
            case "give" -> {
                String[] a = w[1].split(" ");
                var item = BuiltInRegistries.ITEM.getValue(Identifier.parse(a[0]));
                current.getInventory().add(new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1));
                System.out.println("[host] gave " + a[0] + " to " + current.getGameProfile().name());
            }
            case "hold" -> current.getInventory().setSelectedSlot(Integer.parseInt(w[1].strip()));
            case "useitem" -> {
                ItemStack held = current.getMainHandItem();
                System.out.println("[host] used " + BuiltInRegistries.ITEM.getKey(held.getItem()) + ": " + held.getItem().use(current.level(), current, net.minecraft.world.InteractionHand.MAIN_HAND));
            }
            case "loot" -> loot(current, Identifier.parse(w[1].strip()));
            case "join" -> join(w[1].strip(), false);
            case "place", "use", "break", "pick" -> BlockActions.run(this, current, w[0], w[1]);
            case "npc", "dialogue", "editors" -> RpgMakerActions.run(current, w[0], w.length > 1 ? w[1] : "");
            case "as" -> {
                String[] a = w[1].split(" ", 2);
                ServerPlayer self = current;
                current = players.get(a[0]);
                if (current == null) System.out.println("[host] no player " + a[0]);
                else try { return run(a[1]); } finally { current = self; }
            }
            case "relog" -> {
                String who = current.getGameProfile().name();
                boolean local = client.local(current);
                leave(current);
                if (local) client.leave();
                current = join(who, server.getPlayerList().isOp(current.getGameProfile()));
                if (local) client.join(current);
            }
            case "disconnect" -> { if (players.containsKey(LOCAL)) { leave(players.get(LOCAL)); client.leave(); } }
            default -> {
                if (line.startsWith("/")) server.getCommands().performPrefixedCommand(current.createCommandSourceStack(), line);
                else if (!client.run(w[0], w.length > 1 ? w[1] : "")) System.out.println("[host] unknown action: " + line);
            }
        }
        return true;
    }

    public ServerPlayer player(String name) { return players.get(name); }

    /** The player opens a container carrying the loot table: its roll goes into their inventory, what does not fit drops at their feet. */
    private void loot(ServerPlayer player, Identifier table) {
        List<ItemStack> drops = LootTable.load(server.getResourceManager(), table).getRandomItems(new LootContext(player.level(), player.level().getRandom(), table));
        System.out.println("[host] " + player.getGameProfile().name() + " looted " + table + ": " + drops.stream().map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).toList());
        for (ItemStack stack : drops) { player.getInventory().add(stack); player.drop(stack, false); }
    }

    /** One game tick: the server's, then the client's. */
    private void tick() {
        server.tickServer(() -> true);
        loader.endTick(server);
        client.tick();
        Util.ticked();
    }

    private ServerPlayer join(String name, boolean gamemaster) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (gamemaster) server.getPlayerList().op(profile);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);
        players.put(name, player);
        System.out.println("[host] " + name + " joined" + (gamemaster ? " (gamemaster)" : ""));
        return player;
    }

    private void leave(ServerPlayer player) {
        if (player.getGameProfile().name().equals(LOCAL)) loader.clientLeft(Minecraft.getInstance());
        loader.playerLeft(player);
        server.getPlayerList().remove(player);
        players.remove(player.getGameProfile().name());
        System.out.println("[host] " + player.getGameProfile().name() + " left");
    }

    /** The client leaves its world (if still in one), then the server saves and stops. */
    public void stop() {
        if (Minecraft.getInstance().getConnection() != null) loader.clientLeft(Minecraft.getInstance());
        client.leave();
        server.stopServer();
        loader.serverStopped(server);
        System.out.println("[host] server stopped");
    }

    /** What reaches a player's client is printed as the packet's JSON. */
    private void toClient(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer) {
        System.out.println("[" + player.getGameProfile().name() + " packet] " + buffer.readUtf(1 << 20));
    }

    @SuppressWarnings("unchecked") private static void handle(net.minecraft.network.protocol.Packet<?> packet, net.minecraft.network.protocol.game.ClientGamePacketListener listener) {
        ((net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener>) packet).handle(listener);
    }

    private static String option(String[] args, String name) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return null;
    }

    /** Runs the host again in a child process whose working directory is the game folder. */
    private static int fork(Path gameDir, String[] args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp", classPath(), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        if (option(args, "--gameDir") == null) command.addAll(List.of("--gameDir", gameDir.toString()));
        return new ProcessBuilder(command).directory(gameDir.toFile()).inheritIO().start().waitFor();
    }

    public static String classPath() {
        return Main.class.getClassLoader() instanceof URLClassLoader urls
            ? Arrays.stream(urls.getURLs()).map(u -> Path.of(java.net.URI.create(u.toString())).toString()).collect(Collectors.joining(java.io.File.pathSeparator))
            : System.getProperty("java.class.path");
    }
}
