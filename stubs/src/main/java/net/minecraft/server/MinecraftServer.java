// Stand-in for Minecraft (net.minecraft): the server: world folder, overworld/nether/end levels, player list, command dispatcher, tick counter and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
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
    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        for (ResourceKey<Level> key : java.util.List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
        playerList = new PlayerList(this);
    }
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public RegistryAccess registryAccess() { return RegistryAccess.BUILT_IN; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public int operatorUserPermissionLevel() { return 4; }
    public PermissionSet getProfilePermissions(GameProfile profile) { return new PermissionSet(playerList.permissionLevel(profile)); }
    public void setServerThread(Thread thread) { serverThread = thread; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) { if (isSameThread()) task.run(); else tasks.add(task); }
    public void runAllTasks() { for (Runnable r; (r = tasks.poll()) != null; ) r.run(); }
    /** One server tick: queued tasks, then every level's clock. */
    public void tickServer(BooleanSupplier haveTime) { tickCount++; runAllTasks(); levels.values().forEach(Level::tick); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld(), Vec3.ZERO, PermissionSet.ALL_PERMISSIONS, "Server", null); }
    public void sendSystemMessage(Component message) { System.out.println("[Server] " + message.getString()); }
    /** Saves every player and stops. */
    public void stopServer() { playerList.saveAll(); running = false; }
}
