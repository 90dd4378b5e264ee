// Stand-in for Minecraft (net.minecraft): a parsed player selector (@a @p @r @s @e, a name or a UUID) resolved against a command source.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/**
 * Resolves a selector letter or a name against the server's online players; a name is tried first
 * as a player name and then as a UUID.
 */
public final class EntitySelector {
    private final char kind;
    private final String name;
    public EntitySelector(char kind, String name) { this.kind = kind; this.name = name; }
    public boolean allowsMultiple() { return kind == 'a' || kind == 'e'; }
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> online = source.getServer().getPlayerList().getPlayers();
        return switch (kind) {
            // In this stub @e yields only the online players, whereas in Minecraft it selects
            // entities of every type.
            case 'a', 'e' -> online;
            case 's' -> source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'p' -> online.stream().filter(p -> p.level() == source.getLevel()).min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).map(List::of).orElse(List.of());
            case 'r' -> online.isEmpty() ? List.of() : List.of(online.get(source.getLevel().getRandom().nextInt(online.size())));
            default -> {
                List<ServerPlayer> found = new ArrayList<>();
                ServerPlayer byName = source.getServer().getPlayerList().getPlayerByName(name);
                if (byName != null) found.add(byName);
                else try { ServerPlayer byId = source.getServer().getPlayerList().getPlayer(UUID.fromString(name)); if (byId != null) found.add(byId); } catch (IllegalArgumentException ignored) {}
                yield found;
            }
        };
    }
    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> found = findPlayers(source);
        if (found.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return found.get(0);
    }
}
