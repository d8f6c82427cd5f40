// Stand-in for FML's FMLPaths (host; not rebuilt): the game folder and the folders under it, as the launcher set them.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;
    private Path absolute;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Resolves every path under the game folder. */
    public static void loadAbsolutePaths(Path gameDir) {
        Path root = gameDir.toAbsolutePath().normalize();
        for (FMLPaths path : values()) {
            path.absolute = path.relative.isEmpty() ? root : root.resolve(path.relative);
        }
    }

    public Path get() {
        if (absolute == null) {
            loadAbsolutePaths(Path.of(System.getProperty("flashreplay.gameDir", "run")));
        }
        return absolute;
    }
}
