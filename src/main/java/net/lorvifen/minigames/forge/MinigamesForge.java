/*
 * Forge entry point, constructed by the loader for the mod id. It fills deferred registers for
 * blocks, block entities, items and a creative tab and attaches each to the mod bus. It opens one
 * channel that carries GamePacket in both directions and sets the shared Minigames hooks before
 * calling Minigames.init. It then routes server tick, start, stop, logout and command events to
 * GameServer, GameStore, CardVaultServer and Minigames. Client setup runs only on the client dist.
 */
package net.lorvifen.minigames.forge;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.item.MinigameItems;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.runtime.CardVaultServer;
import net.lorvifen.minigames.runtime.GameServer;
import net.lorvifen.minigames.runtime.GameStore;
import net.lorvifen.minigames.table.MwentTableBlock;
import net.lorvifen.minigames.table.MwentTables;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod("lorvifen_minigames")
public final class MinigamesForge {
    /**
     * Client and server both accept only protocol version "1", so any other version value on
     * either side is refused.
     */
    static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("lorvifen_minigames", "game"),
            () -> "1", version -> "1".equals(version), version -> "1".equals(version));

    public MinigamesForge() {
        Minigames.loaded = id -> ModList.get().isLoaded(id);
        var bus = FMLJavaModLoadingContext.get().getModEventBus();

        var blocks = DeferredRegister.create(Registries.f_256747_, "lorvifen_minigames");
        var blockEntities = DeferredRegister.create(Registries.f_256922_, "lorvifen_minigames");
        // MwentTables receives one callback per register and adds its own entries through them.
        MwentTables.register((key, factory) -> blocks.register(key, factory),
                (key, factory) -> blockEntities.register(key, factory));
        blocks.register(bus);
        blockEntities.register(bus);
        // Breaking a table block is cancelled whenever MwentTableBlock.canBreak returns false for
        // that player and position.
        MinecraftForge.EVENT_BUS.addListener((BlockEvent.BreakEvent event) -> {
            if (!MwentTableBlock.canBreak(event.getPlayer(), event.getPos())) {
                event.setCanceled(true);
            }
        });

        var items = DeferredRegister.create(Registries.f_256913_, "lorvifen_minigames");
        MinigameItems.register((key, factory) -> items.register(key, factory));
        items.register(bus);
        var tabs = DeferredRegister.create(Registries.f_279569_, "lorvifen_minigames");
        // The builder from MinigameItems.tab is finished here, only when the register supplies the
        // tab.
        tabs.register("minigames", () -> MinigameItems.tab(CreativeModeTab.builder()).m_257652_());
        tabs.register(bus);

        Minigames.send = (player, packet) ->
                CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
        // Index 0 is the only message, and GamePacket serves both directions, so the handler
        // branches on direction.
        CHANNEL.registerMessage(0, GamePacket.class, GamePacket::encode, GamePacket::decode,
                (packet, supplier) -> {
                    var context = supplier.get();
                    // enqueueWork defers the body to the game's main thread, so the receivers
                    // below can touch game state.
                    context.enqueueWork(() -> {
                        if (context.getDirection() == NetworkDirection.PLAY_TO_CLIENT) {
                            Minigames.clientReceive.accept(packet);
                        } else if (context.getSender() != null) {
                            GameServer.receive(context.getSender(), packet);
                        }
                    });
                    // The packet is marked handled at once, before the queued work runs.
                    context.setPacketHandled(true);
                });
        // Minigames.init runs after send and the channel message are set up.
        Minigames.init();
        AcquisitionForge.register(bus);

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            // The tick event fires in a START phase and an END phase, so filtering to END calls
            // GameServer.tick once per server tick.
            if (event.phase == TickEvent.Phase.END) {
                GameServer.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> {
            // GameServer is reset on both start and stop, so its state does not carry from one
            // server run to the next in the same process.
            GameServer.reset();
            // A failure while installing defaults is logged and swallowed, so server start goes
            // on.
            try {
                GameStore.installDefaults();
            } catch (Exception e) {
                Minigames.LOG.error("Minigame defaults", e);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> GameServer.reset());
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // Both server-side stores drop the leaving player's entry, using the same entity value
            // as the key.
            GameServer.forget(event.getEntity().m_20148_());
            CardVaultServer.forget(event.getEntity().m_20148_());
        });
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                Minigames.commands(event.getDispatcher()));
        // Client classes are reached only through MinigamesForgeClient. That class is used only on
        // this branch, so a dedicated server never loads it.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            MinigamesForgeClient.init();
        }
    }
}
