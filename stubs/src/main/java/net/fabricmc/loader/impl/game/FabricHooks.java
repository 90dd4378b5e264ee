// Stand-in for Fabric (net.fabricmc): Fabric's side of the host: entrypoints, events fired and payloads passed on.
package net.fabricmc.loader.impl.game;

import java.nio.file.Path;
import java.util.List;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Passes the host's game calls on to the Fabric events and entrypoints of these stubs, running the
 * main entrypoints before the client ones, as Fabric does. Unlike Fabric, the pre-attack event
 * always gets a click count of 1, where Fabric passes the attack key's click count for the tick
 * and 0 while the key is only held, and commands always register with the INTEGRATED selection,
 * where a dedicated server gets DEDICATED.
 */
public final class FabricHooks implements Main.Loader {
    /** Runs the main entrypoints, then the client ones. */
    @Override public void start(Path gameDir, List<String> mods, Main.Sink toClient) {
        FabricLoader loader = FabricLoader.getInstance();
        loader.setup(gameDir, mods);
        // Every payload is shown by the host; what reaches this client's player then goes to the client's receivers in its next tick.
        ServerPlayNetworking.wire = (player, type, buffer) -> {
            Minecraft client = Minecraft.getInstance();
            byte[] bytes = buffer.readBytes(buffer.readableBytes());
            toClient.deliver(player, type, copy(buffer, bytes));
            if (client.player != null && client.player.getUUID().equals(player.getUUID())) client.schedule(() -> ClientPlayNetworking.receive(type, copy(buffer, bytes)));
        };
        Screen.AFTER_INIT.add(screen -> ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height));
        loader.getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }
    private static RegistryFriendlyByteBuf copy(RegistryFriendlyByteBuf buffer, byte[] bytes) { RegistryFriendlyByteBuf copy = new RegistryFriendlyByteBuf(buffer.registryAccess()); copy.writeBytes(bytes); return copy; }
    @Override public void registerCommands(MinecraftServer server) {
        CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(), CommandBuildContext.simple(), Commands.CommandSelection.INTEGRATED);
    }
    @Override public void serverStarted(MinecraftServer server) { ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server); }
    @Override public void endTick(MinecraftServer server) { ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server); }
    @Override public void playerLeft(ServerPlayer player) { ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, player.server); }
    @Override public void serverStopped(MinecraftServer server) { ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server); }
    @Override public List<ItemStack> modifyLoot(Holder<LootTable> table, LootContext context, List<ItemStack> drops) { LootTableEvents.MODIFY_DROPS.invoker().modifyLootTableDrops(table, context, drops); return drops; }
    @Override public void clientTick(Minecraft client) { ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client); }
    @Override public void clientLeft(Minecraft client) { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.getConnection(), client); }
    @Override public void screenExtracted(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) { ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, graphics, mouseX, mouseY, partialTick); }
    @Override public boolean clientPreAttack(Minecraft client) { return ClientPreAttackCallback.EVENT.invoker().onClientPlayerPreAttack(client, client.player, 1); }
    @Override public boolean beforeBreak(ServerPlayer player, BlockPos pos, BlockState state, BlockEntity entity) { return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(player.level(), player, pos, state, entity); }
    @Override public Screen configScreen(Screen parent) { return FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0).getModConfigScreenFactory().create(parent); }
    @Override public void fromClient(ServerPlayer player, Identifier type, RegistryFriendlyByteBuf buffer) { ServerPlayNetworking.receive(player, type, buffer); }
}
