/*
 * Runs the finish supplier once under a lock and hands every later caller the cached folder; a
 * null result lets it run again.
 */
package com.mivefen.flashreplay.record;

import java.nio.file.Path;
import java.util.function.Supplier;

final class RecorderFinalizer {
    private final Supplier<Path> finish;
    private Path recordFolder;

    RecorderFinalizer(Supplier<Path> finish) {
        this.finish = finish;
    }

    synchronized Path finishOnce() {
        if (recordFolder == null) {
            recordFolder = finish.get();
        }
        return recordFolder;
    }
}
