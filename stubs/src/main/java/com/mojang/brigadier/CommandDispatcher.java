// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Parses and runs one command line (a leading '/' is ignored). */
    public int execute(String input, S source) throws CommandSyntaxException {
        // Stripping the slash here differs from Brigadier, whose dispatcher takes the line as
        // given and leaves the slash to the caller.
        String line = input.startsWith("/") ? input.substring(1) : input;
        Parse<S> parse = parseNodes(root, new StringReader(line), source, new LinkedHashMap<>(), null, 0);
        if (parse.reader.canRead()) {
            if (parse.errors.size() == 1) throw parse.errors.values().iterator().next();
            if (parse.nodes == 0) throw UNKNOWN_COMMAND.createWithContext(parse.reader);
            throw UNKNOWN_ARGUMENT.createWithContext(parse.reader);
        }
        if (parse.command == null) throw UNKNOWN_COMMAND.createWithContext(parse.reader);
        // Runs just the one command found, with no redirects, forks or result consumer, unlike
        // Brigadier's dispatcher, which follows redirects and can sum forked results.
        return parse.command.run(new CommandContext<>(source, line, parse.arguments));
    }

    private record Parse<S>(Map<String, Object> arguments, Command<S> command, StringReader reader,
                            Map<CommandNode<S>, CommandSyntaxException> errors, int nodes) {
    }

    private Parse<S> parseNodes(CommandNode<S> node, StringReader original, S source, Map<String, Object> arguments,
                                Command<S> command, int nodes) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<Parse<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : relevantNodes(node, original)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead() && reader.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(reader);
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, source, childArguments, child.getCommand(), nodes + 1));
            } else {
                potentials.add(new Parse<>(childArguments, child.getCommand(), reader, Map.of(), nodes + 1));
            }
        }
        if (!potentials.isEmpty()) {
            potentials.sort((a, b) -> {
                if (a.reader.canRead() != b.reader.canRead()) return a.reader.canRead() ? 1 : -1;
                if (a.errors.isEmpty() != b.errors.isEmpty()) return a.errors.isEmpty() ? -1 : 1;
                return 0;
            });
            return potentials.get(0);
        }
        return new Parse<>(arguments, command, original, errors, nodes);
    }

    /** A literal naming the next word wins; otherwise every argument child is tried. */
    private Collection<CommandNode<S>> relevantNodes(CommandNode<S> node, StringReader reader) {
        String input = reader.getString();
        int end = input.indexOf(' ', reader.getCursor());
        String word = input.substring(reader.getCursor(), end < 0 ? input.length() : end);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().equals(word)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
