// Stand-in for Brigadier (com.mojang.brigadier): what was parsed so far: source, arguments, nodes, command.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    /** A node matched by the parser and the part of the input it took. */
    public record ParsedNode<S>(CommandNode<S> node, StringRange range) {}

    private final S source;
    private final String input;
    private final int start;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContext(S source, String input, int start) { this.source = source; this.input = input; this.start = start; }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public Command<S> getCommand() { return command; }
    public List<ParsedNode<S>> getNodes() { return nodes; }
    public boolean hasNodes() { return !nodes.isEmpty(); }
    /** From where parsing began to the end of the last matched node. */
    public StringRange getRange() { return StringRange.between(start, nodes.isEmpty() ? start : nodes.get(nodes.size() - 1).range().getEnd()); }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object value = arguments.get(name);
        if (!clazz.isPrimitive() && !clazz.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName() + ", not " + clazz.getSimpleName());
        return (V) value;
    }

    // Used by the dispatcher while parsing.
    public CommandContext<S> copy() {
        CommandContext<S> c = new CommandContext<>(source, input, start);
        c.arguments.putAll(arguments); c.nodes.addAll(nodes); c.command = command;
        return c;
    }
    public void withArgument(String name, Object value) { arguments.put(name, value); }
    public void withNode(CommandNode<S> node, StringRange range) { nodes.add(new ParsedNode<>(node, range)); }
    public void withCommand(Command<S> command) { this.command = command; }
}
