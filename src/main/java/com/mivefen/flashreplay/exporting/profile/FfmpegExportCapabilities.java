/*
 * Holds the result of ffmpeg capability discovery as one atomically replaced State. warmUp moves
 * NOT_STARTED or FAILED to LOADING and runs load on a virtual thread. load waits for the
 * provisioner, warms encoder availability, builds a snapshot, and sets READY or FAILED. Readers
 * poll currentState without locking.
 */
package com.mivefen.flashreplay.exporting.profile;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.Nullable;

/**
 * Finds out once, off the render thread, what the installed ffmpeg can export. The Start Export
 * window reads the state each frame and starts the warm-up when nothing has run yet; a failed
 * warm-up may be started again.
 */
public final class FfmpegExportCapabilities {
    /**
     * Upper bound on how long load waits for ffmpeg provisioning before reporting FAILED.
     */
    private static final Duration PROVISION_TIMEOUT = Duration.ofSeconds(30);

    public enum Status {
        NOT_STARTED,
        LOADING,
        READY,
        FAILED
    }

    public record State(Status status, @Nullable FfmpegExportCapabilitySnapshot snapshot, String message) {
    }

    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(Status.NOT_STARTED, null, ""));

    private FfmpegExportCapabilities() {
    }

    public static State currentState() {
        return STATE.get();
    }

    public static void warmUp() {
        State current = STATE.get();
        // Calls while LOADING or after READY do nothing; NOT_STARTED and FAILED both allow a
        // start.
        if (current.status() == Status.LOADING || current.status() == Status.READY) {
            return;
        }
        // compareAndSet against the exact State read above lets only one of two racing callers
        // start a thread; the other returns.
        if (!STATE.compareAndSet(current, new State(Status.LOADING, null, "Looking for FFmpeg encoders"))) {
            return;
        }
        FlashReplayThreads.startVirtual("flashreplay-export-capabilities", FfmpegExportCapabilities::load);
    }

    /** Runs the discovery on the calling thread. */
    static void load() {
        try {
            FfmpegCliProvisioner provisioner = FfmpegCliProvisioner.get();
            // A missing provisioner and a timed-out one both end in FAILED, with a message naming
            // the cause.
            if (provisioner == null || !provisioner.blockUntilReady(PROVISION_TIMEOUT)) {
                String detail = provisioner == null ? "FFmpeg lookup has not been set up" : provisioner.detail();
                STATE.set(new State(Status.FAILED, null, "FFmpeg was not found: " + detail));
                return;
            }
            // Runs before discover, which reads the encoder availability to filter each codec's
            // encoders.
            VideoCodec.warmEncoderAvailability();
            FfmpegExportCapabilitySnapshot snapshot = FfmpegExportCapabilitySnapshot.discover();
            STATE.set(new State(Status.READY, snapshot, ""));
        } catch (RuntimeException e) {
            FlashReplay.LOGGER.error("Unable to read FFmpeg export capabilities", e);
            // String.valueOf turns a null exception message into the text "null" rather than
            // throwing.
            STATE.set(new State(Status.FAILED, null, String.valueOf(e.getMessage())));
        }
    }
}
