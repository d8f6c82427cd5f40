/*
 * Turns a list of stage camera presets into single-frame PNG export jobs and into a review table
 * describing those jobs. Both previewCameraRows and compileCameraJobs skip null entries and number
 * the remaining cameras from 1, so each camera gets the same row number and output path in both
 * lists. reviewSummary then tallies the preview rows. A camera is blocked only when its name is
 * blank: it still takes a row number and a preview row but yields no job. Whether an output file
 * exists is checked on disk when the preview is built, not when jobs are compiled.
 */
package com.mivefen.flashreplay.editor.ui.actor;

import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.state.EditorState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class StageStillBatchPlanner {
    private StageStillBatchPlanner() {}

    public enum PreviewStatus { READY, BLOCKED }

    public enum OutputState { NEW_FILE, WILL_OVERWRITE }

    /**
     * One line of the review table. Row is 1-based and matches the number used in the job name and
     * output file.
     */
    public record PreviewRow(
            int row,
            String cameraId,
            String cameraName,
            Path output,
            int tick,
            int resolutionX,
            int resolutionY,
            String passMode,
            PreviewStatus status,
            OutputState outputState,
            String message
    ) {
        /**
         * Rejects a row of zero or below and any null field. The message may be empty but never
         * null.
         */
        public PreviewRow {
            if (row <= 0) throw new IllegalArgumentException("row must be positive");
            Objects.requireNonNull(cameraId, "cameraId");
            Objects.requireNonNull(cameraName, "cameraName");
            Objects.requireNonNull(output, "output");
            Objects.requireNonNull(passMode, "passMode");
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(outputState, "outputState");
            Objects.requireNonNull(message, "message");
        }
    }

    public record ReviewSummary(int totalRows, int readyRows, int blockedRows, int overwriteRows) {
        public ReviewSummary {
            if (totalRows < 0 || readyRows < 0 || blockedRows < 0 || overwriteRows < 0) {
                throw new IllegalArgumentException("row counts must be non-negative");
            }
            // The constructor allows ready plus blocked to fall short of the total. reviewSummary
            // only ever sees the two statuses, so the sum it produces equals the total.
            if (readyRows + blockedRows > totalRows) {
                throw new IllegalArgumentException("review counts exceed total rows");
            }
            // Overwrites are counted only among ready rows, because a blocked row is never
            // exported. reviewSummary counts them the same way, so it always satisfies this check.
            if (overwriteRows > readyRows) {
                throw new IllegalArgumentException("overwrite rows must be queueable rows");
            }
        }

        public boolean hasReadyRows() {
            return readyRows > 0;
        }

        public boolean allReady() {
            // An empty table is never all ready, since totalRows must be above zero.
            return totalRows > 0 && readyRows == totalRows && blockedRows == 0;
        }
    }

    /**
     * Each constant pairs the label shown in preview rows with the transparent and no-GUI export
     * flags.
     */
    public enum PassMode {
        BEAUTY("beauty", false, false),
        TRANSPARENT("transparent", true, false),
        NO_GUI("beauty/no-gui", false, true),
        TRANSPARENT_NO_GUI("transparent/no-gui", true, true);

        private final String label;
        private final boolean transparent;
        private final boolean noGui;

        PassMode(String label, boolean transparent, boolean noGui) {
            this.label = label;
            this.transparent = transparent;
            this.noGui = noGui;
        }

        public String label() {
            return label;
        }

        public boolean transparent() {
            return transparent;
        }

        public boolean noGui() {
            return noGui;
        }

        /**
         * Inverse of the two flag accessors, so each flag pair maps to exactly one constant. For
         * example, (true, false) gives TRANSPARENT.
         */
        public static PassMode fromExportFlags(boolean transparent, boolean noGui) {
            if (transparent && noGui) return TRANSPARENT_NO_GUI;
            if (transparent) return TRANSPARENT;
            return noGui ? NO_GUI : BEAUTY;
        }
    }

    /**
     * Settings shared by every camera in the batch. The cinematic IDs are optional and are passed
     * straight into each job.
     */
    public record Options(
            int resolutionX,
            int resolutionY,
            int tick,
            boolean ssaa,
            Path outputDirectory,
            @Nullable UUID cinematicProjectId,
            @Nullable UUID cinematicSceneId,
            @Nullable UUID cinematicShotId,
            @Nullable UUID cinematicTakeId,
            PassMode passMode
    ) {
        /**
         * Takes the two export flags separately and folds them into a PassMode.
         */
        public Options(
                int resolutionX,
                int resolutionY,
                int tick,
                boolean transparent,
                boolean ssaa,
                boolean noGui,
                Path outputDirectory,
                @Nullable UUID cinematicProjectId,
                @Nullable UUID cinematicSceneId,
                @Nullable UUID cinematicShotId,
                @Nullable UUID cinematicTakeId
        ) {
            this(resolutionX, resolutionY, tick, ssaa, outputDirectory, cinematicProjectId, cinematicSceneId, cinematicShotId, cinematicTakeId, PassMode.fromExportFlags(transparent, noGui));
        }

        public Options {
            if (resolutionX <= 0 || resolutionY <= 0) throw new IllegalArgumentException("resolution must be positive");
            // Tick zero is allowed, and it is used as both the start and the end of the one-frame
            // range.
            if (tick < 0) throw new IllegalArgumentException("tick must be non-negative");
            Objects.requireNonNull(outputDirectory, "outputDirectory");
            Objects.requireNonNull(passMode, "passMode");
        }

        /**
         * Both flags are derived from passMode rather than stored on their own, so they cannot
         * disagree with it.
         */
        public boolean transparent() {
            return passMode.transparent();
        }

        public boolean noGui() {
            return passMode.noGui();
        }
    }

    public static List<ExportSettings> compileCameraJobs(
            EditorState editorState,
            List<StageCameraPreset> cameras,
            Options options
    ) {
        Objects.requireNonNull(editorState, "editorState");
        Objects.requireNonNull(cameras, "cameras");
        Objects.requireNonNull(options, "options");

        List<ExportSettings> jobs = new ArrayList<>();
        int row = 0;
        for (StageCameraPreset camera : cameras) {
            if (camera == null) continue;
            // The counter advances before the status check so that blocked cameras still use up a
            // number. For example, with cameras [A, null, blank, B], A is row 1, the blank one is
            // row 2 with no job, and B is row 3 with output 03-….png, matching the preview.
            row++;
            if (status(camera) == PreviewStatus.READY) {
                jobs.add(createJob(editorState, camera, options, row));
            }
        }
        return jobs;
    }

    public static List<PreviewRow> previewCameraRows(List<StageCameraPreset> cameras, Options options) {
        Objects.requireNonNull(cameras, "cameras");
        Objects.requireNonNull(options, "options");

        List<PreviewRow> rows = new ArrayList<>();
        for (StageCameraPreset camera : cameras) {
            if (camera == null) continue;
            // Every non-null camera adds exactly one row, so this equals the counter in
            // compileCameraJobs.
            int row = rows.size() + 1;
            PreviewStatus status = status(camera);
            Path output = outputPath(camera, options, row);
            // Reflects the disk at the moment of this call.
            OutputState outputState = outputState(output);
            rows.add(new PreviewRow(
                    row,
                    camera.id(),
                    camera.name(),
                    output,
                    options.tick(),
                    options.resolutionX(),
                    options.resolutionY(),
                    options.passMode().label(),
                    status,
                    outputState,
                    message(status, outputState)
            ));
        }
        return rows;
    }

    public static ReviewSummary reviewSummary(List<PreviewRow> rows) {
        Objects.requireNonNull(rows, "rows");
        int readyRows = 0;
        int blockedRows = 0;
        int overwriteRows = 0;
        for (PreviewRow row : rows) {
            // Only a ready row can add to the overwrite count. This keeps the counts within
            // ReviewSummary's checks.
            if (row.status() == PreviewStatus.READY) {
                readyRows++;
                if (row.outputState() == OutputState.WILL_OVERWRITE) overwriteRows++;
            } else if (row.status() == PreviewStatus.BLOCKED) {
                blockedRows++;
            }
        }
        return new ReviewSummary(rows.size(), readyRows, blockedRows, overwriteRows);
    }

    private static ExportSettings createJob(
            EditorState editorState,
            StageCameraPreset camera,
            Options options,
            int row
    ) {
        // The FOV override is written to the state returned by copyWithoutKeyframes, not to
        // editorState itself.
        EditorState exportState = editorState.copyWithoutKeyframes();
        exportState.replayVisuals.overrideFov = true;
        exportState.replayVisuals.overrideFovAmount = camera.fov();

        // Row 3 with name "Wide" gives "Stage camera 03 - Wide". Rows of 100 or more print three
        // digits.
        String name = String.format(Locale.ROOT, "Stage camera %02d - %s", row, camera.name());
        Path output = outputPath(camera, options, row);

        // Single-frame export: start and end tick are the same.
        return new ExportSettings(
                name,
                exportState,
                new Vec3(camera.x(), camera.y(), camera.z()),
                camera.yaw(),
                camera.pitch(),
                options.resolutionX(),
                options.resolutionY(),
                options.tick(),
                options.tick(),
                1.0,
                false,
                VideoContainer.PNG_SEQUENCE,
                null,
                null,
                0,
                options.transparent(),
                options.ssaa(),
                options.noGui(),
                false,
                false,
                null,
                output,
                null,
                options.cinematicProjectId(),
                options.cinematicSceneId(),
                options.cinematicShotId(),
                options.cinematicTakeId()
        );
    }

    /**
     * The row prefix keeps file names distinct even when two camera IDs slug to the same text. For
     * example, row 3 with ID "Wide Left" gives 03-wide-left.png in the output directory.
     */
    private static Path outputPath(StageCameraPreset camera, Options options, int row) {
        return options.outputDirectory().resolve(
                String.format(Locale.ROOT, "%02d-%s.png", row, slug(camera.id()))
        );
    }

    private static PreviewStatus status(StageCameraPreset camera) {
        // isBlank also blocks names made only of whitespace.
        return camera.name().isBlank() ? PreviewStatus.BLOCKED : PreviewStatus.READY;
    }

    private static OutputState outputState(Path output) {
        // Only a regular file counts; a directory at this path still reports NEW_FILE.
        return Files.isRegularFile(output) ? OutputState.WILL_OVERWRITE : OutputState.NEW_FILE;
    }

    private static String message(PreviewStatus status, OutputState outputState) {
        if (status == PreviewStatus.BLOCKED) return "Camera name required";
        // A ready row writing a new file gets an empty message.
        return outputState == OutputState.WILL_OVERWRITE ? "Output will overwrite existing file" : "";
    }

    private static String slug(String id) {
        // Lowercases, turns each run of characters other than a–z and 0–9 into one hyphen, then
        // trims hyphens from both ends. For example, "Cam #1 (Top)" becomes "cam-1-top-" and then
        // "cam-1-top".
        String value = id == null ? "" : id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-+|-+$)", "");
        // A null ID, or one made only of symbols, falls back to "camera".
        return value.isBlank() ? "camera" : value;
    }
}
