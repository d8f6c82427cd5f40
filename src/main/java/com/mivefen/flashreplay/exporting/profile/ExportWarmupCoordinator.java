package com.mivefen.flashreplay.exporting.profile;

/**
 * Export warm-up: reads the FFmpeg capabilities ahead of the first export while the preference
 * is on. Turning the preference on (through the extras config's warm-up listener) schedules it.
 */
public final class ExportWarmupCoordinator {
    public enum Status {
        DISABLED,
        SCHEDULED,
        RUNNING,
        DONE,
        FAILED
    }

    static {
        FlashReplayExtrasConfig.setWarmupConfigListener(ExportWarmupCoordinator::schedule);
    }

    private ExportWarmupCoordinator() {
    }

    /** Starts the warm-up when it is enabled and has not run. */
    public static void schedule() {
        if (FlashReplayExtrasConfig.isExportWarmupEnabled()) {
            FfmpegExportCapabilities.warmUp();
        }
    }

    public static Status getStatus() {
        return switch (FfmpegExportCapabilities.currentState().status()) {
            case NOT_STARTED -> FlashReplayExtrasConfig.isExportWarmupEnabled() ? Status.SCHEDULED : Status.DISABLED;
            case LOADING -> Status.RUNNING;
            case READY -> Status.DONE;
            case FAILED -> Status.FAILED;
        };
    }
}
