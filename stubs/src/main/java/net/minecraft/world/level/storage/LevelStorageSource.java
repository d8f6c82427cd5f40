// Stand-in for Minecraft's LevelStorageSource (host; not rebuilt): only the members FlashReplay calls.
package net.minecraft.world.level.storage;

import java.nio.file.Path;

/**
 * Opening an access here takes no session lock and close does nothing; Minecraft locks the level
 * folder while an access is open.
 */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    public LevelStorageAccess createAccess(String levelId) {
        return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        LevelStorageAccess(String levelId, Path levelDirectory) {
            this.levelId = levelId;
            this.levelDirectory = levelDirectory;
        }

        @Override
        public void close() {
        }
    }
}
