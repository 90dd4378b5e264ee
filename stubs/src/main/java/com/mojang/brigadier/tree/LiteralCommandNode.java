// Stand-in for Brigadier (com.mojang.brigadier): a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) { super(command, requirement); this.literal = literal; }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, CommandContext<S> context) throws CommandSyntaxException {
        // Unlike Brigadier, a match records no node or range in the context; only the cursor
        // moves.
        int end = reader.getCursor() + literal.length();
        if (!reader.getString().startsWith(literal, reader.getCursor()) || end < reader.getTotalLength() && reader.getString().charAt(end) != ' ')
            throw reader.error("Expected literal " + literal);
        reader.setCursor(end);
    }

    @Override
    public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        return literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()) ? builder.suggest(literal).buildFuture() : Suggestions.empty();
    }
}
