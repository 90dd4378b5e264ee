/*
 * Client-side wiring. It gives the shared client code a packet sender and initialises it, then
 * registers the picture-in-picture and table renderers, the command preview overlay, the card
 * vault key, per-tick updates, attack interception, disconnect cleanup and the packet receiver.
 */
package net.lorvifen.minigames.fabric;

import net.lorvifen.minigames.client.AcquisitionConfigClient;
import net.lorvifen.minigames.client.CardVaultClient;
import net.lorvifen.minigames.client.MinigamesClient;
import net.lorvifen.minigames.client.MwentCommandPreview;
import net.lorvifen.minigames.client.MwentTableRenderer;
import net.lorvifen.minigames.client.PortEntityRenderer;
import net.lorvifen.minigames.client.PortSceneRenderer;
import net.lorvifen.minigames.network.GamePacket;
import net.lorvifen.minigames.table.MwentTables;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.PictureInPictureRendererRegistry;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;

public final class MinigamesFabricClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// The sender is assigned before MinigamesClient.init runs.
		MinigamesClient.sender = ClientPlayNetworking::send;
		MinigamesClient.init();
		PictureInPictureRendererRegistry.register(context -> new PortSceneRenderer());
		PictureInPictureRendererRegistry.register(context -> new PortEntityRenderer());
		// MwentTables.TYPE is filled by the common initializer, which Fabric runs before client
		// initializers.
		BlockEntityRenderers.register(MwentTables.TYPE.get(), MwentTableRenderer::new);
		// A new after-extract listener is attached to every screen as it initialises, so the
		// command preview is drawn over whichever screen is open.
		ScreenEvents.AFTER_INIT.register((client, screen, width, height) ->
			ScreenEvents.afterExtract(screen).register((ScreenEvents.AfterExtract)MwentCommandPreview::extractRenderState));
		KeyMappingHelper.registerKeyMapping(CardVaultClient.KEY);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			CardVaultClient.tick();
			AcquisitionConfigClient.tick();
		});
		// Returning true cancels the attack. That happens only on a counted click that
		// CardVaultClient.inspectHeld accepts; a held button with no new click never triggers
		// inspection.
		ClientPreAttackCallback.EVENT.register((client, player, clickCount) -> clickCount != 0 && CardVaultClient.inspectHeld());
		// Cached world models are cleared on leaving, so they are not reused in the next world.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> MinigamesClient.clearWorldModels());
		// The packet is handled on the client's task queue through execute, not inside the
		// receiver callback.
		ClientPlayNetworking.registerGlobalReceiver(GamePacket.TYPE, (packet, context) ->
			context.client().execute(() -> MinigamesClient.receive(packet)));
	}
}
