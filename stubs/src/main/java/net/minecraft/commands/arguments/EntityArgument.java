// Stand-in for Minecraft (net.minecraft): entity/player argument: parses selectors and names, resolves them to online players, suggests names.
package net.minecraft.commands.arguments;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Parses an @-selector or a bare name or UUID into an EntitySelector, and then resolves it to
 * players through that selector.
 */
public final class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.notfound.player", "No player was found"));
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"));
    public static final SimpleCommandExceptionType ERROR_SELECTORS_NOT_ALLOWED = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.options.unknown", "Selector options are not supported"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.selector.unknown", "Unknown selector type"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME = new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid", "Invalid name or UUID"));
    private final boolean single;
    private EntityArgument(boolean single) { this.single = single; }
    public static EntityArgument player() { return new EntityArgument(true); }
    public static EntityArgument players() { return new EntityArgument(false); }
    @Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if ("aprse".indexOf(kind) < 0) { reader.setCursor(start); throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader); }
            // Any "[" after the selector letter is rejected in this stub, while Minecraft parses
            // selector options such as [distance=..5].
            if (reader.canRead() && reader.peek() == '[') { reader.setCursor(start); throw ERROR_SELECTORS_NOT_ALLOWED.createWithContext(reader); }
            selector = new EntitySelector(kind, null);
        } else {
            while (reader.canRead() && reader.peek() != ' ') reader.skip();
            String name = reader.getString().substring(start, reader.getCursor());
            if (name.isEmpty() || name.length() > 36) { reader.setCursor(start); throw ERROR_INVALID_NAME.createWithContext(reader); }
            selector = new EntitySelector(' ', name);
        }
        // Only @a and @e count as multiple here, and @e passes a players() argument; in Minecraft
        // a player argument rejects @e with an error that only players are allowed.
        if (single && selector.allowsMultiple()) { reader.setCursor(start); throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader); }
        return selector;
    }
    @Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(java.util.Locale.ROOT);
        List<String> options = new java.util.ArrayList<>(List.of("@a", "@p", "@r", "@s", "@e"));
        if (context.getSource() instanceof CommandSourceStack source) source.getServer().getPlayerList().getPlayers().forEach(p -> options.add(p.getGameProfile().name()));
        for (String o : options) if (o.toLowerCase(java.util.Locale.ROOT).startsWith(typed)) builder.suggest(o);
        return builder.buildFuture();
    }
    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> found = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (found.isEmpty()) throw NO_PLAYERS_FOUND.create();
        return found;
    }
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException { return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource()); }
}
