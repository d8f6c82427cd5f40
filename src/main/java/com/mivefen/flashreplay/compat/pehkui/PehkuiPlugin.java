package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionRegistry;
import com.mivefen.flashreplay.compat.blob.BlobStore;

import net.neoforged.fml.ModList;

/**
 * Entry point for the Pehkui compatibility package.
 *
 * <p>Registers {@link PehkuiBlobHandler} and, when Pehkui is loaded, the
 * legacy {@link ActionPehkuiScale} action.
 */
public final class PehkuiPlugin {
    /** Pehkui's mod id. */
    public static final String MOD_ID = "pehkui";

    private static volatile boolean REGISTERED = false;

    private PehkuiPlugin() {}

    /** One-time global registration — safe to call multiple times. */
    public static void register() {
        // The flag is set before the mod check, so later calls return early even when Pehkui is
        // absent and only the blob handler was registered.
        if (REGISTERED) return;
        REGISTERED = true;
        // The blob handler is registered whether or not Pehkui is loaded.
        BlobStore.registerHandler(new PehkuiBlobHandler());
        // The legacy action needs Pehkui loaded. The blob handler above does not.
        if (!ModList.get().isLoaded(MOD_ID)) {
            return;
        }
        // Legacy per-message replay action.
        ActionRegistry.register(ActionPehkuiScale.INSTANCE);
        FlashReplay.LOGGER.info(
                "[Flash Replay] Pehkui entity-scale replay sync enabled "
                + "(blob {}, legacy action {})",
                PehkuiBlobHandler.STORE_KEY,
                ActionPehkuiScale.INSTANCE.name());
    }

    /**
     * Client-tick hook. Drives the periodic per-entity Pehkui sampling
     * loop in {@link PehkuiRecorder#tick()}.
     */
    public static void tick() {
        // REGISTERED is also true when Pehkui is not loaded, so the sweep runs in that case too.
        if (!REGISTERED) return;
        PehkuiRecorder.tick();
    }

    /**
     * Timeline-snapshot anchor for Pehkui scales. No-op unless
     * {@link #register()} has run.
     */
    public static void emitSnapshotAnchors() {
        if (!REGISTERED) return;
        PehkuiRecorder.snapshotAllLiveIntoSnapshot();
    }
}
