/*
 * Flattens a CinematicProject into a read-only board made of one row per scene and one row per
 * shot, for display. The four-resolver fromProject walks scenes and then their shots in list
 * order. For each shot it picks the active take and builds an ExportCinematicRef from it, which it
 * hands to the export and capture resolvers. It also looks up the shot's source replay by id and
 * hands that to the health resolver. Every shorter overload ends in that method, either with
 * resolvers that return nothing or with resolvers that wrap an export index and a capture catalog.
 */
package com.mivefen.flashreplay.cinematic.project;

import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogIndex;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.exporting.deliverable.ExportCinematicRef;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverable;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableIndex;
import com.mivefen.flashreplay.exporting.deliverable.ExportDeliverableStatus;
import com.mivefen.flashreplay.exporting.deliverable.ExportOutputAvailability;
import com.mivefen.flashreplay.exporting.deliverable.ExportReview;
import com.mivefen.flashreplay.exporting.deliverable.ExportReviewPortfolio;
import com.mivefen.flashreplay.exporting.deliverable.ExportValidationReport;
import com.mivefen.flashreplay.record.ReplayHealthState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public final class CinematicProjectBoardModel {
    private CinematicProjectBoardModel() {}

    /**
     * Supplies resolvers that always return the shared empty portfolio, no capture record and a
     * null health, so the board carries only the project's own structure.
     */
    public static Board fromProject(CinematicProject project) {
        return fromProject(
                project,
                ignored -> ExportSummary.EMPTY_PORTFOLIO,
                ignored -> Optional.empty(),
                ignored -> null
        );
    }

    /**
     * Wraps the two indexes as resolvers and reports a null source health for every shot.
     */
    public static Board fromProject(CinematicProject project, ExportDeliverableIndex exportIndex, CaptureClipCatalogIndex captureClipIndex) {
        return fromProject(project, exportIndex, captureClipIndex, ignored -> null);
    }

    public static Board fromProject(
            CinematicProject project,
            ExportDeliverableIndex exportIndex,
            CaptureClipCatalogIndex captureClipIndex,
            Function<SourceReplayRef, ReplayHealthState> healthResolver
    ) {
        // A null index falls back to the empty portfolio, so a caller may pass null for either
        // index.
        Function<ExportCinematicRef, ExportReviewPortfolio> exportResolver = exportIndex == null
                ? ignored -> ExportSummary.EMPTY_PORTFOLIO
                : ref -> ExportReviewPortfolio.fromIndex(exportIndex, ref);
        // Prefers the latest take clip for the ref. Only when that lookup is empty does it fall
        // back to the latest promoted clip.
        Function<ExportCinematicRef, Optional<CaptureClipRecord>> captureResolver = captureClipIndex == null
                ? ignored -> Optional.empty()
                : ref -> captureClipIndex.findLatestTakeByCinematicRef(ref)
                .or(() -> captureClipIndex.findLatestPromotedClipByCinematicRef(ref));
        return fromProject(project, exportResolver, captureResolver, healthResolver);
    }

    /**
     * Keeps the caller's own resolvers and reports a null source health for every shot.
     */
    public static Board fromProject(
            CinematicProject project,
            Function<ExportCinematicRef, ExportReviewPortfolio> exportResolver,
            Function<ExportCinematicRef, Optional<CaptureClipRecord>> captureResolver
    ) {
        return fromProject(project, exportResolver, captureResolver, ignored -> null);
    }

    public static Board fromProject(
            CinematicProject project,
            Function<ExportCinematicRef, ExportReviewPortfolio> exportResolver,
            Function<ExportCinematicRef, Optional<CaptureClipRecord>> captureResolver,
            Function<SourceReplayRef, ReplayHealthState> healthResolver
    ) {
        // Every resolver is applied once per shot, so null resolvers are rejected before any rows
        // are built rather than partway through the walk.
        if (project == null) {
            throw new IllegalArgumentException("Project is null");
        }
        if (exportResolver == null) {
            throw new IllegalArgumentException("Export resolver is null");
        }
        if (captureResolver == null) {
            throw new IllegalArgumentException("Capture resolver is null");
        }
        if (healthResolver == null) {
            throw new IllegalArgumentException("Health resolver is null");
        }
        // Sources are indexed once so that each shot needs only a map lookup. Sources with a null
        // id are left out, so a shot pointing at one gets no source.
        Map<UUID, SourceReplayRef> sources = sourcesById(project);
        List<SceneRow> scenes = new ArrayList<>();
        List<ShotRow> shots = new ArrayList<>();
        // Sums every take of every shot, not only active takes, so it can exceed shotCount.
        int takeCount = 0;

        for (CinematicScene scene : project.scenes) {
            // A null sceneId never counts as active, even when activeSceneId is also null.
            boolean activeScene = scene.sceneId != null && scene.sceneId.equals(project.activeSceneId);
            boolean sceneHasNotes = hasText(scene.notes);
            scenes.add(new SceneRow(
                    scene.sceneId,
                    displayName(scene.name, "Scene"),
                    scene.shots.size(),
                    activeScene,
                    sceneHasNotes
            ));

            for (CinematicShot shot : scene.shots) {
                // May return null only when the shot has no takes.
                CinematicTake activeTake = activeTake(shot);
                takeCount += shot.takes.size();
                boolean activeShot = shot.shotId != null && shot.shotId.equals(project.activeShotId);
                boolean activeTakeSelected = activeTake != null && activeTake.status == TakeStatus.SELECTED;
                int noteCount = noteCount(scene, shot, activeTake);
                // A shot without takes gets ExportCinematicRef.EMPTY, and that ref is still passed
                // to both resolvers.
                ExportCinematicRef cinematicRef = activeTake == null
                        ? ExportCinematicRef.EMPTY
                        : new ExportCinematicRef(project.projectId, scene.sceneId, shot.shotId, activeTake.takeId);
                Optional<CaptureClipRecord> captureRecord = captureResolver.apply(cinematicRef);
                // A shot whose sourceId matches no indexed source skips the health resolver and
                // gets a null sourceHealth.
                SourceReplayRef source = sources.get(shot.sourceId);
                ReplayHealthState sourceHealth = source == null ? null : healthResolver.apply(source);
                // sceneName repeats the parent scene's display name on every shot row.
                // durationTicks is clamped at zero, so start 200 and end 120 give 0 rather than
                // -80. A null shot status is shown as DRAFT. A missing take, or a take with a null
                // status, is shown as WORKING with an empty take name.
                shots.add(new ShotRow(
                        scene.sceneId,
                        shot.shotId,
                        shot.sourceId,
                        activeTake == null ? null : activeTake.takeId,
                        displayName(scene.name, "Scene"),
                        displayName(shot.name, "Shot"),
                        sourceName(sources.get(shot.sourceId), shot.sourceId),
                        shot.sourceStartTick,
                        shot.sourceEndTick,
                        Math.max(0, shot.sourceEndTick - shot.sourceStartTick),
                        shot.status == null ? ShotStatus.DRAFT : shot.status,
                        activeTake == null ? "" : displayName(activeTake.name, "Take"),
                        activeTake == null || activeTake.status == null ? TakeStatus.WORKING : activeTake.status,
                        shot.takes.size(),
                        activeShot,
                        activeTakeSelected,
                        sceneHasNotes,
                        hasText(shot.notes),
                        activeTake != null && hasText(activeTake.notes),
                        noteCount,
                        ExportSummary.fromPortfolio(exportResolver.apply(cinematicRef)),
                        CaptureSummary.fromRecord(captureRecord == null ? null : captureRecord.orElse(null)),
                        sourceHealth
                ));
            }
        }

        // The three counts equal the sizes of the scene list, the shot list and the summed takes.
        // The lists are unmodifiable copies.
        return new Board(
                project.projectId,
                displayName(project.name, "Untitled Project"),
                project.revision,
                List.copyOf(scenes),
                List.copyOf(shots),
                scenes.size(),
                shots.size(),
                takeCount
        );
    }

    /**
     * Keeps the project's source order. A later source with the same id replaces an earlier one.
     */
    private static Map<UUID, SourceReplayRef> sourcesById(CinematicProject project) {
        Map<UUID, SourceReplayRef> sources = new LinkedHashMap<>();
        for (SourceReplayRef source : project.sources) {
            if (source.sourceId != null) {
                sources.put(source.sourceId, source);
            }
        }
        return sources;
    }

    /**
     * Returns the take whose id equals activeTakeId. If activeTakeId is null, or names no take in
     * this shot, it falls back to the first take, so a stale id still shows a take.
     */
    @Nullable
    private static CinematicTake activeTake(CinematicShot shot) {
        if (shot.activeTakeId != null) {
            for (CinematicTake take : shot.takes) {
                if (shot.activeTakeId.equals(take.takeId)) {
                    return take;
                }
            }
        }
        return shot.takes.isEmpty() ? null : shot.takes.getFirst();
    }

    /**
     * Uses the first of these that is present: the source's displayName, its lastKnownPath, its
     * own id, and then the shot's sourceId. It returns an empty string when the source is null and
     * the shot's sourceId is null.
     */
    private static String sourceName(@Nullable SourceReplayRef source, @Nullable UUID sourceId) {
        if (source != null) {
            if (hasText(source.displayName)) {
                return source.displayName;
            }
            if (hasText(source.lastKnownPath)) {
                return source.lastKnownPath;
            }
            if (source.sourceId != null) {
                return source.sourceId.toString();
            }
        }
        return sourceId == null ? "" : sourceId.toString();
    }

    /**
     * Counts the non-blank notes at each level (scene, shot, active take), giving 0 to 3. For
     * example, scene notes alone give 1.
     */
    private static int noteCount(CinematicScene scene, CinematicShot shot, @Nullable CinematicTake take) {
        int count = 0;
        if (hasText(scene.notes)) {
            count++;
        }
        if (hasText(shot.notes)) {
            count++;
        }
        if (take != null && hasText(take.notes)) {
            count++;
        }
        return count;
    }

    private static String displayName(String value, String fallback) {
        return hasText(value) ? value : fallback;
    }

    /**
     * Treats whitespace-only strings like null, so a blank name falls back to its default label.
     */
    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }

    /**
     * Project-level view: display name, revision, row lists and their counts.
     */
    public record Board(
            UUID projectId,
            String projectName,
            long revision,
            List<SceneRow> scenes,
            List<ShotRow> shots,
            int sceneCount,
            int shotCount,
            int takeCount
    ) {
    }

    /**
     * One scene with its display name, the number of shots in it, and its active and notes flags.
     */
    public record SceneRow(
            @Nullable UUID sceneId,
            String sceneName,
            int shotCount,
            boolean activeScene,
            boolean hasNotes
    ) {
    }

    /**
     * One shot, joined with its active take, its source name and health, and its export and
     * capture summaries.
     */
    public record ShotRow(
            @Nullable UUID sceneId,
            @Nullable UUID shotId,
            @Nullable UUID sourceId,
            @Nullable UUID activeTakeId,
            String sceneName,
            String shotName,
            String sourceName,
            int sourceStartTick,
            int sourceEndTick,
            int durationTicks,
            ShotStatus shotStatus,
            String activeTakeName,
            TakeStatus activeTakeStatus,
            int takeCount,
            boolean activeShot,
            boolean activeTakeSelected,
            boolean hasSceneNotes,
            boolean hasShotNotes,
            boolean hasTakeNotes,
            int noteCount,
            ExportSummary exportSummary,
            CaptureSummary captureSummary,
            @Nullable ReplayHealthState sourceHealth
    ) {
        /**
         * Replaces null summaries with empty ones, so readers never need to null-check either
         * summary.
         */
        public ShotRow {
            exportSummary = exportSummary == null ? ExportSummary.empty() : exportSummary;
            captureSummary = captureSummary == null ? CaptureSummary.empty() : captureSummary;
        }
    }

    /**
     * Condensed view of an export portfolio: the latest deliverable's statuses and output, plus
     * whether selected and approved deliverables exist.
     */
    public record ExportSummary(
            boolean hasLatest,
            @Nullable ExportDeliverableStatus latestStatus,
            @Nullable ExportReview.Status latestReviewStatus,
            @Nullable ExportValidationReport.Status latestValidationStatus,
            boolean latestOutputAvailable,
            boolean hasSelected,
            boolean hasApproved,
            @Nullable String latestOutputPath
    ) {
        /**
         * A portfolio with all six components null, shared by resolvers that have no export index.
         */
        private static final ExportReviewPortfolio EMPTY_PORTFOLIO = new ExportReviewPortfolio(null, null, null, null, null, null);

        public static ExportSummary empty() {
            return new ExportSummary(false, null, null, null, false, false, false, null);
        }

        /**
         * Without a latest deliverable, the latest-related fields are false or null, but the
         * selected and approved flags are still copied from a non-null portfolio.
         */
        static ExportSummary fromPortfolio(@Nullable ExportReviewPortfolio portfolio) {
            if (portfolio == null || !portfolio.hasLatest()) {
                return new ExportSummary(
                        false,
                        null,
                        null,
                        null,
                        false,
                        portfolio != null && portfolio.hasSelected(),
                        portfolio != null && portfolio.hasApproved(),
                        null
                );
            }
            // Reached only after hasLatest returned true, so the require calls are expected to
            // find a value.
            ExportDeliverable latest = portfolio.requireLatest();
            ExportOutputAvailability availability = portfolio.requireLatestAvailability();
            return new ExportSummary(
                    true,
                    latest.status(),
                    latest.review().status(),
                    latest.validationReport().status(),
                    availability.available(),
                    portfolio.hasSelected(),
                    portfolio.hasApproved(),
                    latest.outputPath()
            );
        }
    }

    /**
     * Condensed view of the capture clip found for a shot's active take.
     */
    public record CaptureSummary(
            boolean hasTakeClip,
            @Nullable CaptureClipRecord.ClipType latestClipType,
            @Nullable String latestTakeClipOutputPath,
            int latestTakeClipStartTick,
            int latestTakeClipEndTick
    ) {
        /**
         * Derives the clip type: TAKE when hasTakeClip is true, otherwise null.
         */
        public CaptureSummary(boolean hasTakeClip, @Nullable String latestTakeClipOutputPath, int latestTakeClipStartTick, int latestTakeClipEndTick) {
            this(hasTakeClip, hasTakeClip ? CaptureClipRecord.ClipType.TAKE : null, latestTakeClipOutputPath, latestTakeClipStartTick, latestTakeClipEndTick);
        }

        public static CaptureSummary empty() {
            // Tick values of -1 mark the absence of any clip.
            return new CaptureSummary(false, null, null, -1, -1);
        }

        /**
         * hasTakeClip is true for any record, including a promoted clip found by the fallback
         * lookup. latestClipType carries the record's actual type.
         */
        static CaptureSummary fromRecord(@Nullable CaptureClipRecord record) {
            if (record == null) {
                return empty();
            }
            return new CaptureSummary(true, record.type(), record.outputPath(), record.actualStartTick(), record.actualEndTick());
        }
    }
}
