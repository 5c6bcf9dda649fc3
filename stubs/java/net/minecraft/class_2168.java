// Stand-in for Minecraft's ServerCommandSource: a player or the console, with a permission level.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final boolean silent;

    public class_2168(MinecraftServer server, class_3222 player, int level, boolean silent) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.silent = silent;
    }

    public boolean method_9259(int requiredLevel) {
        return level >= requiredLevel;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    public class_3222 playerOrNull() {
        return player;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    public class_2168 method_9206(int newLevel) {
        return new class_2168(server, player, newLevel, silent);
    }

    public class_2168 method_9217() {
        return new class_2168(server, player, level, true);
    }

    /**
     * broadcastToOps is ignored here; Minecraft also relays the feedback to other operators when
     * it is true and the game rule allows.
     */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        if (silent) return;
        if (player != null) {
            player.method_43496(feedback.get());
        } else {
            server.print("[console] " + class_1937.render(feedback.get()));
        }
    }

    public void method_9213(class_2561 error) {
        if (silent) return;
        server.print("[" + (player != null ? player.method_7334().getName() : "console") + "] ERROR: " + error.getString());
    }
}
