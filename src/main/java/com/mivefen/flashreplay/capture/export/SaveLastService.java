/*
 * Cuts a window of ticks out of a sealed replay folder into a new export file and tags the window
 * with markers. Every public entry point funnels into the private saveLast. It validates the
 * duration and end tick, checks the folder's health, and pads and clamps the window. It then plans
 * the range, builds a clip marker plus an optional trigger marker, and calls
 * ReplayExporter.exportRange. The active-recording variants pass ActiveSaveLastCoordinator the
 * recorder's chunk-boundary request, its saver-idle wait, a chunk-pinning step and a callback into
 * the sealed-folder path, all running on ACTIVE_SAVE_EXECUTOR.
 */
package com.mivefen.flashreplay.capture.export;

import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.trigger.TriggerAction;
import com.mivefen.flashreplay.record.RangeExportPlanner;
import com.mivefen.flashreplay.record.Recorder;
import com.mivefen.flashreplay.record.ReplayChunkMetadata;
import com.mivefen.flashreplay.record.ReplayExporter;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthReport;
import com.mivefen.flashreplay.record.ReplayMarker;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.jetbrains.annotations.Nullable;

public final class SaveLastService {
    /**
     * Each command given to this executor is handed straight to FlashReplayThreads.startVirtual
     * under a fixed thread name; the executor itself keeps no queue or pool.
     */
    private static final Executor ACTIVE_SAVE_EXECUTOR = command -> FlashReplayThreads.startVirtual("Flash Replay Save Last", command);
    /**
     * Conversion factor shared by rollSecondsToTicks and the trigger path, so 30 seconds becomes
     * 600 ticks.
     */
    public static final int TICKS_PER_SECOND = 20;

    private SaveLastService() {
    }

    /**
     * Zero or negative seconds give 0 rather than a negative tick count. multiplyExact throws
     * ArithmeticException instead of wrapping once secondsBack exceeds Integer.MAX_VALUE / 20
     * (107374182).
     */
    public static int rollSecondsToTicks(int secondsBack) {
        if (secondsBack <= 0) {
            return 0;
        }
        return Math.multiplyExact(secondsBack, TICKS_PER_SECOND);
    }

    /**
     * Saves the last durationTicks ending at the replay's own end, with no padding and no trigger.
     * Health is classified here only to learn that end tick. The private overload classifies the
     * folder again before exporting.
     */
    public static SaveLastResult saveLast(Path sealedReplayFolder, Path outputFile, @Nullable String exportName, int durationTicks) {
        if (durationTicks <= 0) {
            return SaveLastResult.failure("Save-last duration must be positive", outputFile);
        }

        ReplayHealthReport health = ReplayHealthClassifier.classify(sealedReplayFolder);
        if (health.metadata() == null || !health.state().canOpenWithoutRepair()) {
            return SaveLastResult.failure(
                    "Cannot save last from source replay: " + health.state() + " " + String.join("; ", health.problems()),
                    outputFile
            );
        }

        // Can be 0 when the metadata has neither a total nor any positive-duration chunk; the
        // private saveLast then fails with the empty-replay message.
        int replayEndTick = replayEndTick(health.metadata());
        return saveLast(
                sealedReplayFolder,
                outputFile,
                exportName,
                durationTicks,
                replayEndTick,
                ReplayMarker.MarkerType.SAVE_LAST,
                null,
                0,
                0
        );
    }

