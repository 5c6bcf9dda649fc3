// Stand-in for Minecraft's CommandManager: builds nodes and runs command strings on the dispatcher.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.server.MinecraftServer;

public class class_2170 {
    private final MinecraftServer server;
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public class_2170(MinecraftServer server) {
        this.server = server;
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public void method_44252(class_2168 source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        // Commands starting with "scoreboard " skip the dispatcher and go to the scoreboard's own
        // parser; Minecraft runs scoreboard as an ordinary dispatcher command.
        if (input.startsWith("scoreboard ")) {
            String error = server.method_3845().run(input);
            if (error != null) source.method_9213(class_2561.method_43470(error));
            return;
        }
        try {
            dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            server.print("[host] command failed: " + e);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }
}
