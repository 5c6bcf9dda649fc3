// Stand-in for Minecraft's PlayerManager: the online players and broadcasts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    public List<class_3222> method_14571() {
        return players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) return player;
        }
        return null;
    }

    public class_3222 byName(String name) {
        for (class_3222 player : players) {
            if (player.method_7334().getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    public void method_43514(class_2561 text, boolean overlay) {
        // Only printed, overlay ignored; Minecraft sends it to each player, to the action bar when
        // overlay is true.
        server.print("[broadcast] " + class_1937.render(text));
    }
}
