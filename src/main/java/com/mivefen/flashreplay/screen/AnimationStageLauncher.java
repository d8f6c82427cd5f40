/*
 * Copies the replay bundled in the mod's resources into a stage folder under the data directory,
 * then asks the client to open it as a replay world. launch runs the file work on a virtual thread
 * and keeps it off the client thread, then returns the path to the client thread through execute.
 * An IO failure is only logged, and no world is opened.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

/** Extracts and opens the bundled Animation Stage replay. */
public final class AnimationStageLauncher {
    private static final String RESOURCE = "/assets/flashreplay/stage/animation_stage.flashreplay";
    private static final String FILE_NAME = "animation_stage.flashreplay";

    private AnimationStageLauncher() {}

    public static void launch() {
        FlashReplayThreads.startVirtual("Flash Replay Animation Stage", () -> {
            try {
                Path stage = extractIfNeeded();
                Minecraft.getInstance().execute(() -> FlashReplay.openReplayWorld(stage));
            } catch (IOException e) {
                FlashReplay.LOGGER.error("[Flash Replay] Animation Stage extraction failed", e);
            }
        });
    }

    private static Path extractIfNeeded() throws IOException {
        Path dir = FlashReplay.getDataDirectory().resolve("stage");
        Files.createDirectories(dir);
        Path target = dir.resolve(FILE_NAME);
        try (InputStream bundled = AnimationStageLauncher.class.getResourceAsStream(RESOURCE)) {
            if (bundled == null) throw new IOException("bundled stage asset missing: " + RESOURCE);
            byte[] bytes = bundled.readAllBytes();
            // The copy is rewritten only when the file is missing or its size differs from the
            // bundled bytes, so a same-size file is kept as it is.
            if (!Files.exists(target) || Files.size(target) != bytes.length) {
                // Writing to a .part sibling and then moving it over the target means the target
                // is never left half written. If the file system cannot move atomically, the move
                // throws and launch logs the failure.
                Path tmp = target.resolveSibling(FILE_NAME + ".part");
                Files.write(tmp, bytes);
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        }
        return target;
    }
}
