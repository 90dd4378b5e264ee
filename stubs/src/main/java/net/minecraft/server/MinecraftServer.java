// Stand-in for Minecraft (net.minecraft): the server: world folder, overworld/nether/end levels (loaded at start, saved at stop), player list, command dispatcher, tick counter and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonElement;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceManagerRegistryLoadTask;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private boolean running = true;
    /** Loader hook: pack sources a loader adds to each new server's pack repository (NeoForge's AddPackFindersEvent). */
    public static final List<RepositorySource> PACK_FINDERS = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final PackRepository packRepository = new PackRepository(java.util.stream.Stream.concat(java.util.stream.Stream.of(new ServerPacksSource()), PACK_FINDERS.stream()).toArray(RepositorySource[]::new));
    private ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, List.of());
    private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> dataRegistries = new LinkedHashMap<>();
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        playerList = new PlayerList(this);
        levels.values().forEach(ServerLevel::load);
        packRepository.reload();
        reloadResources(packRepository.getAvailableIds());
    }
    public PackRepository getPackRepository() { return packRepository; }
    public ResourceManager getResourceManager() { return resourceManager; }
    /** Finds the packs again, selects the given ones (and the required ones), opens them and loads the data-driven registries (villager trades). */
    public CompletableFuture<Void> reloadResources(Collection<String> selectedIds) {
        // Runs synchronously here and returns an already finished future; Minecraft reloads in the
        // background and rebuilds all of its reloadable server data.
        try {
            packRepository.reload();
            packRepository.setSelected(selectedIds);
            load();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) { return CompletableFuture.failedFuture(e); }
    }
    private void load() {
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packRepository.openAllSelected());
        Codec<JsonElement> json = new Codec<>() {
            @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, JsonElement input) { return DataResult.error(() -> "write-only"); }
            @Override public <T> DataResult<JsonElement> parse(DynamicOps<T> ops, T input) { return input instanceof JsonElement e ? DataResult.success(e) : DataResult.error(() -> "Not JSON"); }
        };
        dataRegistries.put(Registries.VILLAGER_TRADE, new ResourceManagerRegistryLoadTask<>(Registries.VILLAGER_TRADE, json).load(resourceManager, RegistryAccess.BUILT_IN));
    }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    /** The built-in registries plus the ones loaded from data packs. */
    public RegistryAccess registryAccess() {
        return new RegistryAccess() {
            @Override @SuppressWarnings("unchecked") public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
                Registry<?> loaded = dataRegistries.get(key);
                return loaded != null ? (Registry<T>) loaded : RegistryAccess.super.lookupOrThrow(key);
            }
        };
    }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    /**
     * Fixed at 4 here; a dedicated server reads it from its op-permission-level property.
     */
    public int operatorUserPermissionLevel() { return 4; }
    public PermissionSet getProfilePermissions(GameProfile profile) { return new PermissionSet(playerList.permissionLevel(profile)); }
    public void setServerThread(Thread thread) { serverThread = thread; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    /** A packet off a player's connection: handled in the next tick, as the server thread takes it. */
    public void schedule(Runnable packet) { tasks.add(packet); }
    public void runAllTasks() { for (Runnable r; (r = tasks.poll()) != null; ) r.run(); }
    /** One server tick: queued tasks, then every level's clock. */
    public void tickServer(BooleanSupplier haveTime) { tickCount++; runAllTasks(); levels.values().forEach(Level::tick); }
    /**
     * Placed at the origin here; Minecraft places the server's source at the overworld spawn
     * point.
     */
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld(), Vec3.ZERO, PermissionSet.ALL_PERMISSIONS, "Server", null); }
    /**
     * Printed to standard output with a prefix here; Minecraft writes the text to its log.
     */
    public void sendSystemMessage(Component message) { System.out.println("[Server] " + message.getString()); }
    /** Saves every player and level and stops. */
    public void stopServer() { playerList.saveAll(); levels.values().forEach(ServerLevel::save); running = false; }
}
