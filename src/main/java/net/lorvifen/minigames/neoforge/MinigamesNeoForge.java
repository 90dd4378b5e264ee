/*
 * Mod entry point that NeoForge builds with the mod event bus; it connects common code to platform
 * services. It fills the static Minigames hooks (mod-loaded check, packet sender) before
 * Minigames.init() runs, so both are already set when init runs. It hands common registration
 * callbacks their deferred registers and registers the creative tab, acquisition records and the
 * GamePacket channel. It then subscribes game-bus listeners for block breaking, server ticks,
 * start, stop, logout and commands. Client wiring is added last, and only on the physical client.
 */
package net.lorvifen.minigames.neoforge;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.CardVaultServer;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.GameStore;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTables;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("lorvifen_minigames")
/** NeoForge bootstrap. It supplies only platform facilities; gameplay authority remains in common code. */
public final class MinigamesNeoForge {
	public MinigamesNeoForge(IEventBus bus) {
		// Common code checks for other mods through this lambda, which asks ModList by mod id.
		Minigames.loaded = id -> ModList.get().isLoaded(id);
		var blocks = DeferredRegister.create(Registries.BLOCK, "lorvifen_minigames");
		var blockEntities = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "lorvifen_minigames");
		// MwentTables supplies key and factory pairs; each callback forwards them to the matching
		// deferred register, so both the table block and its block entity land in this mod's
		// namespace.
		MwentTables.register((key, factory) -> blocks.register(key, factory),
			(key, factory) -> blockEntities.register(key, factory));
		blocks.register(bus);
		blockEntities.register(bus);
		NeoForge.EVENT_BUS.addListener((final BreakBlockEvent event) -> {
			// Returning false from canBreak cancels the event, which stops the player from
			// breaking that block.
			if (!MwentTableBlock.canBreak(event.getPlayer(), event.getPos())) event.setCanceled(true);
		});

		var items = DeferredRegister.create(Registries.ITEM, "lorvifen_minigames");
		MinigameItems.register((key, factory) -> items.register(key, factory));
		items.register(bus);
		var tabs = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "lorvifen_minigames");
		// The tab is built lazily inside the supplier, when the creative tab registry is filled,
		// from the builder MinigameItems.tab configures.
		tabs.register("minigames", () -> MinigameItems.tab(CreativeModeTab.builder()).build());
		tabs.register(bus);
		Minigames.send = (player, payload) -> PacketDistributor.sendToPlayer(player, payload);
		Minigames.init();
		AcquisitionNeoForge.register(bus);

		bus.addListener(this::payloads);
		// Post fires after each server tick completes, so GameServer advances once per tick with
		// the world already updated.
		NeoForge.EVENT_BUS.addListener((final ServerTickEvent.Post event) -> GameServer.tick(event.getServer()));
		NeoForge.EVENT_BUS.addListener((final ServerStartedEvent event) -> {
			// State is cleared before the defaults are installed. A failure while installing them
			// is only logged, so the server still finishes starting.
			GameServer.reset();
			try {
				GameStore.installDefaults();
			} catch (Exception error) {
				Minigames.LOG.error("Minigame defaults", error);
			}
		});
		// Resetting on stop as well as on start keeps game state from one server run out of the
		// next within the same process.
		NeoForge.EVENT_BUS.addListener((final ServerStoppedEvent event) -> GameServer.reset());
		NeoForge.EVENT_BUS.addListener((final PlayerEvent.PlayerLoggedOutEvent event) -> {
			// Per-player entries in both GameServer and CardVaultServer are dropped by UUID when
			// the player leaves.
			GameServer.forget(event.getEntity().getUUID());
			CardVaultServer.forget(event.getEntity().getUUID());
		});
		NeoForge.EVENT_BUS.addListener((final RegisterCommandsEvent event) -> Minigames.commands(event.getDispatcher()));

		// The client class is loaded only on a physical client, integrated server included; a
		// dedicated server never references it.
		if (FMLEnvironment.getDist() == Dist.CLIENT) MinigamesNeoForgeClient.init(bus);
	}

	private void payloads(RegisterPayloadHandlersEvent event) {
		// Version "1" labels the channel, and one handler serves both directions. The work is
		// queued onto the main thread, then clientbound packets go to Minigames.clientReceive, and
		// serverbound packets reach GameServer only when the sender is a ServerPlayer.
		event.registrar("1").playBidirectional(GamePacket.TYPE, GamePacket.CODEC,
			(packet, context) -> context.enqueueWork(() -> {
				if (context.flow() == PacketFlow.CLIENTBOUND) Minigames.clientReceive.accept(packet);
				else if (context.player() instanceof ServerPlayer player) GameServer.receive(player, packet);
			}));
	}
}
