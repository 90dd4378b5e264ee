package net.lorvifen.minigames.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MwentTables;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** A server with the mod's blocks and items registered as its loaders do, one player, and every packet sent to a client. */
final class CardWorld {
    private static boolean registered;
    final MinecraftServer server;
    final List<JsonObject> sent = new ArrayList<>();
    ServerPlayer player;

    CardWorld(Path dir) {
        register();
        server = new MinecraftServer(dir.resolve("world"));
        GameServer.reset();
        Minigames.send = (p, packet) -> sent.add(JsonParser.parseString(packet.json()).getAsJsonObject());
        player = join();
    }

    private static synchronized void register() {
        if (registered) return;
        registered = true;
        Minigames.loaded = id -> id.equals(Minigames.ID) || id.equals("minecraft");
        MwentTables.register(
            (path, factory) -> { var block = Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath(Minigames.ID, path), factory.get()); return () -> block; },
            (path, factory) -> { var type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath(Minigames.ID, path), factory.get()); return () -> type; });
        MinigameItems.register((key, factory) -> { var item = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath(Minigames.ID, key), factory.get()); return () -> item; });
    }

    /** Joins Dev (gamemaster); after relog the same player comes back with the saved inventory. */
    ServerPlayer join() {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server.getPlayerList().op(profile);
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(joined);
        return joined;
    }

    void relog() {
        GameServer.forget(player.getUUID()); CardVaultServer.forget(player.getUUID());
        server.getPlayerList().remove(player);
        player = join();
    }

    void send(String json) { GameServer.receive(player, new GamePacket(json)); }

    void tick(int n) { for (int i = 0; i < n; i++) { server.tickServer(() -> true); GameServer.tick(server); } }

    ItemStack stack(String key, int count) { return new ItemStack(MinigameItems.item(key), count); }

    int vault(String key) throws Exception { return CardVault.get(server, player.getUUID()).count(Minigames.ID + ":" + key); }

    /** The last packet of op sent so far. */
    JsonObject last(String op) {
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i).get("op").getAsString().equals(op)) return sent.get(i);
        throw new AssertionError("no " + op + " packet in " + sent);
    }
}
