package com.mivefen.flashreplay.compat.sable;

import com.mivefen.flashreplay.compat.blob.BlobStore;

public final class SablePlugin {
    /**
     * Volatile, so a registration made on one thread is seen by emitSnapshotAnchors on another.
     */
    private static volatile boolean registered;

    private SablePlugin() {}

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;

        BlobStore.registerHandler(new SableSubLevelBlobHandler());
    }

    /**
     * Emits the current Sable sub-level state into the timeline, once the
     * plugin has been registered.
     */
    public static void emitSnapshotAnchors() {
        // Does nothing until register() has run.
        if (!registered) {
            return;
        }

        SableSubLevelRecorder.snapshotAllLiveIntoSnapshot();
    }
}
