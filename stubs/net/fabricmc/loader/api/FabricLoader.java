// Stand-in for the Fabric loader, written for this project.
package net.fabricmc.loader.api;

import java.nio.file.Path;

/** Loader facts: the config folder (game dir + "config") and the -Dfabric.development switch. */
public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Set up by the host start. */
    public static void init(Path gameDir) {
        instance = new FabricLoader(gameDir);
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }
}
