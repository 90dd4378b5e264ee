/*
 * Client-side wiring, called from the mod constructor only on the physical client. It registers
 * the config screen and points the common send and receive hooks at NeoForge client networking
 * before MinigamesClient.init() runs. It then subscribes mod-bus listeners that register the
 * packet handler, picture-in-picture renderers, the table block entity renderer and the vault key
 * mapping. Game-bus listeners drive the screen overlay, per-tick updates, attack suppression and
 * cleanup on logout.
 */
package net.lorvifen.minigames.neoforge;

import net.lorvifen.minigames.Minigames;
import net.lorvifen.minigames.client.AcquisitionConfigClient;
import net.lorvifen.minigames.client.CardVaultClient;
import net.lorvifen.minigames.client.MinigamesClient;
import net.lorvifen.minigames.client.MinigamesConfigScreen;
import net.lorvifen.minigames.client.MwentCommandPreview;
import net.lorvifen.minigames.client.MwentTableRenderer;
import net.lorvifen.minigames.client.PortEntityRenderer;
import net.lorvifen.minigames.client.PortEntityState;
import net.lorvifen.minigames.client.PortSceneRenderer;
import net.lorvifen.minigames.client.PortSceneState;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MwentTables;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

final class MinigamesNeoForgeClient {
	static void init(IEventBus bus) {
		// orElseThrow makes client setup fail outright if no container exists under this mod id.
		ModList.get().getModContainerById("lorvifen_minigames").orElseThrow().registerExtensionPoint(
			IConfigScreenFactory.class, (IConfigScreenFactory) (container, parent) -> MinigamesConfigScreen.create(parent));
		MinigamesClient.sender = packet -> ClientPacketDistributor.sendToServer(packet);
		Minigames.clientReceive = MinigamesClient::receive;
		MinigamesClient.init();
		bus.addListener((final RegisterClientPayloadHandlersEvent event) -> event.register(GamePacket.TYPE,
			(packet, context) -> context.enqueueWork(() -> MinigamesClient.receive(packet))));
		bus.addListener(RegisterPictureInPictureRenderersEvent.class, event -> {
			// Each render state class is mapped to the renderer constructor that draws it.
			event.register(PortSceneState.class, PortSceneRenderer::new);
			event.register(PortEntityState.class, PortEntityRenderer::new);
		});
		// MwentTables.TYPE is read inside the listener rather than at init, because the deferred
		// entry holds its value only after block entity registration.
		bus.addListener((final EntityRenderersEvent.RegisterRenderers event) -> event.registerBlockEntityRenderer(MwentTables.TYPE.get(), MwentTableRenderer::new));
		// Runs after every screen draws, passing the current mouse position and partial tick so
		// the preview can draw over that screen.
		NeoForge.EVENT_BUS.addListener((final ScreenEvent.Render.Post event) -> MwentCommandPreview.extractRenderState(event.getScreen(), event.getGuiGraphics(),
			event.getMouseX(), event.getMouseY(), event.getPartialTick()));
		bus.addListener((final RegisterKeyMappingsEvent event) -> event.register(CardVaultClient.KEY));
		NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post event) -> {
			// Both updates run once at the end of every client tick.
			CardVaultClient.tick();
			AcquisitionConfigClient.tick();
		});
		NeoForge.EVENT_BUS.addListener((final InputEvent.InteractionKeyMappingTriggered event) -> {
			// While inspectHeld() is true, an attack press neither swings the arm nor performs the
			// attack.
			if (event.isAttack() && CardVaultClient.inspectHeld()) {
				event.setSwingHand(false);
				event.setCanceled(true);
			}
		});
		// Cached world models are cleared when the player logs out, so none carry over to the next
		// world.
		NeoForge.EVENT_BUS.addListener((final ClientPlayerNetworkEvent.LoggingOut event) -> MinigamesClient.clearWorldModels());
	}
}
