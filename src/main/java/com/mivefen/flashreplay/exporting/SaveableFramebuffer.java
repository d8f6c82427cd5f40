/*
 * Copies an RGBA8 framebuffer colour texture into a NativeImage through a GPU readback buffer,
 * split into a start step and a finish step. startDownload checks the texture, reuses or
 * reallocates a map-readable buffer of width*height*4 bytes, and submits a texture-to-buffer copy
 * followed by a fence. finishDownload waits on the fence, lets pending render tasks run the copy's
 * completion callback, and returns the image that callback filled from the mapped buffer.
 * AsyncDownloadState allows one attempt in flight, tracked by generation, and sends draining,
 * discarding and buffer release through ModernResourceController on failure or close. Calls must
 * alternate start, finish, start, and so on.
 */
package com.mivefen.flashreplay.exporting;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuFence;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.TextureFormat;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class SaveableFramebuffer implements AutoCloseable {
    /**
     * The controller is an inner class, so cleanup of an attempt can also clear the cached
     * downloadBuffer below.
     */
    private final AsyncDownloadState<ModernReadback, NativeImage, GpuFence> downloadState =
        new AsyncDownloadState<>(new ModernResourceController());
    /**
     * Cached readback buffer, reused while its size stays the same; it is set to null whenever its
     * attempt releases it.
     */
    private @Nullable GpuBuffer downloadBuffer;
    /**
     * The only thing done with it here is clearing it to null in close().
     */
    public @Nullable FloatBuffer audioBuffer;

    public void startDownload(RenderTarget framebuffer, int width, int height) {
        if (this.downloadState.isDownloading()) {
            throw new IllegalStateException("Can't start downloading while already downloading");
        }
        this.startDownloadModern(framebuffer, width, height);
    }


    public NativeImage finishDownload(int width, int height) {
        if (!this.downloadState.isDownloading()) {
            throw new IllegalStateException("Can't finish downloading before download has started");
        }
        return this.finishDownloadModern(width, height);
    }

    @Override
    public void close() {
        this.closeModern();
    }

    private void startDownloadModern(RenderTarget framebuffer, int width, int height) {
        // Submission records a copy whose completion callback reaches AsyncDownloadState.complete,
        // then a fence on the same encoder that serves as the signal the drain step waits on.
        this.downloadState.start(
            () -> this.prepareDownloadModern(framebuffer, width, height),
            (readback, completionCallback) -> {
                readback.copyEncoder.copyTextureToBuffer(
                    readback.colorTexture,
                    readback.buffer,
                    0,
                    completionCallback,
                    0
                );
                return readback.copyEncoder.createFence();
            },
            this::completeDownloadModern
        );
    }

    private ModernReadback prepareDownloadModern(RenderTarget framebuffer, int width, int height) {
        GpuTexture colorTexture = framebuffer.getColorTexture();
        if (colorTexture == null) {
            throw new IllegalStateException("Framebuffer color texture is unavailable");
        }
        // All checks run before any buffer is touched, so a rejected texture leaves the cached
        // buffer unchanged.
        if (colorTexture.getWidth(0) != width || colorTexture.getHeight(0) != height) {
            throw new IllegalArgumentException("Framebuffer dimensions do not match the requested download size");
        }
        if (!isRgba8Texture(colorTexture)) {
            throw new IllegalArgumentException("Export readback requires an RGBA8 color texture");
        }
        if (colorTexture.isClosed()) {
            throw new IllegalStateException("Framebuffer color texture is closed");
        }
        if ((colorTexture.usage() & GpuTexture.USAGE_COPY_SRC) == 0) {
            throw new IllegalArgumentException("Framebuffer color texture does not support GPU copies");
        }
        if (colorTexture.getDepthOrLayers() != 1) {
            throw new IllegalArgumentException("Layered framebuffer textures cannot be exported");
        }

        // Byte size with overflow checks (ArithmeticException on overflow): 1920x1080 gives
        // 2,073,600 pixels times 4 components, so 8,294,400 bytes.
        long requiredSize = Math.multiplyExact(Math.multiplyExact((long) width, height), NativeImage.Format.RGBA.components());
        GpuBuffer reusableBuffer = this.downloadBuffer;
        // A buffer is reused only if it is still open and exactly the right size; otherwise the
        // old one is closed and a new one is created.
        if (reusableBuffer == null || reusableBuffer.isClosed() || reusableBuffer.size() != requiredSize) {
            if (reusableBuffer != null && !reusableBuffer.isClosed()) {
                reusableBuffer.close();
            }
            // Cleared before createBuffer so that if creation throws, the field does not still
            // point at the buffer that was just closed.
            this.downloadBuffer = null;
            reusableBuffer = RenderSystem.getDevice().createBuffer(
                () -> "Flash Replay export readback",
                GpuBuffer.USAGE_MAP_READ | GpuBuffer.USAGE_COPY_DST,
                requiredSize
            );
            this.downloadBuffer = reusableBuffer;
        }

        // Two encoders are used: the first carries the copy and fence, the second maps the buffer
        // when the copy completes.
        return new ModernReadback(
            colorTexture,
            reusableBuffer,
            RenderSystem.getDevice().createCommandEncoder(),
            RenderSystem.getDevice().createCommandEncoder(),
            width,
            height
        );
    }

    /**
     * Runs as the completion operation inside the copy callback. Anything it throws is caught by
     * complete and stored as the attempt's failure, which finish rethrows.
     */
    private NativeImage completeDownloadModern(ModernReadback readback) throws Throwable {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, readback.width, readback.height, false);
        // Maps for reading only; the mapped view is closed by try-with-resources on success and
        // failure alike.
        try (GpuBuffer.MappedView mappedView = readback.mapEncoder.mapBuffer(readback.buffer, true, false)) {
            ByteBuffer data = mappedView.data();
            if (data.remaining() < image.size) {
                throw new IllegalStateException("Mapped export buffer is smaller than the RGBA image");
            }
            // Copies image.size raw bytes from the mapped memory into the image's native pixel
            // memory, with no format conversion.
            MemoryUtil.memCopy(MemoryUtil.memAddress(data), image.pixels, image.size);
        } catch (Throwable throwable) {
            try {
                image.close();
            } catch (Throwable closeFailure) {
                throwable.addSuppressed(closeFailure);
            }
            throw throwable;
        }
        return image;
    }

    private NativeImage finishDownloadModern(int width, int height) {
        // Throws if the copy failed or never completed. Dimensions are checked again, and a
        // mismatching image is closed before throwing so it is not leaked.
        NativeImage image = this.downloadState.finish();
        if (image.getWidth() != width || image.getHeight() != height) {
            image.close();
            throw new IllegalStateException("Downloaded image dimensions changed before completion");
        }
        return image;
    }

    private static boolean isRgba8Texture(GpuTexture colorTexture) {
        return colorTexture.getFormat() == TextureFormat.RGBA8;
    }

    private void drainModernSubmission(AsyncDownloadState.Attempt<ModernReadback, NativeImage, GpuFence> attempt) {
        // The completion is null when submission threw before returning its fence; a new fence is
        // then made on the copy encoder so cleanup still has something to wait on.
        GpuFence completion = attempt.completion();
        if (completion == null) {
            completion = attempt.resource().copyEncoder.createFence();
            attempt.setCompletion(completion);
        }
        boolean completed = false;
        try {
            // Waits with the longest timeout and loops on every false return, so draining does not
            // return until the fence signals.
            while (!completion.awaitCompletion(Long.MAX_VALUE)) {
                Thread.onSpinWait();
            }
            completed = true;
            // Runs queued render-thread tasks after the fence, which is where the copy's
            // completion callback is expected to run; finish rejects the attempt if it did not.
            RenderSystem.executePendingTasks();
        } finally {
            // The fence is closed only after a successful wait. If the wait throws, the fence
            // stays open, drained stays false, and a later cleanup can wait on the same fence.
            if (completed) {
                completion.close();
            }
        }
    }

    private void releaseModernSubmission(AsyncDownloadState.Attempt<ModernReadback, NativeImage, GpuFence> attempt) {
        GpuBuffer buffer = attempt.resource().buffer;
        // The cache is cleared only if it still holds this attempt's buffer, so a newer cached
        // buffer is never dropped here.
        if (this.downloadBuffer == buffer) {
            this.downloadBuffer = null;
        }
        buffer.close();
    }

    private void closeModern() {
        // The download state is closed first; its failure is kept so the cached buffer is still
        // handled, and everything is rethrown together at the end.
        Throwable failure = null;
        this.audioBuffer = null;
        try {
            this.downloadState.close();
        } catch (RuntimeException | Error cleanupFailure) {
            failure = cleanupFailure;
        }
        // While an attempt is still pending cleanup, the cached buffer may be that attempt's
        // buffer, so it is left for that attempt's release to close.
        if (!this.downloadState.hasPendingCleanup() && this.downloadBuffer != null) {
            GpuBuffer buffer = this.downloadBuffer;
            this.downloadBuffer = null;
            try {
                buffer.close();
            } catch (RuntimeException | Error cleanupFailure) {
                failure = appendFailure(failure, cleanupFailure);
            }
        }
        if (failure != null) {
            throw uncheckedFailure(failure, "Failed to close GPU export readback resources");
        }
    }

    /**
     * Everything one attempt needs between submission and mapping, captured at preparation time.
     */
    private static final class ModernReadback {
        private final GpuTexture colorTexture;
        private final GpuBuffer buffer;
        private final CommandEncoder copyEncoder;
        private final CommandEncoder mapEncoder;
        private final int width;
        private final int height;

        private ModernReadback(
            GpuTexture colorTexture,
            GpuBuffer buffer,
            CommandEncoder copyEncoder,
            CommandEncoder mapEncoder,
            int width,
            int height
        ) {
            this.colorTexture = colorTexture;
            this.buffer = buffer;
            this.copyEncoder = copyEncoder;
            this.mapEncoder = mapEncoder;
            this.width = width;
            this.height = height;
        }
    }

    private final class ModernResourceController
        implements AsyncDownloadState.ResourceController<ModernReadback, NativeImage, GpuFence> {
        @Override
        public void drain(AsyncDownloadState.Attempt<ModernReadback, NativeImage, GpuFence> attempt) {
            drainModernSubmission(attempt);
        }

        @Override
        public void release(AsyncDownloadState.Attempt<ModernReadback, NativeImage, GpuFence> attempt) {
            releaseModernSubmission(attempt);
        }

        @Override
        public void discard(NativeImage result) {
            result.close();
        }
    }

    /**
     * Single-flight state for an asynchronous GPU readback.
     *
     * <p>An invalid attempt is retired by removing it from {@code active}. Any copy-completion callback captured for
     * that attempt is then ignored, because {@link #complete(Attempt, CompletionOperation)} rejects an attempt that is
     * no longer the active generation. Cleanup drains a retired attempt through the {@link ResourceController},
     * discards any unconsumed result, releases the resource captured by that attempt, and only then marks it
     * {@code RELEASED}. Retired attempts are cleaned up before a new download is prepared.
     */
    static final class AsyncDownloadState<B, R, S> implements AutoCloseable {
        private final ResourceController<B, R, S> resourceController;
        private final List<Attempt<B, R, S>> retired = new ArrayList<>();
        /**
         * Pre-incremented in start, so the first attempt gets generation 1.
         */
        private long nextGeneration;
        private @Nullable Attempt<B, R, S> active;

        AsyncDownloadState(ResourceController<B, R, S> resourceController) {
            this.resourceController = Objects.requireNonNull(resourceController, "resourceController");
        }

        boolean isDownloading() {
            return this.active != null;
        }

        Attempt<B, R, S> start(
            Preparation<B> preparation,
            SubmitOperation<B, S> submitOperation,
            CompletionOperation<B, R> completionOperation
        ) {
            if (this.active != null) {
                throw new IllegalStateException("Can't start downloading while already downloading");
            }
            // Cleanup runs before preparation; if it throws, no new attempt is created and active
            // stays null.
            this.cleanupRetired();

            // If preparation throws, active has not been set yet and no resource exists, so there
            // is nothing to clean up.
            B resource = preparation.prepare();
            Attempt<B, R, S> attempt = new Attempt<>(++this.nextGeneration, resource);
            this.active = attempt;
            Runnable callback = () -> this.complete(attempt, completionOperation);
            try {
                S completion = submitOperation.submit(resource, callback);
                if (completion == null) {
                    throw new NullPointerException("Submission completion signal");
                }
                attempt.setCompletion(completion);
                // The callback may already have run inside submit and set COMPLETED, so the stage
                // moves forward only from SUBMITTING.
                if (attempt.stage == Stage.SUBMITTING) {
                    attempt.stage = Stage.SUBMITTED;
                }
                return attempt;
            } catch (RuntimeException | Error failure) {
                this.retire(attempt);
                try {
                    this.cleanupAttempt(attempt);
                } catch (RuntimeException | Error cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }
        }

        R finish() {
            Attempt<B, R, S> attempt = this.active;
            if (attempt == null) {
                throw new IllegalStateException("Can't finish downloading before download has started");
            }
            try {
                this.resourceController.drain(attempt);
                // Marked drained only after drain succeeds, so a failed drain is repeated during
                // later cleanup.
                attempt.drained = true;
            } catch (RuntimeException | Error drainFailure) {
                // A drain failure only retires the attempt; its resources are released by the next
                // start or close.
                this.retire(attempt);
                throw drainFailure;
            }

            // Draining should have run the callback. If it did not, the attempt has no result and
            // its resource is released immediately.
            if (!attempt.callbackObserved || attempt.stage != Stage.COMPLETED) {
                IllegalStateException failure = new IllegalStateException(
                    "GPU texture download drained without running its completion callback"
                );
                this.retire(attempt);
                try {
                    this.cleanupAttempt(attempt);
                } catch (RuntimeException | Error cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                }
                throw failure;
            }

            // A consumed attempt leaves both active and retired, and its buffer is not released;
            // it stays cached for reuse by the next download.
            this.active = null;
            attempt.stage = Stage.CONSUMED;
            Throwable failure = attempt.failure;
            R result = attempt.result;
            attempt.failure = null;
            attempt.result = null;
            if (failure != null) {
                // A stored Error is rethrown as-is, a RuntimeException is returned as-is, and a
                // checked exception is wrapped with this message.
                throw uncheckedFailure(failure, "GPU texture download failed");
            }
            if (result == null) {
                throw new IllegalStateException("GPU texture download completed without a result");
            }
            return result;
        }

        @Override
        public void close() {
            Attempt<B, R, S> attempt = this.active;
            if (attempt != null) {
                this.retire(attempt);
            }
            this.cleanupRetired();
        }

        boolean hasPendingCleanup() {
            return this.active != null || !this.retired.isEmpty();
        }

        /**
         * Marks the callback as seen even when its result is ignored, so finish can tell a stale
         * callback from one that never ran.
         */
        private void complete(
            Attempt<B, R, S> attempt,
            CompletionOperation<B, R> completionOperation
        ) {
            attempt.callbackObserved = true;
            Attempt<B, R, S> current = this.active;
            // Stale generations and invalidated attempts are ignored, so a retired attempt never
            // produces a result after cleanup has begun.
            if (current == null
                || current.generation != attempt.generation
                || attempt.stage != Stage.SUBMITTING && attempt.stage != Stage.SUBMITTED) {
                return;
            }

            try {
                attempt.result = completionOperation.complete(attempt.resource);
            } catch (Throwable throwable) {
                attempt.failure = throwable;
            } finally {
                attempt.stage = Stage.COMPLETED;
            }
        }

        /**
         * Retiring twice is harmless: the stage is set again, and the list check prevents a
         * duplicate entry.
         */
        private void retire(Attempt<B, R, S> attempt) {
            Attempt<B, R, S> current = this.active;
            if (current != null && current.generation == attempt.generation) {
                this.active = null;
            }
            attempt.stage = Stage.INVALIDATED;
            if (!this.retired.contains(attempt)) {
                this.retired.add(attempt);
            }
        }

        private void cleanupRetired() {
            Throwable failure = null;
            // Loops over a copy because cleanupAttempt removes entries from the list; a failure
            // does not stop later attempts from being cleaned.
            for (Attempt<B, R, S> attempt : List.copyOf(this.retired)) {
                try {
                    this.cleanupAttempt(attempt);
                } catch (RuntimeException | Error cleanupFailure) {
                    failure = appendFailure(failure, cleanupFailure);
                }
            }
            if (failure != null) {
                throw uncheckedFailure(failure, "Failed to clean up an invalid GPU download submission");
            }
        }

        private void cleanupAttempt(Attempt<B, R, S> attempt) {
            // A drain failure propagates before discard or release, leaving the attempt retired
            // and untouched so it can be retried.
            if (!attempt.drained) {
                this.resourceController.drain(attempt);
                attempt.drained = true;
            }

            Throwable failure = null;
            // Discard and release are tried independently; if both fail, the release failure is
            // attached to the discard failure.
            if (attempt.result != null && !attempt.resultDiscarded) {
                try {
                    this.resourceController.discard(attempt.result);
                    attempt.result = null;
                    attempt.resultDiscarded = true;
                } catch (RuntimeException | Error discardFailure) {
                    failure = discardFailure;
                }
            }
            if (!attempt.resourceReleased) {
                try {
                    this.resourceController.release(attempt);
                    attempt.resourceReleased = true;
                } catch (RuntimeException | Error releaseFailure) {
                    failure = appendFailure(failure, releaseFailure);
                }
            }

            // The attempt becomes RELEASED and leaves the list only when both steps have
            // succeeded. The flags stop a retry from repeating a step that already succeeded.
            if ((attempt.result == null || attempt.resultDiscarded) && attempt.resourceReleased) {
                attempt.stage = Stage.RELEASED;
                this.retired.remove(attempt);
            }
            if (failure != null) {
                throw uncheckedFailure(failure, "Failed to release an invalid GPU download submission");
            }
        }
        /**
         * Per-attempt record; its flags allow cleanup to be repeated, and each step runs
         * successfully at most once.
         */
        static final class Attempt<B, R, S> {
            private final long generation;
            private final B resource;
            private @Nullable S completion;
            private @Nullable R result;
            private @Nullable Throwable failure;
            private Stage stage = Stage.SUBMITTING;
            private boolean callbackObserved;
            private boolean drained;
            private boolean resultDiscarded;
            private boolean resourceReleased;

            private Attempt(long generation, B resource) {
                this.generation = generation;
                this.resource = resource;
            }

            long generation() {
                return this.generation;
            }

            B resource() {
                return this.resource;
            }

            @Nullable S completion() {
                return this.completion;
            }

            /**
             * Setting the same signal twice is allowed, as when drain stores a fence it created
             * itself; setting a different one throws.
             */
            void setCompletion(S completion) {
                if (this.completion != null && this.completion != completion) {
                    throw new IllegalStateException("Submission completion signal is already set");
                }
                this.completion = completion;
            }
        }

        /**
         * Lifecycle: SUBMITTING, then SUBMITTED and COMPLETED, then CONSUMED on success, or
         * INVALIDATED and then RELEASED when retired.
         */
        private enum Stage {
            SUBMITTING,
            SUBMITTED,
            COMPLETED,
            INVALIDATED,
            CONSUMED,
            RELEASED
        }
        /**
         * drain must wait until the submission can no longer touch the resource; release frees the
         * resource; discard frees a result nobody consumed.
         */
        interface ResourceController<B, R, S> {
            void drain(Attempt<B, R, S> attempt);

            void release(Attempt<B, R, S> attempt);

            void discard(R result);
        }
        @FunctionalInterface
        interface Preparation<B> {
            B prepare();
        }
        @FunctionalInterface
        interface SubmitOperation<B, S> {
            S submit(B resource, Runnable completionCallback);
        }
        @FunctionalInterface
        interface CompletionOperation<B, R> {
            /**
             * May throw checked exceptions; complete stores them, and finish rethrows them
             * wrapped.
             */
            R complete(B resource) throws Throwable;
        }
    }
    /**
     * Keeps the first failure as the primary one and attaches later failures as suppressed.
     */
    private static Throwable appendFailure(@Nullable Throwable existing, Throwable failure) {
        if (existing == null) {
            return failure;
        }
        existing.addSuppressed(failure);
        return existing;
    }

    /**
     * Errors are thrown from inside this method rather than returned; callers still write throw so
     * the compiler sees the method end.
     */
    private static RuntimeException uncheckedFailure(Throwable failure, String message) {
        if (failure instanceof RuntimeException runtimeFailure) {
            return runtimeFailure;
        }
        if (failure instanceof Error error) {
            throw error;
        }

        return new RuntimeException(message, failure);
    }
}
