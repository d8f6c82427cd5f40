package com.mivefen.flashreplay.compat.plasmo_voice;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.ActionRegistry;

/**
 * Wiring of Plasmo Voice support into Flash Replay.
 */
public final class PlasmoVoicePlugin {
    private PlasmoVoicePlugin() {
    }

    /**
     * Registers the Plasmo Voice replay-dispatch action.
     */
    public static void register() {
        // This is the same instance the recorder submits with each captured frame.
        ActionRegistry.register(ActionPlasmoVoiceSound.INSTANCE);
        FlashReplay.LOGGER.info("Plasmo Voice detected. Enabling Flash Replay+Plasmo Voice capture/playback integration");
    }
}
