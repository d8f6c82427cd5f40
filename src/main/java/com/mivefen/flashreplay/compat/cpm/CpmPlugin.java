package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.blob.BlobStore;

/**
 * CPM avatar-state recording plugin. Registers the {@code cpm:avatar-state}
 * blob handler on the shared {@link BlobStore} and forwards the tick and
 * snapshot-anchor calls to {@link CpmRecorder}.
 */
public final class CpmPlugin {

    /** The CPM mod id. */
    public static final String MOD_ID = "cpm";

    private static volatile boolean REGISTERED = false;

    private CpmPlugin() {}

    /**
     * Register the CPM {@code cpm:avatar-state} blob handler on the shared
     * {@link BlobStore}. Idempotent (re-entry is a no-op).
     */
    public static void register() {
        // The flag is set before the handler is registered, so a re-entrant call during
        // registration also returns early.
        if (REGISTERED) {
            return;
        }
        REGISTERED = true;
        // The handler is registered whether or not CPM is present; only the log line depends on
        // it.
        BlobStore.registerHandler(new CpmStateBlobHandler());
        if (CpmRuntimeAdapter.isModPresent()) {
            FlashReplay.LOGGER.info(
                    "[Flash Replay] CPM avatar replay fidelity enabled (blob {})",
                    "cpm:avatar-state");
        }
    }

    /**
     * Drive the periodic CPM record path via {@link CpmRecorder#tick()}. A no-op
     * until {@link #register()} has run.
     */
    public static void tick() {
        // Both entry points wait for register(), so nothing is recorded before the handler exists.
        if (!REGISTERED) {
            return;
        }
        CpmRecorder.tick();
    }

    /**
     * Emit forced snapshot anchors for every live CPM avatar, so dedupe never
     * drops them. A no-op until {@link #register()} has run.
     */
    public static void emitSnapshotAnchors() {
        if (!REGISTERED) {
            return;
        }
        CpmRecorder.snapshotAllLiveIntoSnapshot();
    }
}
