/*
 * Static helpers whose three functional interfaces let callers pass in the light engine's task
 * queue, the update work and the failure logger, so the policy holds no state of its own.
 */
package com.mivefen.flashreplay.playback;

/** Submits replay light tasks and swallows light update failures while a replay is active. */
public final class ReplayLightUpdatePolicy {
    private static final String LIGHT_UPDATE_FAILURE_MESSAGE =
            "Replay light update failed during playback";

    private ReplayLightUpdatePolicy() {}

    /**
     * The coordinates and runnable are forwarded unchanged, always tagged as a post-update task.
     */
    public static void submitPostUpdate(int x, int z, Runnable runnable, LightTaskSink sink) {
        java.util.Objects.requireNonNull(runnable, "runnable");
        java.util.Objects.requireNonNull(sink, "sink");
        sink.submit(x, z, net.minecraft.server.level.ThreadedLevelLightEngine.TaskType.POST_UPDATE, runnable);
    }

    /**
     * Outside a replay, exceptions propagate as usual; during a replay, any Exception is logged
     * through the sink and 0 is returned as the result. Errors are not caught.
     */
    public static int runLightUpdates(boolean replayActive, LightUpdateOperation operation,
                                      LightUpdateFailureSink failureSink) throws Exception {
        java.util.Objects.requireNonNull(operation, "operation");
        java.util.Objects.requireNonNull(failureSink, "failureSink");
        if (!replayActive) return operation.run();
        try {
            return operation.run();
        } catch (Exception e) {
            failureSink.logFailure(LIGHT_UPDATE_FAILURE_MESSAGE, e);
            return 0;
        }
    }

    /**
     * Reads the global replay flag at call time, so one caller gets different failure handling
     * depending on whether a replay is running.
     */
    public static int runCurrentLightUpdates(LightUpdateOperation operation, LightUpdateFailureSink failureSink) throws Exception {
        return runLightUpdates(com.mivefen.flashreplay.FlashReplay.isInReplay(), operation, failureSink);
    }

    @FunctionalInterface
    public interface LightTaskSink {
        void submit(int x, int z, net.minecraft.server.level.ThreadedLevelLightEngine.TaskType taskType, Runnable runnable);
    }
    @FunctionalInterface
    public interface LightUpdateOperation {
        int run() throws Exception;
    }
    @FunctionalInterface public interface LightUpdateFailureSink { void logFailure(String message, Exception exception); }
}
