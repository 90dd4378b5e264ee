// Stand-in for Minecraft (net.minecraft): a player on the server: game mode, operator permissions, messages printed to stdout, save hooks.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) { super(level, profile); this.server = server; }
    @Override public ServerLevel level() { return (ServerLevel) super.level(); }
    @Override public PermissionSet permissions() { return server.getProfilePermissions(getGameProfile()); }
    public GameType gameMode() { return gameMode; }
    /**
     * Nothing is sent to the client here, unlike Minecraft, which also tells the client the new
     * game mode and abilities.
     */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        return true;
    }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    /** Prints "[name] text" (overlay messages "[name overlay] text"). */
    @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
    /**
     * The message is printed to standard output rather than sent to the client as a chat packet,
     * as Minecraft does.
     */
    public void sendSystemMessage(Component message, boolean overlay) { System.out.println("[" + getGameProfile().name() + (overlay ? " overlay] " : "] ") + message.getString()); }
    public void sendOverlayMessage(Component message) { sendSystemMessage(message, true); }
    @Override public void displayClientMessage(Component message, boolean overlay) { sendSystemMessage(message, overlay); }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(server, level(), position(), permissions(), getGameProfile().name(), this); }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        setGameMode(GameType.byName(input.getStringOr("playerGameType", gameMode.getName()), gameMode));
    }
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putString("playerGameType", gameMode.getName());
    }
    /** Takes over the state of the player this one replaces (respawn or return from the End): inventory, level, experience, game mode. */
    public void restoreFrom(ServerPlayer previous, boolean keepEverything) {
        // keepEverything is ignored, so inventory and experience level always carry over; in
        // Minecraft, without it they carry over only under the keepInventory rule.
        for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, previous.getInventory().getItem(i).copy());
        getInventory().setSelectedSlot(previous.getInventory().getSelectedSlot());
        experienceLevel = previous.experienceLevel;
        setGameMode(previous.gameMode);
        entityTags().addAll(previous.entityTags());
    }
}
