/*
 * Connects the shared mod code to Fabric. It first fills the Minigames hooks for mod detection and
 * packet sending, then registers table blocks, block entities, items and the creative tab under
 * the lorvifen_minigames namespace. After that it wires packets, disconnects, ticks, server start
 * and stop, and commands into GameServer and related classes. Tables are registered before items
 * because the table block items' factories read the table block suppliers while they are being
 * registered.
 */
package net.lorvifen.minigames.fabric;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.CardVaultServer;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.GameStore;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTableEntity;
import net.lorvifen.minigames.table.MwentTables;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class MinigamesFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		// Common code tests optional mod ids with this predicate; MinigameItems uses it to hide
		// prints whose required mod is absent.
		Minigames.loaded = id -> FabricLoader.getInstance().isModLoaded(id);
		// Each registrar calls the factory once, registers the result at once and returns a
		// supplier of that same instance, so later get() calls never build a new object.
		MwentTables.register(
			(path, factory) -> {
				Block block = Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("lorvifen_minigames", path), factory.get());
				return () -> block;
			},
			(path, factory) -> {
				BlockEntityType<MwentTableEntity> type = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Identifier.fromNamespaceAndPath("lorvifen_minigames", path), factory.get());
				return () -> type;
			});
		// A false result from a BEFORE break callback cancels the break, so
		// MwentTableBlock.canBreak decides whether this player may break the block at pos.
		PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, entity) -> MwentTableBlock.canBreak(player, pos));
		MinigameItems.register((key, factory) -> {
			Item item = Registry.register(BuiltInRegistries.ITEM, Identifier.fromNamespaceAndPath("lorvifen_minigames", key), factory.get());
			return () -> item;
		});
		// The icon and the contents look items up by key through MinigameItems.item only when the
		// tab is built or shown.
		Registry.register(BuiltInRegistries.CREATIVE_MODE_TAB,
			Identifier.fromNamespaceAndPath("lorvifen_minigames", "minigames"),
			MinigameItems.tab(FabricCreativeModeTab.builder()).build());
		// Both hooks are assigned before Minigames.init runs.
		Minigames.send = ServerPlayNetworking::send;
		Minigames.init();
		AcquisitionFabric.register();
		// One payload type and codec are registered for both directions, so GamePacket carries
		// traffic to and from the server.
		PayloadTypeRegistry.serverboundPlay().register(GamePacket.TYPE, GamePacket.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(GamePacket.TYPE, GamePacket.CODEC);
		// execute queues GameServer.receive as a server task instead of running it inside the
		// receiver callback.
		ServerPlayNetworking.registerGlobalReceiver(GamePacket.TYPE, (packet, context) ->
			context.server().execute(() -> GameServer.receive(context.player(), packet)));
		// Both per-player stores drop the leaving player's UUID, so their entries do not outlive
		// the connection.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			GameServer.forget(handler.player.getUUID());
			CardVaultServer.forget(handler.player.getUUID());
		});
		ServerTickEvents.END_SERVER_TICK.register(GameServer::tick);
		// GameServer is reset on start and on stop, so no game state carries over between worlds
		// in one process. A failure while installing defaults is logged and does not abort the
		// server start.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			GameServer.reset();
			try {
				GameStore.installDefaults();
			} catch (Exception ex) {
				Minigames.LOG.error("Minigame defaults", ex);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> GameServer.reset());
		CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> Minigames.commands(dispatcher));
	}
}
