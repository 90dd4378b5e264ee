// Stand-in for Minecraft (net.minecraft): who runs a command: server, level, position, permissions, entity; replies go to the player or the server console.
package net.minecraft.commands;

import java.util.function.Supplier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the server, level, position, permissions, name and entity given at construction; each
 * reply goes to the entity when it is a player, otherwise to the server.
 */
public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final PermissionSet permissions;
    private final String textName;
    private final Entity entity;
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Vec3 position, PermissionSet permissions, String textName, Entity entity) {
        this.server = server; this.level = level; this.position = position; this.permissions = permissions; this.textName = textName; this.entity = entity;
    }
    public MinecraftServer getServer() { return server; }
    public ServerLevel getLevel() { return level; }
    public Vec3 getPosition() { return position; }
    public PermissionSet permissions() { return permissions; }
    public String getTextName() { return textName; }
    public Component getDisplayName() { return Component.literal(textName); }
    public Entity getEntity() { return entity; }
    public boolean isPlayer() { return entity instanceof ServerPlayer; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer p ? p : null; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException { if (entity instanceof ServerPlayer p) return p; throw ERROR_NOT_PLAYER.create(); }
    /**
     * The broadcastToAdmins flag is ignored in this stub; in Minecraft a true flag also relays the
     * feedback to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) { send(message.get()); }
    public void sendFailure(Component message) { send(Component.empty().append(message).withStyle(ChatFormatting.RED)); }
    public void sendSystemMessage(Component message) { send(message); }
    private void send(Component message) { if (entity instanceof ServerPlayer p) p.sendSystemMessage(message); else server.sendSystemMessage(message); }
}
