// Stand-in for Fabric Loader: the config folder and the set of loaded mod ids, both set by the host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Set;

public class FabricLoader {
    private static FabricLoader instance;

    private final Path configDir;
    private final Set<String> loadedMods;

    public FabricLoader(Path configDir, Set<String> loadedMods) {
        this.configDir = configDir;
        this.loadedMods = loadedMods;
        instance = this;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return configDir;
    }

    public boolean isModLoaded(String id) {
        return loadedMods.contains(id);
    }
}
