// Stand-in for Minecraft's dedicated server: player list, ticks, save folder, scoreboard, commands.
// The stand-in host (standin.host.StandInHost) drives it; everything it shows goes to [output].
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_269;
import net.minecraft.class_2960;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5455;

public class MinecraftServer {
    private final Path worldDir;
    private final Consumer<String> output;
    private final class_3324 playerManager = new class_3324(this);
    private final class_3312 userCache = new class_3312();
    private final class_269 scoreboard = new class_269();
    private final class_2170 commandManager = new class_2170(this);
    private final Map<class_2960, class_1937> worlds = new HashMap<>();
    public final class_5455 registries = new class_5455();
    public int ticks;

    public MinecraftServer(Path worldDir, Consumer<String> output) {
        this.worldDir = worldDir;
        this.output = output;
    }

    public void print(String line) {
        output.accept(line);
    }

    /**
     * Any dimension id makes a new world on first use, unlike Minecraft, whose getWorld returns
     * null for a dimension it has not loaded.
     */
    public class_1937 world(class_2960 dimension) {
        return worlds.computeIfAbsent(dimension, id -> new class_1937(this, id));
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public int method_3780() {
        return ticks;
    }

    public Path method_27050(class_5218 savePath) {
        return worldDir.resolve(savePath.relativePath());
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public class_269 method_3845() {
        return scoreboard;
    }

    public class_2168 method_3739() {
        return new class_2168(this, null, 4, false);
    }

    public class_2170 method_3734() {
        return commandManager;
    }

    /** The stand-in runs everything on the one host thread, so tasks run at once. */
    public void execute(Runnable task) {
        task.run();
    }
}
