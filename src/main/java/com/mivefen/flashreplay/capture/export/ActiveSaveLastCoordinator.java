/*
 * Runs a save-last export from a recording still in progress. It asks the recorder for a sealed
 * chunk boundary and waits up to 30 seconds for it. It then pins chunks and, on the given
 * executor, waits for the idle barrier and exports up to the boundary's end tick, unpinning
 * afterwards. Each handled failure completes the returned future with a failure result naming the
 * step, rather than completing it exceptionally.
 */
package com.mivefen.flashreplay.capture.export;

import com.mivefen.flashreplay.record.Recorder;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.Nullable;

final class ActiveSaveLastCoordinator {
    private static final long BOUNDARY_TIMEOUT_SECONDS = 30L;
    /**
     * No-op closeable for callers with nothing to pin, so the export path can close its pin
     * unconditionally.
     */
    private static final AutoCloseable NO_PIN = () -> {
    };

    private ActiveSaveLastCoordinator() {
    }

    static CompletableFuture<SaveLastService.SaveLastResult> saveLast(
            BoundaryRequester boundaryRequester,
            IdleBarrier idleBarrier,
            StableSaveLast stableSaveLast,
            Request request,
            Executor executor
    ) {
        // Same flow as the overload below, without chunk pinning.
        return saveLast(boundaryRequester, idleBarrier, stableSaveLast, request, () -> NO_PIN, executor);
    }

    static CompletableFuture<SaveLastService.SaveLastResult> saveLast(
            BoundaryRequester boundaryRequester,
            IdleBarrier idleBarrier,
            StableSaveLast stableSaveLast,
            Request request,
            ChunkPinRequest pinRequest,
            Executor executor
    ) {
        CompletableFuture<SaveLastService.SaveLastResult> result = new CompletableFuture<>();
        final CompletableFuture<Recorder.SealedChunkBoundary> boundaryFuture;
        try {
            // A synchronous throw is reported as an already-completed failure result instead of
            // propagating to the caller.
            boundaryFuture = boundaryRequester.requestBoundary();
        } catch (RuntimeException e) {
            result.complete(SaveLastService.SaveLastResult.failure(
                    "Cannot request save-last boundary: " + CaptureClipMessages.throwableDetail(e),
                    request.outputFile()
            ));
            return result;
        }

        // orTimeout fails the boundary future with a TimeoutException after 30 seconds, which
        // lands in the throwable branch below.
        boundaryFuture
                .orTimeout(BOUNDARY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .whenComplete((boundary, throwable) -> {
                    if (throwable != null) {
                        result.complete(SaveLastService.SaveLastResult.failure(
                                "Cannot seal save-last boundary: " + CaptureClipMessages.throwableDetail(throwable),
                                request.outputFile()
                        ));
                        return;
                    }

                    final AutoCloseable chunkPin;
                    try {
                        // The pin is taken on the thread that completed the boundary, before the
                        // export is queued, so it is held while the task waits for the executor.
                        chunkPin = pinRequest.pin();
                    } catch (RuntimeException pinException) {
                        result.complete(SaveLastService.SaveLastResult.failure(
                                "Cannot pin save-last chunks: " + CaptureClipMessages.throwableDetail(pinException),
                                request.outputFile()
                        ));
                        return;
                    }

                    try {
                        executor.execute(() -> {
                            // try-with-resources releases the pin after the export finishes or
                            // throws. If closing throws after a successful save, complete() on the
                            // already-completed future is ignored and the success stands.
                            try (AutoCloseable ignoredPin = chunkPin) {
                                idleBarrier.awaitIdle();
                                // Passes the sealed boundary's end tick as the actual end tick
                                // alongside the requested duration, so the export is tied to the
                                // boundary and not to the moment the task runs.
                                result.complete(stableSaveLast.saveLast(
                                        boundary.recordFolder(),
                                        request.outputFile(),
                                        request.name(),
                                        request.durationTicks(),
                                        boundary.endTick()
                                ));
                            } catch (Exception exportException) {
                                result.complete(SaveLastService.SaveLastResult.failure(
                                        "Cannot save last from active recording: " + CaptureClipMessages.throwableDetail(exportException),
                                        request.outputFile()
                                ));
                            }
                        });
                    } catch (RuntimeException scheduleException) {
                        // A rejected task never runs its try-with-resources block, so the pin is
                        // released here; any close failure is attached as a suppressed exception.
                        try {
                            chunkPin.close();
                        } catch (Exception closeFailure) {
                            scheduleException.addSuppressed(closeFailure);
                        }
                        result.complete(SaveLastService.SaveLastResult.failure(
                                "Cannot schedule save-last export: " + CaptureClipMessages.throwableDetail(scheduleException),
                                request.outputFile()
                        ));
                    }
                });
        return result;
    }

    @FunctionalInterface
    interface BoundaryRequester {
        CompletableFuture<Recorder.SealedChunkBoundary> requestBoundary();
    }

    @FunctionalInterface
    interface IdleBarrier {
        void awaitIdle();
    }

    @FunctionalInterface
    interface ChunkPinRequest {
        AutoCloseable pin();
    }

    @FunctionalInterface
    interface StableSaveLast {
        SaveLastService.SaveLastResult saveLast(
                Path recordFolder,
                Path outputFile,
                @Nullable String name,
                int durationTicks,
                int actualEndTick
        );
    }

    /**
     * The override only carries the Nullable annotation onto the accessor, and name may be null.
     */
    record Request(Path outputFile, @Nullable String name, int durationTicks) {
        @Override
        @Nullable
        public String name() {
            return name;
        }
    }
}
