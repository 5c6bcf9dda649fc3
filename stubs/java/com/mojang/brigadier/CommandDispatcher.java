// Stand-in for Brigadier's CommandDispatcher: words split on spaces, literals matched first, then
// arguments parsed; a node whose requirement fails is hidden.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        // Words split on runs of spaces and each argument takes one word, unlike Brigadier's
        // cursor-based reader.
        String[] words = input.trim().split(" +");
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] argumentError = new CommandSyntaxException[1];
        CommandNode<S> end = match(root, words, 0, source, arguments, argumentError);
        if (end == null) {
            if (argumentError[0] != null) throw argumentError[0];
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return end.getCommand().run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> match(CommandNode<S> node, String[] words, int index, S source,
                                 Map<String, Object> arguments, CommandSyntaxException[] argumentError) {
        if (index == words.length) return node.getCommand() != null ? node : null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(words[index]) && child.getRequirement().test(source)) {
                CommandNode<S> end = match(child, words, index + 1, source, arguments, argumentError);
                if (end != null) return end;
            }
        }
        // Brigadier drops argument children once a literal matches the word; this stub still tries
        // them when that literal's branch found no command.
        for (CommandNode<S> child : node.getChildren()) {
            if (child.isLiteral() || !child.getRequirement().test(source)) continue;
            try {
                arguments.put(child.getName(), child.getType().parse(words[index]));
            } catch (CommandSyntaxException e) {
                argumentError[0] = e;
                continue;
            }
            CommandNode<S> end = match(child, words, index + 1, source, arguments, argumentError);
            if (end != null) return end;
            arguments.remove(child.getName());
        }
        return null;
    }
}
