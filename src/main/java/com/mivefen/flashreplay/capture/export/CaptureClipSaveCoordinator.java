/*
 * Runs one capture clip save from a manual command or a trigger and reports progress in chat.
 * saveCaptureClip rejects the call when nothing is recording or the duration is not positive, and
 * throttles manual requests through the limiter. It then creates the replay folder, plans an
 * output file and starts the async save. When the save future ends, the limiter slot and trigger
 * are released first; a successful result is then written to the catalog, and the outcome is
 * posted to chat through the client executor. Every collaborator comes in through Environment.
 */
package com.mivefen.flashreplay.capture.export;

import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogWriter;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.trigger.TriggerAction;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FileUtil;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class CaptureClipSaveCoordinator {
    private CaptureClipSaveCoordinator() {
    }

    public static void saveCaptureClip(
            boolean hasActiveRecording,
            Request request,
            Environment environment
    ) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(environment, "environment");

        // Any clip type other than HIGHLIGHT is labelled "last".
        ClipDescriptor descriptor = ClipDescriptor.forType(request.clipType());
        if (!hasActiveRecording) {
            // Trigger actions are completed on every exit path, whether or not a save was started.
            completeTrigger(environment, request.triggerAction());
            environment.chatSink().addMessage(
                    Component.translatable("flashreplay.mark_command.not_recording")
                            .withStyle(ChatFormatting.RED)
            );
            return;
        }
        if (request.seconds() <= 0) {
            completeTrigger(environment, request.triggerAction());
            environment.chatSink().addMessage(
                    Component.literal(descriptor.title() + " duration must be positive")
                            .withStyle(ChatFormatting.RED)
            );
            return;
        }

        CaptureClipRequestLimiter.Request limiterRequest = null;
        // Only manual requests go through the limiter; trigger-driven saves bypass it and keep
        // limiterRequest null, which also makes releaseLimiter a no-op for them.
        if (request.triggerAction() == null) {
            limiterRequest = new CaptureClipRequestLimiter.Request(request.clipType(), request.seconds());
            CaptureClipRequestLimiter.Decision limiterDecision = environment.limiter().tryAcquire(
                    limiterRequest,
                    environment.currentTimeMillis().getAsLong()
            );
            // A refused request returns before any folder or file work and holds no slot, so there
            // is nothing to release.
            if (limiterDecision != CaptureClipRequestLimiter.Decision.ACCEPTED) {
                environment.chatSink().addMessage(
                        Component.literal(limitMessage(descriptor.title(), limiterDecision))
                                .withStyle(ChatFormatting.YELLOW)
                );
                return;
            }
        }

        try {
            Files.createDirectories(environment.replayDir());
        } catch (IOException e) {
            // The acquired slot is released here because the async cleanup below is never reached
            // on this path.
            releaseLimiter(environment, limiterRequest);
            completeTrigger(environment, request.triggerAction());
            environment.logger().error("Error while creating replay folder for {}", descriptor.label(), e);
            environment.chatSink().addMessage(
                    Component.literal(descriptor.title() + " failed: " + e.getMessage())
                            .withStyle(ChatFormatting.RED)
            );
            return;
        }

        String replayName = replayName(descriptor, request);
        Path plannedOutputFile;
        try {
            plannedOutputFile = environment.outputFilePlanner().outputFile(
                    environment.replayDir(),
                    descriptor.label(),
                    request.seconds()
            );
        } catch (IOException e) {
            environment.logger().error("Error while trying to determine {} filename", descriptor.label(), e);
            // If planning fails, the save continues under a random UUID name in the same folder
            // instead of being abandoned.
            plannedOutputFile = environment.replayDir().resolve(UUID.randomUUID() + ".zip");
        }

        final Path outputFile = plannedOutputFile;
        // This progress message is added on the calling thread, unlike the result messages, which
        // go through clientExecutor.
        environment.chatSink().addMessage(Component.literal("Saving " + descriptor.label() + " " + request.seconds() + "s..."));
        // An effectively final copy, needed for use inside the completion lambda.
        CaptureClipRequestLimiter.Request acquiredLimiterRequest = limiterRequest;
        // Seconds are converted at 20 ticks per second, so 30 s becomes 600 ticks. A synchronous
        // throw becomes a failed future, so the cleanup below still runs.
        CompletableFuture<SaveLastService.SaveLastResult> save;
        try {
            save = environment.saveOperation().save(outputFile, replayName, request.clipType(), request.seconds() * SaveLastService.TICKS_PER_SECOND, request.triggerAction());
        } catch (RuntimeException e) {
            save = CompletableFuture.failedFuture(e);
        }
        save
                .whenComplete((result, throwable) -> {
                    releaseLimiter(environment, acquiredLimiterRequest);
                    completeTrigger(environment, request.triggerAction());
                })
                .thenAccept(result -> handleResult(environment, descriptor, request, outputFile, replayName, result))
                .exceptionally(throwable -> {
                    environment.logger().error("Exception saving {} capture clip", descriptor.label(), throwable);
                    environment.clientExecutor().execute(() -> environment.chatSink().addMessage(
                            Component.literal(CaptureClipMessages.asyncFailureMessage(descriptor.title(), throwable))
                                    .withStyle(ChatFormatting.RED)
                    ));
                    return null;
                });
    }

    public static OutputFilePlanner defaultOutputFilePlanner(Supplier<LocalDateTime> clock) {
        Objects.requireNonNull(clock, "clock");
        return (replayDir, clipLabel, seconds) -> {
            // Nanoseconds are dropped so the timestamp is second-precise. The base name is
            // timestamp, label and seconds, as in "<timestamp>-highlight-30s", and
            // FileUtil.findAvailableName is asked for an available variant in replayDir.
            LocalDateTime dateTime = clock.get().withNano(0);
            String filename = FileUtil.findAvailableName(replayDir, dateTime + "-" + clipLabel + "-" + seconds + "s", ".zip");
            return replayDir.resolve(filename);
        };
    }

    public static CaptureClipCatalogWriter.CatalogWriteResult recordCaptureClip(
            Path catalogFile,
            Path dataRoot,
            SaveLastService.SaveLastResult result,
            String replayName,
            CaptureClipRecord.ClipType clipType
    ) {
        // HIGHLIGHT clips get a highlight catalog entry; every other type is recorded as
        // save-last.
        if (clipType == CaptureClipRecord.ClipType.HIGHLIGHT) {
            return CaptureClipCatalogWriter.recordHighlight(catalogFile, dataRoot, result, replayName);
        }
        return CaptureClipCatalogWriter.recordSaveLast(catalogFile, dataRoot, result, replayName);
    }

    /**
     * In this class it is called only for refused decisions; ACCEPTED maps to an empty string.
     */
    static String limitMessage(String clipTitle, CaptureClipRequestLimiter.Decision decision) {
        return switch (decision) {
            case DUPLICATE_PENDING -> clipTitle + " save is already pending";
            case TOO_MANY_PENDING -> "Too many capture saves are pending; wait for one to finish";
            case COOLDOWN -> clipTitle + " save was just requested; wait briefly";
            case ACCEPTED -> "";
        };
    }

    private static void handleResult(
            Environment environment,
            ClipDescriptor descriptor,
            Request request,
            Path outputFile,
            String replayName,
            SaveLastService.SaveLastResult result
    ) {
        // The catalog is written only for successful saves, on the thread that completed the save
        // and not on the client executor; failed saves get notRequested.
        CaptureClipCatalogWriter.CatalogWriteResult catalogResult = result.success()
                ? environment.catalogRecorder().record(environment.catalogFile(), environment.dataRoot(), result, replayName, request.clipType())
                : CaptureClipCatalogWriter.CatalogWriteResult.notRequested();
        // Chat updates are handed to the client executor because this code runs on whatever thread
        // finished the save.
        environment.clientExecutor().execute(() -> {
            if (result.success()) {
                environment.chatSink().addMessage(
                        Component.literal("Saved " + descriptor.label() + " " + request.seconds() + "s to " + result.outputFile().getFileName()
                                + " (actual ticks " + result.actualStartTick() + "-" + result.actualEndTick() + ")")
                );
                // A non-null catalog message is shown as a yellow warning after the success line.
                if (catalogResult.message() != null) {
                    environment.chatSink().addMessage(Component.literal(catalogResult.message()).withStyle(ChatFormatting.YELLOW));
                }
            } else {
                environment.chatSink().addMessage(
                        Component.literal(descriptor.title() + " failed: " + result.message()).withStyle(ChatFormatting.RED)
                );
            }
        });
    }

    /**
     * Example: a manual 30 s highlight is named "Highlight 30s", and a trigger-driven one gets the
     * trigger rule id as a prefix, "<ruleId> Highlight 30s".
     */
    private static String replayName(ClipDescriptor descriptor, Request request) {
        if (request.triggerAction() == null) {
            return descriptor.title() + " " + request.seconds() + "s";
        }
        return request.triggerAction().triggerRuleId() + " " + descriptor.title() + " " + request.seconds() + "s";
    }

    private static void releaseLimiter(Environment environment, @Nullable CaptureClipRequestLimiter.Request request) {
        if (request != null) {
            environment.limiter().release(request);
        }
    }

    private static void completeTrigger(Environment environment, @Nullable TriggerAction action) {
        if (action != null) {
            environment.triggerCompleter().complete(action);
        }
    }

    /**
     * seconds is not validated here; saveCaptureClip reports non-positive values in chat instead
     * of throwing.
     */
    public record Request(int seconds, CaptureClipRecord.ClipType clipType, @Nullable TriggerAction triggerAction) {
        public Request {
            Objects.requireNonNull(clipType, "clipType");
        }

        @Override
        @Nullable
        public TriggerAction triggerAction() {
            return triggerAction;
        }
    }

    /**
     * Bundles every collaborator saveCaptureClip uses; each component is required to be non-null,
     * so a missing one fails at construction rather than mid-save.
     */
    public record Environment(
            Path replayDir,
            Path catalogFile,
            Path dataRoot,
            CaptureClipRequestLimiter limiter,
            LongSupplier currentTimeMillis,
            OutputFilePlanner outputFilePlanner,
            ChatSink chatSink,
            ClientExecutor clientExecutor,
            Logger logger,
            SaveOperation saveOperation,
            TriggerCompleter triggerCompleter,
            CatalogRecorder catalogRecorder
    ) {
        public Environment {
            Objects.requireNonNull(replayDir, "replayDir");
            Objects.requireNonNull(catalogFile, "catalogFile");
            Objects.requireNonNull(dataRoot, "dataRoot");
            Objects.requireNonNull(limiter, "limiter");
            Objects.requireNonNull(currentTimeMillis, "currentTimeMillis");
            Objects.requireNonNull(outputFilePlanner, "outputFilePlanner");
            Objects.requireNonNull(chatSink, "chatSink");
            Objects.requireNonNull(clientExecutor, "clientExecutor");
            Objects.requireNonNull(logger, "logger");
            Objects.requireNonNull(saveOperation, "saveOperation");
            Objects.requireNonNull(triggerCompleter, "triggerCompleter");
            Objects.requireNonNull(catalogRecorder, "catalogRecorder");
        }
    }

    @FunctionalInterface
    public interface OutputFilePlanner {
        /**
         * May throw IOException, in which case saveCaptureClip falls back to a random UUID file
         * name.
         */
        Path outputFile(Path replayDir, String clipLabel, int seconds) throws IOException;
    }

    @FunctionalInterface
    public interface ChatSink {
        void addMessage(Component message);
    }

    @FunctionalInterface
    public interface ClientExecutor {
        void execute(Runnable task);
    }

    @FunctionalInterface
    public interface SaveOperation {
        /**
         * Receives the duration in ticks; a synchronous throw is turned into a failed future by
         * the caller.
         */
        CompletableFuture<SaveLastService.SaveLastResult> save(
                Path outputFile,
                String name,
                CaptureClipRecord.ClipType clipType,
                int durationTicks,
                @Nullable TriggerAction triggerAction
        );
    }

    @FunctionalInterface
    public interface TriggerCompleter {
        void complete(TriggerAction action);
    }

    @FunctionalInterface
    public interface CatalogRecorder {
        CaptureClipCatalogWriter.CatalogWriteResult record(
                Path catalogFile,
                Path dataRoot,
                SaveLastService.SaveLastResult result,
                String name,
                CaptureClipRecord.ClipType clipType
        );
    }

    /**
     * label is the lowercase word used in file names, logs and progress messages; title is the
     * capitalized form used in chat headings and replay names.
     */
    private record ClipDescriptor(String label, String title) {
        static ClipDescriptor forType(CaptureClipRecord.ClipType clipType) {
            if (clipType == CaptureClipRecord.ClipType.HIGHLIGHT) {
                return new ClipDescriptor("highlight", "Highlight");
            }
            return new ClipDescriptor("last", "Last");
        }
    }
}
