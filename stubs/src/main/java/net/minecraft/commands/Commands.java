// Stand-in for Minecraft (net.minecraft): the server's command dispatcher; runs "/..." lines and reports syntax errors to the source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

/**
 * Wraps one Brigadier dispatcher that runs whatever is registered on it; in this stub it starts
 * empty, unlike Minecraft's Commands, which registers the vanilla commands when it is built.
 */
public class Commands {
    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }
    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) { return RequiredArgumentBuilder.argument(name, type); }
    /** Runs the command (a leading "/" is dropped); returns its result, 0 after a reported error. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try { return dispatcher.execute(line, source); }
        catch (CommandSyntaxException e) { source.sendFailure(Component.literal(e.getMessage())); }
        catch (RuntimeException e) {
            source.sendFailure(Component.translatableWithFallback("command.failed", "An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
        return 0;
    }
}