    /**
     * Same as the padded overload with zero pre- and post-event padding.
     */
    public static SaveLastResult saveLastEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick
    ) {
        return saveLastEndingAt(sealedReplayFolder, outputFile, exportName, durationTicks, eventEndTick, 0, 0);
    }

    /**
     * Ends the clip at a caller-chosen eventEndTick instead of the replay end, and tags it as
     * SAVE_LAST.
     */
    public static SaveLastResult saveLastEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        return saveLast(
                sealedReplayFolder,
                outputFile,
                exportName,
                durationTicks,
                eventEndTick,
                ReplayMarker.MarkerType.SAVE_LAST,
                null,
                preEventReplayTicks,
                postEventReplayTicks
        );
    }

    /**
     * Highlight form with zero padding.
     */
    public static SaveLastResult saveHighlightEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick
    ) {
        return saveHighlightEndingAt(sealedReplayFolder, outputFile, exportName, durationTicks, eventEndTick, 0, 0);
    }

    /**
     * Identical to saveLastEndingAt except the clip marker is HIGHLIGHT, which changes its default
     * title and tag set.
     */
    public static SaveLastResult saveHighlightEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        return saveLast(
                sealedReplayFolder,
                outputFile,
                exportName,
                durationTicks,
                eventEndTick,
                ReplayMarker.MarkerType.HIGHLIGHT,
                null,
                preEventReplayTicks,
                postEventReplayTicks
        );
    }

    /**
     * Trigger form with zero padding.
     */
    public static SaveLastResult saveTriggeredEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick,
            TriggerAction triggerAction
    ) {
        return saveTriggeredEndingAt(sealedReplayFolder, outputFile, exportName, durationTicks, eventEndTick, triggerAction, 0, 0);
    }

    /**
     * The marker type comes from the trigger's clip type, and the trigger also contributes a
     * second marker at its own event tick.
     */
    public static SaveLastResult saveTriggeredEndingAt(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int eventEndTick,
            TriggerAction triggerAction,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        // Checked up front because clipType() is dereferenced while building the arguments below.
        Objects.requireNonNull(triggerAction, "triggerAction");
        return saveLast(
                sealedReplayFolder,
                outputFile,
                exportName,
                durationTicks,
                eventEndTick,
                clipMarkerType(triggerAction.clipType()),
                triggerAction,
                preEventReplayTicks,
                postEventReplayTicks
        );
    }

    /**
     * Active-recording form with zero padding.
     */
    public static CompletableFuture<SaveLastResult> saveLastFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks
    ) {
        return saveLastFromActiveRecording(recorder, outputFile, exportName, durationTicks, 0, 0);
    }

    /**
     * The padding values are captured by the lambda; the coordinator supplies the sealed folder,
     * output, name, duration and event end tick when it invokes it. The result arrives through the
     * returned future.
     */
    public static CompletableFuture<SaveLastResult> saveLastFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        return ActiveSaveLastCoordinator.saveLast(
                recorder::requestChunkBoundary,
                recorder::awaitSaverIdle,
                (sealedReplayFolder, targetOutput, targetName, targetDurationTicks, eventEndTick) -> saveLastEndingAt(
                        sealedReplayFolder,
                        targetOutput,
                        targetName,
                        targetDurationTicks,
                        eventEndTick,
                        preEventReplayTicks,
                        postEventReplayTicks
                ),
                new ActiveSaveLastCoordinator.Request(outputFile, exportName, durationTicks),
                () -> recorder.pinCurrentChunksForRetention("save-last"),
                ACTIVE_SAVE_EXECUTOR
        );
    }

    /**
     * Active-recording highlight form with zero padding.
     */
    public static CompletableFuture<SaveLastResult> saveHighlightFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks
    ) {
        return saveHighlightFromActiveRecording(recorder, outputFile, exportName, durationTicks, 0, 0);
    }

    /**
     * Same flow as saveLastFromActiveRecording, but the callback goes to saveHighlightEndingAt and
     * chunks are pinned under the "highlight" label.
     */
    public static CompletableFuture<SaveLastResult> saveHighlightFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        return ActiveSaveLastCoordinator.saveLast(
                recorder::requestChunkBoundary,
                recorder::awaitSaverIdle,
                (sealedReplayFolder, targetOutput, targetName, targetDurationTicks, eventEndTick) -> saveHighlightEndingAt(
                        sealedReplayFolder,
                        targetOutput,
                        targetName,
                        targetDurationTicks,
                        eventEndTick,
                        preEventReplayTicks,
                        postEventReplayTicks
                ),
                new ActiveSaveLastCoordinator.Request(outputFile, exportName, durationTicks),
                () -> recorder.pinCurrentChunksForRetention("highlight"),
                ACTIVE_SAVE_EXECUTOR
        );
    }

    /**
     * Active-recording trigger form with zero padding.
     */
    public static CompletableFuture<SaveLastResult> saveTriggeredFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            TriggerAction triggerAction
    ) {
        return saveTriggeredFromActiveRecording(recorder, outputFile, exportName, triggerAction, 0, 0);
    }

    /**
     * The clip length comes from the trigger action rather than from a caller argument.
     */
    public static CompletableFuture<SaveLastResult> saveTriggeredFromActiveRecording(
            Recorder recorder,
            Path outputFile,
            @Nullable String exportName,
            TriggerAction triggerAction,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        Objects.requireNonNull(triggerAction, "triggerAction");
        // Unlike rollSecondsToTicks, this does not clamp non-positive seconds. Overflow throws
        // ArithmeticException on the caller's thread before the coordinator is reached.
        int durationTicks = Math.multiplyExact(triggerAction.durationSeconds(), TICKS_PER_SECOND);
        return ActiveSaveLastCoordinator.saveLast(
                recorder::requestChunkBoundary,
                recorder::awaitSaverIdle,
                (sealedReplayFolder, targetOutput, targetName, targetDurationTicks, eventEndTick) -> saveTriggeredEndingAt(
                        sealedReplayFolder,
                        targetOutput,
                        targetName,
                        targetDurationTicks,
                        eventEndTick,
                        triggerAction,
                        preEventReplayTicks,
                        postEventReplayTicks
                ),
                new ActiveSaveLastCoordinator.Request(outputFile, exportName, durationTicks),
                () -> recorder.pinCurrentChunksForRetention("trigger-" + triggerAction.triggerRuleId()),
                ACTIVE_SAVE_EXECUTOR
        );
    }

    /**
     * Core export. Every failure is returned as a SaveLastResult rather than thrown, except
     * ArithmeticException from the exact-math calls.
     */
    private static SaveLastResult saveLast(
            Path sealedReplayFolder,
            Path outputFile,
            @Nullable String exportName,
            int durationTicks,
            int requestedEndTick,
            ReplayMarker.MarkerType markerType,
            @Nullable TriggerAction triggerAction,
            int preEventReplayTicks,
            int postEventReplayTicks
    ) {
        if (durationTicks <= 0) {
            return SaveLastResult.failure("Save-last duration must be positive", outputFile);
        }
        // An end tick of 0 means there is nothing before it to save, including when replayEndTick
        // found no ticks.
        if (requestedEndTick <= 0) {
            return SaveLastResult.failure("Cannot save last from an empty replay", outputFile);
        }

        ReplayHealthReport health = ReplayHealthClassifier.classify(sealedReplayFolder);
        if (health.metadata() == null || !health.state().canOpenWithoutRepair()) {
            return SaveLastResult.failure(
                    "Cannot save last from source replay: " + health.state() + " " + String.join("; ", health.problems()),
                    outputFile
            );
        }

        int replayEndTick = replayEndTick(health.metadata());
        // The requested end must lie inside the sealed replay; padding alone may extend past it
        // only up to the clamp below.
        if (requestedEndTick > replayEndTick) {
            return SaveLastResult.failure("Save-last end tick exceeds sealed replay duration", outputFile);
        }

        // Negative padding is treated as none. Example: event end 1000, duration 600, pre 100,
        // post 200, replay end 1100 gives start max(0, 300) = 300 and padded end min(1100, 1200) =
        // 1100.
        int safePreEventReplayTicks = Math.max(0, preEventReplayTicks);
        int safePostEventReplayTicks = Math.max(0, postEventReplayTicks);
        // The start clamps to 0 when the duration plus pre-padding reaches back past the
        // beginning.
        int requestedStartTick = Math.max(0, requestedEndTick - durationTicks - safePreEventReplayTicks);
        int paddedEndTick = Math.min(replayEndTick, Math.addExact(requestedEndTick, safePostEventReplayTicks));
        final RangeExportPlanner.RangeExportPlan plan;
        try {
            // A planner rejection becomes a failure that reports the requested range, with -1 for
            // the actual ticks.
            plan = RangeExportPlanner.plan(health.metadata(), requestedStartTick, paddedEndTick);
        } catch (IllegalArgumentException exception) {
            return SaveLastResult.failure(
                    "Cannot plan save-last clip: " + exception.getMessage(),
                    requestedStartTick,
                    paddedEndTick,
                    -1,
                    -1,
                    outputFile
            );
        }

        // The clip marker always comes first; the trigger marker is added only on the trigger
        // path.
        List<ReplayExporter.RangeMarker> rangeMarkers = new ArrayList<>();
        rangeMarkers.add(clipMarker(
                exportName,
                durationTicks,
                requestedStartTick,
                paddedEndTick,
                requestedEndTick,
                markerType,
                safePreEventReplayTicks,
                safePostEventReplayTicks
        ));
        if (triggerAction != null) {
            // Positioned at the trigger's own event tick, with a marker built for the final clip
            // range.
            rangeMarkers.add(new ReplayExporter.RangeMarker(
                    triggerAction.eventTick(),
                    triggerAction.toMarker(requestedStartTick, paddedEndTick)
            ));
        }

        // The export is driven by the requested start and padded end; the plan's ticks are used
        // only in the returned result.
        ReplayExporter.ExportResult exportResult = ReplayExporter.exportRange(
                sealedReplayFolder,
                outputFile,
                exportName,
                requestedStartTick,
                paddedEndTick,
                rangeMarkers
        );
        // Even on failure the planned ticks are reported, so callers can see which range was
        // attempted.
        if (!exportResult.success()) {
            return SaveLastResult.failure(
                    exportResult.message(),
                    plan.requestedStartTick(),
                    plan.requestedEndTick(),
                    plan.actualStartTick(),
                    plan.actualEndTick(),
                    outputFile
            );
        }

        // Only a success carries the source replay's identifier.
        return SaveLastResult.success(
                exportResult.message(),
                plan.requestedStartTick(),
                plan.requestedEndTick(),
                plan.actualStartTick(),
                plan.actualEndTick(),
                outputFile,
                health.metadata().replayIdentifier
        );
    }

    /**
     * Builds the marker that spans the whole exported range [startTick, endTick].
     */
    private static ReplayExporter.RangeMarker clipMarker(
            @Nullable String exportName,
            int durationTicks,
            int startTick,
            int endTick,
            int eventEndTick,
            ReplayMarker.MarkerType markerType,
            int preRollPadTicks,
            int postRollPadTicks
    ) {
        // Sits one tick before the event end but never before the clip start. Example: start 300
        // and event end 1000 gives 999; start 0 and event end 1 gives 0.
        int markerTick = Math.max(startTick, eventEndTick - 1);
        String defaultTitle = markerType == ReplayMarker.MarkerType.HIGHLIGHT ? "Highlight" : "Save Last";
        // A null or blank export name falls back to the default title.
        String title = exportName == null || exportName.isBlank()
                ? defaultTitle
                : exportName;

        // Each call gets a fresh random UUID and the current wall-clock time. The next-to-last
        // argument, duration plus pre-padding, equals eventEndTick minus startTick unless the
        // start was clamped at 0.
        ReplayMarker marker = new ReplayMarker(
                65535,
                null,
                title,
                UUID.randomUUID(),
                markerType,
                ReplayMarker.MarkerSource.USER,
                null,
                markerType == ReplayMarker.MarkerType.HIGHLIGHT
                        ? Set.of("highlight", "save-last")
                        : Set.of("save-last"),
                2,
                1.0f,
                null,
                new ReplayMarker.MarkerRange(startTick, endTick),
                System.currentTimeMillis(),
                markerTick,
                null,
                Math.addExact(durationTicks, preRollPadTicks),
                postRollPadTicks
        );
        return new ReplayExporter.RangeMarker(markerTick, marker);
    }

    /**
     * The switch expression must cover every ClipType constant, so adding one fails compilation
     * until it is mapped. TAKE and CUSTOM both become CUSTOM.
     */
    private static ReplayMarker.MarkerType clipMarkerType(CaptureClipRecord.ClipType clipType) {
        return switch (clipType) {
            case HIGHLIGHT -> ReplayMarker.MarkerType.HIGHLIGHT;
            case SAVE_LAST -> ReplayMarker.MarkerType.SAVE_LAST;
            case TAKE, CUSTOM -> ReplayMarker.MarkerType.CUSTOM;
        };
    }

    /**
     * Prefers the recorded total and otherwise rebuilds the end from chunk metadata.
     */
    private static int replayEndTick(ReplayMetadata metadata) {
        if (metadata.totalTicks > 0) {
            return metadata.totalTicks;
        }

        // No recorded total: derive the end from the chunks, placing chunks without a start tick after the previous one.
        int cursor = 0;
        int end = 0;
        for (Map.Entry<String, ReplayChunkMetadata> entry : metadata.chunks.entrySet()) {
            ReplayChunkMetadata chunk = entry.getValue();
            // Chunks with no positive duration are skipped and do not advance the cursor.
            if (chunk.duration <= 0) {
                continue;
            }

            // The cursor follows the map's iteration order. Example: a chunk at 0 lasting 100,
            // then one with start -1 lasting 50, is placed at 100 and ends at 150.
            int startTick = chunk.startTick >= 0 ? chunk.startTick : cursor;
            // Taking the maximum keeps the furthest end even when a later entry has an explicit
            // start earlier than the one before it.
            end = Math.max(end, Math.addExact(startTick, chunk.duration));
            cursor = Math.addExact(startTick, chunk.duration);
        }
        return end;
    }

    /**
     * Outcome of one save. Ticks that were never computed are -1, and sourceReplayUuid is null on
     * every failure.
     */
    public record SaveLastResult(
            boolean success,
            String message,
            int requestedStartTick,
            int requestedEndTick,
            int actualStartTick,
            int actualEndTick,
            Path outputFile,
            @Nullable UUID sourceReplayUuid
    ) {
        /**
         * Success without a known source replay.
         */
        public static SaveLastResult success(
                String message,
                int requestedStartTick,
                int requestedEndTick,
                int actualStartTick,
                int actualEndTick,
                Path outputFile
        ) {
            return success(message, requestedStartTick, requestedEndTick, actualStartTick, actualEndTick, outputFile, null);
        }

        public static SaveLastResult success(
                String message,
                int requestedStartTick,
                int requestedEndTick,
                int actualStartTick,
                int actualEndTick,
                Path outputFile,
                @Nullable UUID sourceReplayUuid
        ) {
            return new SaveLastResult(true, message, requestedStartTick, requestedEndTick, actualStartTick, actualEndTick, outputFile, sourceReplayUuid);
        }

        /**
         * For failures found before any range was computed; all four ticks are -1.
         */
        public static SaveLastResult failure(String message, Path outputFile) {
            return failure(message, -1, -1, -1, -1, outputFile);
        }

        public static SaveLastResult failure(
                String message,
                int requestedStartTick,
                int requestedEndTick,
                int actualStartTick,
                int actualEndTick,
                Path outputFile
        ) {
            return new SaveLastResult(false, message, requestedStartTick, requestedEndTick, actualStartTick, actualEndTick, outputFile, null);
        }

        public @Nullable UUID sourceReplayUuid() {
            return sourceReplayUuid;
        }
    }
}
