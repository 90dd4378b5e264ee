// Stand-in for Minecraft (net.minecraft): online players, operators, and player saves in <world>/playerdata/<uuid>.dat.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    /**
     * Operators live only in this map and are lost on restart, unlike Minecraft, which keeps them
     * in ops.json.
     */
    private final Map<UUID, Integer> ops = new HashMap<>();
    public PlayerList(MinecraftServer server) { this.server = server; }
    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
    public int getPlayerCount() { return players.size(); }
    public ServerPlayer getPlayer(UUID id) { for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p; return null; }
    public ServerPlayer getPlayerByName(String name) { for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p; return null; }
    /** Loads the player's save (if any), connects the player and puts it into its level. */
    public void placeNewPlayer(ServerPlayer player) {
        Path file = file(player);
        if (Files.exists(file)) {
            try { player.load(new ValueInput(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()))); }
            catch (IOException e) { throw new java.io.UncheckedIOException("Failed to load player data for " + player.getGameProfile().name(), e); }
        }
        player.connection = new ServerGamePacketListenerImpl(server, player);
        // No join message is broadcast and no login packets are sent, unlike Minecraft.
        players.add(player);
        player.level().addFreshEntity(player);
    }
    /** Saves the player and takes it out of the game. */
    public void remove(ServerPlayer player) { save(player); players.remove(player); player.level().removeEntity(player); }
    protected void save(ServerPlayer player) {
        CompoundTag tag = new CompoundTag();
        player.saveWithoutId(new ValueOutput(tag));
        Path file = file(player);
        try {
            Files.createDirectories(file.getParent());
            Path temp = Files.createTempFile(file.getParent(), player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(tag, temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) { System.err.println("Failed to save player data for " + player.getGameProfile().name() + ": " + e); }
    }
    public void saveAll() { players.forEach(this::save); }
    private Path file(ServerPlayer player) { return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat"); }
    public void op(GameProfile profile) { ops.put(profile.id(), server.operatorUserPermissionLevel()); }
    public void deop(GameProfile profile) { ops.remove(profile.id()); }
    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.id()); }
    public int permissionLevel(GameProfile profile) { return ops.getOrDefault(profile.id(), 0); }
    public void broadcastSystemMessage(Component message, boolean overlay) { for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay); }
}
