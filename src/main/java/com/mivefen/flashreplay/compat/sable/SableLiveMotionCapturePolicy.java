/*
 * Captures a payload only when the recorder is present, ready and unpaused and the payload id is
 * one of the two live-motion ids.
 */
package com.mivefen.flashreplay.compat.sable;

import net.minecraft.resources.Identifier;

final class SableLiveMotionCapturePolicy {
    private SableLiveMotionCapturePolicy() {
    }

    static boolean shouldCapture(boolean recorderPresent, boolean recorderReady,
                                 boolean recorderPaused, Identifier payloadId) {
        return recorderPresent
                && recorderReady
                && !recorderPaused
                && SableSubLevelPayloads.isLiveMotionPayload(payloadId);
    }
}
