package com.mivefen.flashreplay.compat.emote;

import com.mivefen.flashreplay.action.ActionRegistry;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registration entry point for the optional Emotecraft emote integration.
 *
 * <p>Registers the {@link ActionEmotecraftEmote} action and forwards ticks and snapshot anchors to
 * {@link EmotecraftRecorder} once registered.</p>
 */
public final class EmotecraftPlugin {

    public static final String MOD_ID = "emotecraft";

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft");
    private static volatile boolean REGISTERED = false;

    private EmotecraftPlugin() {
    }

    /**
     * Register the emote-sync action. Idempotent — only the first call registers.
     */
    public static void register() {
        if (REGISTERED) {
            return;
        }
        // The flag is set before registering, so a re-entrant call returns early. The action is
        // registered even without Emotecraft, so its payloads are still read; EmotecraftApi then
        // does nothing.
        REGISTERED = true;
        ActionRegistry.register(ActionEmotecraftEmote.INSTANCE);
        LOG.info("[Flash Replay] Emotecraft emote replay sync registered (action {}, mod {})",
                ActionEmotecraftEmote.INSTANCE.name(), isEmotecraftLoaded() ? "present" : "absent");
    }

    private static boolean isEmotecraftLoaded() {
        try {
            // This is used only for the log line. Any error reads as "absent" instead of failing
            // registration.
            return ModList.get() != null && ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Per-tick recorder sweep. No-op when the plugin was not registered.
     */
    public static void tick() {
        // Recorder work is gated on registration, so nothing is captured before the action that
        // encodes it is registered.
        if (!REGISTERED) {
            return;
        }
        EmotecraftRecorder.tick();
    }

    /** Emit every live emote state for the current snapshot. No-op when not registered. */
    public static void emitSnapshotAnchors() {
        if (!REGISTERED) {
            return;
        }
        EmotecraftRecorder.snapshotAllLiveIntoSnapshot();
    }
}
