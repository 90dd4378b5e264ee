/*
 * Client wiring, called from the mod constructor only on the client dist. It registers the config
 * screen factory and links MinigamesClient to the shared channel in both directions. The outgoing
 * sender goes to the server, and Minigames.clientReceive is the hook the common packet handler
 * calls for client-bound packets. It then adds renderer and key-mapping registration on the mod
 * bus, plus screen-overlay, tick, input and logout listeners on the Forge bus.
 */
package net.lorvifen.minigames.forge;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.client.AcquisitionConfigClient;
import net.lorvifen.minigames.client.CardVaultClient;
import net.lorvifen.minigames.client.MinigamesClient;
import net.lorvifen.minigames.client.MinigamesConfigScreen;
import net.lorvifen.minigames.client.MwentCommandPreview;
import net.lorvifen.minigames.client.MwentTableRenderer;
import net.lorvifen.minigames.table.MwentTables;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

final class MinigamesForgeClient {
    static void init() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) ->
                        MinigamesConfigScreen.create(parent)));
        MinigamesClient.sender = MinigamesForge.CHANNEL::sendToServer;
        Minigames.clientReceive = MinigamesClient::receive;
        MinigamesClient.init();
        // MwentTables.TYPE.get() is read only when the renderer registration event fires, not
        // during init.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((EntityRenderersEvent.RegisterRenderers event) ->
                event.registerBlockEntityRenderer(MwentTables.TYPE.get(), MwentTableRenderer::new));
        // Runs after every screen render with mouse position and partial tick, so the preview
        // draws over whatever screen is open.
        MinecraftForge.EVENT_BUS.addListener((ScreenEvent.Render.Post event) ->
                MwentCommandPreview.render(event.getScreen(), event.getGuiGraphics(),
                        event.getMouseX(), event.getMouseY(), event.getPartialTick()));
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent event) ->
                event.register(CardVaultClient.KEY));
        // Filtering to the END phase makes each tick run once per client tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                CardVaultClient.tick();
                AcquisitionConfigClient.tick();
            }
        });
        MinecraftForge.EVENT_BUS.addListener((InputEvent.InteractionKeyMappingTriggered event) -> {
            // When the attack key fires while CardVaultClient.inspectHeld() is true, both the hand
            // swing and the attack are cancelled.
            if (event.isAttack() && CardVaultClient.inspectHeld()) {
                event.setSwingHand(false);
                event.setCanceled(true);
            }
        });
        // World models are cleared whenever the client logs out.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) ->
                MinigamesClient.clearWorldModels());
    }
}
