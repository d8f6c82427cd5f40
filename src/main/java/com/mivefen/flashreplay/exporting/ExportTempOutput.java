package com.mivefen.flashreplay.exporting;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * An export is written to a temporary sibling of its output and moved into place only when it
 * finished and was not cancelled, so a cancelled or failed export leaves nothing at the output.
 */
final class ExportTempOutput {
    private ExportTempOutput() {
    }

    /**
     * @param output the deliverable path (a file, or a folder for a PNG sequence)
     * @param temp   where the export writes until it is moved
     */
    record Plan(Path output, Path temp) {
        static Plan forOutput(Path output) {
            return new Plan(output, DurableFiles.partPath(output));
        }

        boolean shouldMoveToOutput(boolean cancelled) {
            return !cancelled && Files.exists(temp);
        }

        /** Moves the finished temp output over the deliverable path. */
        void moveToOutput() throws IOException {
            if (Files.isDirectory(temp)) {
                // The chosen folder may hold other files: only the frames are moved in.
                Files.createDirectories(output);
                try (Stream<Path> frames = Files.list(temp)) {
                    for (Path frame : frames.toList()) {
                        DurableFiles.moveReplacing(frame, output.resolve(frame.getFileName().toString()));
                    }
                }
                Files.delete(temp);
            } else {
                DurableFiles.moveReplacing(temp, output);
            }
        }

        void discard() {
            try {
                DurableFiles.deleteRecursively(temp);
            } catch (IOException e) {
                FlashReplay.LOGGER.warn("Unable to delete unfinished export {}", temp, e);
            }
        }
    }
}
