// Working replacement of Brigadier (Mojang's command parser), written for this project's stand-in host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the command tree and runs typed lines against it. Words are separated by single spaces;
 * at each node a matching literal child is taken first, otherwise the argument children are tried
 * in order. Nodes whose requirement fails for the source are skipped as if absent.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    /** Builds the command and adds it under the root (merging with a command of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the line (no leading '/') for the source, runs the command of the last node and returns its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parseChildren(root, reader, source, new HashMap<>());
        Command<S> command = parsed.node.getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        // Redirects and forks are not followed here, unlike Brigadier: only the last parsed node's
        // own command runs.
        return command.run(new CommandContext<>(source, input, parsed.arguments));
    }

    private static final class Parsed<S> {
        final CommandNode<S> node;
        final Map<String, Object> arguments;

        Parsed(CommandNode<S> node, Map<String, Object> arguments) {
            this.node = node;
            this.arguments = arguments;
        }
    }

    // The reader stands at the start of a word that must match one of node's children.
    private Parsed<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode && child.canUse(source) && ((LiteralCommandNode<S>) child).match(reader)) {
                return afterChild(child, reader, source, arguments);
            }
        }
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode) || !child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> withValue = new HashMap<>(arguments);
            try {
                withValue.put(child.getName(), ((ArgumentCommandNode<S, ?>) child).getType().parse(reader));
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                }
                return afterChild(child, reader, source, withValue);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        if (best != null) throw best;
        String message = node == root ? "Unknown or incomplete command" : "Incorrect argument for command";
        throw new CommandSyntaxException(message, reader.getString(), start);
    }

    // The reader stands just after child's word: either at the end of the line or at a space.
    private Parsed<S> afterChild(CommandNode<S> child, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) return new Parsed<>(child, arguments);
        if (reader.getCursor() + 1 >= reader.getString().length()) {
            throw reader.error("Incorrect argument for command");
        }
        reader.skip();
        return parseChildren(child, reader, source, arguments);
    }
}
