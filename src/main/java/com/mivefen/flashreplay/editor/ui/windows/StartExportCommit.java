/*
 * Turns the editor's export configuration into ExportSettings jobs for three entry points: a
 * normal start-export, a single-frame PNG capture, and a batch of queue jobs built from export
 * profiles. Each entry point opens an asynchronous save-file or folder dialog. Its completion
 * callback then reads the saved editor state, the local player's camera pose, the replay's total
 * tick count and the cinematic context. Start-export and batch runs also pass a preflight check
 * twice: once before the dialog and once with the chosen output directory. The tick range comes
 * from resolveExportTicks, which the filename context also uses. When an export cannot start, the
 * futures complete with null or an empty list rather than failing. The picked location is written
 * back to config.internalExport.defaultExportPath, where later dialogs and default names start.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.exporting.AsyncFileDialogs;
import com.mivefen.flashreplay.exporting.BatchScreenshotPlan;
import com.mivefen.flashreplay.exporting.BitrateText;
import com.mivefen.flashreplay.exporting.ExportFilenameTemplateContext;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.H264ExportCompatibilityPlan;
import com.mivefen.flashreplay.exporting.profile.ExportProfileSnapshot;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilitySnapshot;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateBackend;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.type.ImString;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.FileUtil;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds {@link ExportSettings} for a start-export request: resolves the codec
 * plan, range, bitrate and filename, then opens a save/folder dialog.
 */
final class StartExportCommit {
    /**
     * Used for preflight-block and skipped-profile warnings; warnings raised inside the
     * start-export callback go through FlashReplay.LOGGER instead.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(StartExportCommit.class);

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private StartExportCommit() {
    }

    /**
     * Start and end replay ticks as produced by resolveExportTicks, after clamping to the replay
     * length when that length is known.
     */
    record ExportTickRange(int start, int end) {
    }

    /**
     * A PNG sequence is represented by all-null codecs with recordAudio false; resolveCodecPlan
     * sets audioCodec only when recordAudio is true.
     */
    record CodecPlan(
            @Nullable VideoCodec videoCodec,
            @Nullable String encoder,
            @Nullable AudioCodec audioCodec,
            boolean recordAudio
    ) {
    }

    /**
     * Resolves the video codec, encoder and audio codec for an export. Returns
     * {@code null} when the selected codec has no usable encoder in the
     * capability snapshot.
     */
    @Nullable
    static CodecPlan resolveCodecPlan(
            FlashReplayConfigV1.SubcategoryInternalExport export,
            FfmpegExportCapabilitySnapshot capabilities) {
        // Returns before the capability lookup, so a PNG sequence never gets the null result, even
        // when no video encoder exists for the configured codec.
        if (export.container == VideoContainer.PNG_SEQUENCE) {
            return new CodecPlan(null, null, null, false);
        }

        // An empty encoder list for the configured codec is reported as null, which
        // createExportSettings logs before abandoning the export.
        String[] encoders = capabilities.encoders(export.videoCodec);
        if (encoders.length == 0) {
            return null;
        }

        // Runs before selectedVideoEncoder[0] is used as an index into encoders, with the array
        // length as the bound.
        export.clampSelectedEncoder(encoders.length);
        String encoder = encoders[export.selectedVideoEncoder[0]];
        // For H264 with at least a width and height, H264ExportCompatibilityPlan may replace the
        // selected encoder and is given the whole encoder list to choose from; other codecs, or a
        // missing or short resolution, keep the selection.
        if (export.videoCodec == VideoCodec.H264 && export.resolution != null && export.resolution.length >= 2) {
            encoder = H264ExportCompatibilityPlan.encoderForDelivery(
                    encoder,
                    export.resolution[0],
                    export.resolution[1],
                    encoders
            );
        }

        // Audio needs all three conditions; for example, recordAudio true with a codec the
        // container does not list yields recordAudio false and a null audio codec, so the video
        // still exports, silently.
        boolean recordAudio = export.recordAudio
                && export.audioCodec != null
                && Arrays.asList(capabilities.audioCodecs(export.container)).contains(export.audioCodec);
        AudioCodec audioCodec = recordAudio ? export.audioCodec : null;
        return new CodecPlan(export.videoCodec, encoder, audioCodec, recordAudio);
    }

    /**
     * Builds the {@link ExportSettings} for a start-export request by resolving
     * the codec plan, range, bitrate, and filename and then opening a save/folder
     * dialog. The future completes with {@code null} when the export is blocked,
     * cancelled, or no usable encoder is available.
     */
    static CompletableFuture<ExportSettings> createExportSettings(@Nullable String name, FlashReplayConfigV1 config, int[] startEndTick, ImString bitrate, ImString pngSequenceFormat, FfmpegExportCapabilitySnapshot capabilities, @Nullable ExportProfileSnapshot profileSnapshot, boolean batchStills) {
        // For batch stills, the preflight sees a PNG-sequence view of the config, so video and
        // audio codec gaps cannot block it.
        FlashReplayConfigV1.SubcategoryInternalExport preflightExport = preflightExportView(config.internalExport, batchStills);
        // This first preflight has no output directory yet; running it before the dialog means a
        // blocked export never opens a picker.
        StartExportPreflight.Context preflightContext = StartExportPreflight.withActiveReplayChunkResidency(StartExportPreflight.Context.ready(capabilities).withRange(startEndTick));
        StartExportPreflight preflight = StartExportPreflight.forInternalExport(preflightExport, preflightContext);
        // A blocked export completes at once with null, the same result a cancelled dialog gives.
        if (preflight.status() == StartExportPreflight.Status.BLOCKED) {
            return blockedExportSettingsFuture(preflight);
        }

        // The bitrate is computed before the dialog opens and captured by the callback, so it
        // reflects the settings at the moment of the request.
        int numBitrate;
        // CRF mode stores an estimated bitrate derived from the CRF value, resolution and frame
        // rate (floored at 1 fps) instead of the text field.
        if (config.internalExport.qualityMode == FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.CRF) {
            numBitrate = crfTargetBitrate(
                    config.internalExport.effectiveCrf(),
                    config.internalExport.videoCodec,
                    config.internalExport.resolution[0],
                    config.internalExport.resolution[1],
                    Math.max(1.0F, config.internalExport.framerate[0])
            );
        } else {
            // With useMaximumBitrate the value is 0; otherwise the bitrate text is parsed by
            // BitrateText.
            numBitrate = config.internalExport.useMaximumBitrate ? 0
                         : BitrateText.parse(ImGuiHelper.getString(bitrate));
        }
        // The filename context uses the same tick range logic as the job, so a template that
        // includes the range names the file after the ticks that will be exported.
        ExportFilenameTemplateContext filenameContext = filenameContext(config, startEndTick, profileSnapshot);
        String defaultName = getDefaultFilename(name, config.internalExport.container.extension(), config, filenameContext);

        // Runs when the dialog future completes; a null path means the user cancelled, and every
        // early return of null leaves the export unstarted.
        Function<String, ExportSettings> callback = p -> {
            if (p != null) {
                // Fetched after the dialog closes, so edits made while the picker was open are
                // included.
                EditorState editorState = currentSavedEditorStateForExport();
                if (editorState == null) {
                    FlashReplay.LOGGER.warn("Export not started: editor state is unavailable");
                    return null;
                }

                ReplayServer replayServer = FlashReplay.getReplayServer();
                // -1 stands for "no replay loaded"; resolveExportTicks then skips clamping to the
                // replay length.
                int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
                CinematicExportContext cinematicContext = CinematicExportContexts.current();
                // The active shot's source window is used only when startEndTick holds no explicit
                // range.
                ExportTickRange tickRange = resolveExportTicks(editorState, startEndTick, totalTicks, cinematicContext.activeShot());
                int start = tickRange.start();
                int end = tickRange.end();
                // The job's camera position, yaw and pitch come from the local player at the
                // moment the dialog closes.
                LocalPlayer player = Minecraft.getInstance().player;
                if (player == null) {
                    FlashReplay.LOGGER.warn("Export not started: local player is unavailable");
                    return null;
                }

                // Transparency is honoured only when sky rendering is off; with the sky on, frames
                // stay opaque whatever the setting.
                boolean transparent = config.internalExport.transparentBackground && !editorState.replayVisuals.renderSky;
                java.util.List<Integer> stillTicks = null;
                VideoContainer container = config.internalExport.container;
                double framerate = Math.max(1.0F, config.internalExport.framerate[0]);
                CodecPlan codecPlan;
                // Stills are taken at camera keyframe ticks inside the resolved range; for
                // example, a range of 0 to 400 whose capture ticks come out as 50, 120 and 300
                // gives a job from 50 to 300 at 1 fps as a PNG sequence.
                if (batchStills) {
                    stillTicks = BatchScreenshotPlan.captureTicks(
                            BatchScreenshotPlan.cameraKeyframeTicks(editorState), java.util.List.of(), start, end);
                    // With no capture ticks in range there is nothing to write, so the export is
                    // abandoned.
                    if (stillTicks.isEmpty()) {
                        FlashReplay.LOGGER.warn("Batch screenshot export skipped: no camera keyframes within ticks {}-{}",
                                start, end);
                        return null;
                    }
                    start = stillTicks.getFirst();
                    end = stillTicks.getLast();
                    container = VideoContainer.PNG_SEQUENCE;
                    framerate = 1.0;
                    // Stills are written as a PNG sequence, so they need no video
                    // encoder or audio codec.
                    codecPlan = new CodecPlan(null, null, null, false);
                } else {
                    // Video exports fail here when the snapshot has no encoder for the configured
                    // codec.
                    codecPlan = resolveCodecPlan(config.internalExport, capabilities);
                    if (codecPlan == null) {
                        FlashReplay.LOGGER.warn("Export not started: no usable encoder for videoCodec={} container={} (FFmpeg capability snapshot resolved no encoders)", config.internalExport.videoCodec, config.internalExport.container);
                        return null;
                    }
                }

                Path path = Path.of(p);
                // Stills/PNG-sequence hand the picked *folder* to the pipeline; video
                // containers hand the result *file*, whose folder the preflight checks.
                Path outputDirectory = (batchStills || config.internalExport.container == VideoContainer.PNG_SEQUENCE)
                        ? path : path.getParent();
                // The preflight is repeated with the output directory now known, reusing the
                // pre-dialog view, so directory checks can block the export after the pick.
                StartExportPreflight.Context resolvedPathContext = StartExportPreflight
                        .withActiveReplayChunkResidency(StartExportPreflight.Context.ready(capabilities)
                                .withRange(startEndTick)
                                .withOutputDirectory(outputDirectory));
                StartExportPreflight resolvedPathPreflight = StartExportPreflight.forInternalExport(preflightExport, resolvedPathContext);
                if (resolvedPathPreflight.status() == StartExportPreflight.Status.BLOCKED) {
                    FlashReplay.LOGGER.warn("Export not started: {}", resolvedPathPreflight.blockers().isEmpty()
                                                                      ? "blocked by export preflight"
                                                                      : resolvedPathPreflight.blockers().getFirst());
                    return null;
                }
                // For a picked folder, this stores the folder's parent, or the folder itself when it has none.
                config.internalExport.defaultExportPath = (path.getParent() != null ? path.getParent() : path).toString();

                // The job takes a copy of the editor state, a fresh random UUID as its identity,
                // and stillTicks, which is null for video exports.
                return new ExportSettings(
                        name,
                        editorState.copy(),
                        player.position(),
                        player.getYRot(),
                        player.getXRot(),
                        config.internalExport.resolution[0],
                        config.internalExport.resolution[1],
                        start,
                        end,
                        framerate,
                        config.internalExport.resetRng,
                        container,
                        codecPlan.videoCodec(),
                        codecPlan.encoder(),
                        numBitrate,
                        transparent,
                        config.internalExport.ssaa,
                        config.internalExport.noGui,
                        codecPlan.recordAudio(),
                        config.internalExport.stereoAudio,
                        codecPlan.audioCodec(),
                        path,
                        ImGuiHelper.getString(pngSequenceFormat),
                        cinematicContext.projectId(),
                        cinematicContext.sceneId(),
                        cinematicContext.shotId(),
                        cinematicContext.takeId(),
                        profileSnapshot,
                        UUID.randomUUID(),
                        stillTicks
                );
            } else {
                return null;
            }
        };

        // Read before the dialog opens, so the picker starts at the last folder used.
        String defaultExportPathString = config.internalExport.defaultExportPath;
        // Video containers use a save-file dialog filtered to the container's extension; stills
        // and PNG sequences pick a folder. Because thenApply is used, the callback runs on
        // whichever thread completes the dialog future.
        if (!batchStills && config.internalExport.container != VideoContainer.PNG_SEQUENCE) {
            return AsyncFileDialogs.saveFileDialog(
                    defaultExportPathString,
                    defaultName,
                    config.internalExport.container.extension(),
                    config.internalExport.container.extension()
            ).thenApply(callback);
        } else {
            return AsyncFileDialogs.openFolderDialog(defaultExportPathString).thenApply(callback);
        }
    }

    /**
     * Logs the first blocker, or a generic message when the preflight gives none, then returns an
     * already-completed null future.
     */
    private static CompletableFuture<ExportSettings> blockedExportSettingsFuture(StartExportPreflight preflight) {
        LOGGER.warn("Export not started: {}",
                preflight.blockers().isEmpty() ? "blocked by export preflight" : preflight.blockers().getFirst());
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Non-still exports get the live config object itself; only stills get a separate view.
     */
    private static FlashReplayConfigV1.SubcategoryInternalExport preflightExportView(
            FlashReplayConfigV1.SubcategoryInternalExport export, boolean batchStills) {
        if (!batchStills) {
            return export;
        }
        // Stills are exported as a PNG sequence, so preflight runs against a copy
        // with the video codec and audio settings cleared; missing encoders or
        // audio codecs then cannot block a still export.
        FlashReplayConfigV1.SubcategoryInternalExport view = new FlashReplayConfigV1.SubcategoryInternalExport();
        view.container = VideoContainer.PNG_SEQUENCE;
        view.videoCodec = null;
        // Resolution and frame rate arrays are cloned, so nothing done to the view reaches the
        // config's arrays. Fields not set here keep the values a fresh SubcategoryInternalExport
        // starts with.
        view.resolution = export.resolution == null ? null : export.resolution.clone();
        view.framerate = export.framerate == null ? null : export.framerate.clone();
        view.recordAudio = false;
        view.audioCodec = null;
        return view;
    }

    @Nullable
    static EditorState currentSavedEditorStateForExport() {
        // A save step runs first; the state is then read only if the current backend is an
        // EditorStateBackend, and every caller treats the resulting null as a reason not to
        // export.
        EditorStateManager.saveIfNeeded();
        return EditorStateManager.currentBackend(EditorStateBackend.class).map(EditorStateBackend::current).orElse(null);
    }

    /**
     * Captures a single-frame PNG export at {@code frameTick}. Opens a save-file
     * dialog for the PNG path, then builds a {@code PngSequence} job whose start
     * and end ticks are both the clamped {@code frameTick} so exactly one frame
     * is written.
     */
    static CompletableFuture<ExportSettings> createSingleFrameSettings(@Nullable String name, FlashReplayConfigV1 config, int frameTick) {
        // The default name is built without a filename context, so the template is resolved by the
        // context-free resolver. No preflight runs for single-frame captures.
        String defaultName = getDefaultFilename(name, "png", config);
        return AsyncFileDialogs.saveFileDialog(config.internalExport.defaultExportPath, defaultName, "PNG", "png").thenApply(p -> {
            if (p == null) {
                return null;
            }
            EditorState editorState = currentSavedEditorStateForExport();
            if (editorState == null) {
                return null;
            }
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return null;
            }
            ReplayServer replayServer = FlashReplay.getReplayServer();
            int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
            Path path = Path.of(p);
            // The folder of the chosen PNG file becomes the next default export path.
            config.internalExport.defaultExportPath = path.getParent().toString();
            return buildSingleFrameSettings(
                    name,
                    editorState.copy(),
                    player.position(),
                    player.getYRot(),
                    player.getXRot(),
                    config.internalExport.resolution[0],
                    config.internalExport.resolution[1],
                    frameTick,
                    totalTicks,
                    config.internalExport.transparentBackground && !editorState.replayVisuals.renderSky,
                    config.internalExport.ssaa,
                    config.internalExport.noGui,
                    config.internalExport.resetRng,
                    path,
                    CinematicExportContexts.current()
            );
        });
    }

    /**
     * Builds the {@code PngSequence} {@link ExportSettings} for a single-frame
     * capture at {@code frameTick}. Both the start and end tick are the same,
     * clamped to {@code [0, totalReplayTicks]} when the replay is loaded, so the
     * pipeline renders exactly one frame.
     */
    static ExportSettings buildSingleFrameSettings(@Nullable String name, EditorState editorState, Vec3 cameraPosition, float cameraYaw, float cameraPitch, int resolutionX, int resolutionY, int frameTick, int totalReplayTicks, boolean transparent, boolean ssaa, boolean noGui, boolean resetRng, Path path, CinematicExportContext cinematicContext) {
        // Clamps the frame tick into range; for example, -5 becomes 0, and 900 with a 600-tick
        // replay becomes 600, while a total of -1 leaves the upper end unclamped.
        int tick = Math.max(0, frameTick);
        if (totalReplayTicks >= 0) {
            tick = Math.min(tick, totalReplayTicks);
        }
        // Start and end are the same tick, at 1 fps, with no codec, encoder, bitrate, audio, PNG
        // name format, profile or still list.
        return new ExportSettings(
                name,
                editorState,
                cameraPosition,
                cameraYaw,
                cameraPitch,
                resolutionX,
                resolutionY,
                tick,
                tick,
                1.0,
                resetRng,
                VideoContainer.PNG_SEQUENCE,
                null,
                null,
                0,
                transparent,
                ssaa,
                noGui,
                false,
                false,
                null,
                path,
                null,
                cinematicContext.projectId(),
                cinematicContext.sceneId(),
                cinematicContext.shotId(),
                cinematicContext.takeId(),
                null,
                UUID.randomUUID(),
                null
        );
    }

    /**
     * Opens a folder picker and, for every resolved profile, builds a queue-only
     * {@code ExportSettings} into the chosen folder. Profiles with no usable
     * encoder under the capability snapshot are skipped; each job's filename is
     * made unique against existing queue entries.
     */
    static CompletableFuture<List<ExportSettings>> createBatchQueueSettings(String baseName, FlashReplayConfigV1 config, List<ExportProfileSnapshot> profiles, FfmpegExportCapabilitySnapshot capabilities, int[] startEndTick) {
        // Preflight runs against the live export config, not the individual profiles; each
        // profile's codec is checked later in buildBatchQueueJobs.
        StartExportPreflight.Context preflightContext = StartExportPreflight.withActiveReplayChunkResidency(StartExportPreflight.Context.ready(capabilities).withRange(startEndTick));
        StartExportPreflight preflight = StartExportPreflight.forInternalExport(config.internalExport, preflightContext);
        if (preflight.status() == StartExportPreflight.Status.BLOCKED) {
            LOGGER.warn("Export not started: {}", preflight.blockers().isEmpty() ? "blocked by export preflight" : preflight.blockers().getFirst());
            // A blocked batch yields an empty list, and no folder dialog is shown.
            return CompletableFuture.completedFuture(List.of());
        }

        // Cancelling the folder picker, or missing editor state or player, also yields an empty
        // list.
        return AsyncFileDialogs.openFolderDialog(config.internalExport.defaultExportPath).thenApply(folderStr -> {
            if (folderStr == null) {
                return List.of();
            }

            EditorState editorState = currentSavedEditorStateForExport();
            if (editorState == null) {
                return List.of();
            }
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) {
                return List.of();
            }

            ReplayServer replayServer = FlashReplay.getReplayServer();
            int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
            CinematicExportContext cinematicContext = CinematicExportContexts.current();
            // The range is resolved once, and every job in the batch shares it.
            ExportTickRange range = resolveExportTicks(editorState, startEndTick, totalTicks, cinematicContext.activeShot());
            Path folder = Path.of(folderStr);
            StartExportPreflight.Context resolvedPathContext = StartExportPreflight
                    .withActiveReplayChunkResidency(StartExportPreflight.Context.ready(capabilities)
                            .withRange(startEndTick)
                            .withOutputDirectory(folder));
            StartExportPreflight resolvedPathPreflight = StartExportPreflight.forInternalExport(config.internalExport, resolvedPathContext);
            if (resolvedPathPreflight.status() == StartExportPreflight.Status.BLOCKED) {
                LOGGER.warn("Export not started: {}", resolvedPathPreflight.blockers().isEmpty()
                        ? "blocked by export preflight"
                        : resolvedPathPreflight.blockers().getFirst());
                return List.of();
            }
            // Unlike a start-export, a batch stores the picked folder itself as the next default
            // path.
            config.internalExport.defaultExportPath = folder.toString();

            // Names of jobs already in the queue are collected, skipping nulls, so new batch names
            // do not collide with them.
            List<String> existingNames = new ArrayList<>();
            for (ExportSettings queued : ExportJobQueue.snapshot()) {
                if (queued.name() != null) {
                    existingNames.add(queued.name());
                }
            }
            return buildBatchQueueJobs(
                    baseName,
                    profiles,
                    capabilities,
                    editorState,
                    player.position(),
                    player.getYRot(),
                    player.getXRot(),
                    range.start(),
                    range.end(),
                    folder,
                    config.internalExport.noGui,
                    config.internalExport.resetRng,
                    !editorState.replayVisuals.renderSky,
                    cinematicContext,
                    existingNames
            );
        });
    }

    /**
     * Builds one queue-only {@code ExportSettings} per resolved profile into
     * {@code folder}. Each profile produces a job only when it names a video
     * container and the capability snapshot resolves a usable encoder for its
     * codec; unusable profiles are skipped. Job names are made unique against
     * {@code existingNames} and against one another.
     */
    static List<ExportSettings> buildBatchQueueJobs(String baseName, List<ExportProfileSnapshot> profiles, FfmpegExportCapabilitySnapshot capabilities, EditorState editorState, Vec3 cameraPosition, float cameraYaw, float cameraPitch, int startTick, int endTick, Path folder, boolean noGui, boolean resetRng, boolean skyOff, CinematicExportContext cinematicContext, List<String> existingNames) {
        // Profiles are processed in list order, so suffixes are assigned in that order as well.
        List<ExportSettings> jobs = new ArrayList<>();
        // Copied, so the caller's list is left unchanged; each name assigned in this batch is
        // added, so later profiles avoid it.
        List<String> takenNames = new ArrayList<>(existingNames);
        for (ExportProfileSnapshot profile : profiles) {
            VideoContainer container = profile.container();
            // Profiles with no container, or with PNG sequence, are skipped without a log entry,
            // unlike profiles that lack an encoder.
            if (container == null || container == VideoContainer.PNG_SEQUENCE) {
                continue;
            }
            String[] encoders = capabilities.encoders(profile.codec());
            if (encoders.length == 0) {
                LOGGER.warn("Batch queue skipped profile {}: no usable encoder for {}", profile.displayName(), profile.codec());
                continue;
            }
            // Uses the profile's preferred encoder when the snapshot lists it, otherwise the first
            // listed encoder.
            String encoder = preferredEncoderOrFirst(encoders, profile.preferredEncoder());
            // Audio follows the same three-way check as resolveCodecPlan, and stereo is enabled
            // only when audio is recorded.
            boolean recordAudio = profile.recordAudio()
                    && profile.audioCodec() != null
                    && Arrays.asList(capabilities.audioCodecs(container)).contains(profile.audioCodec());
            String jobName = uniqueJobName(baseName, profile.displayName(), takenNames);
            takenNames.add(jobName);
            // The output file is the folder plus the sanitized job name and the container's
            // extension; frame rate is floored at 1, and transparency also needs the sky to be
            // off.
            jobs.add(new ExportSettings(
                    jobName,
                    editorState.copy(),
                    cameraPosition,
                    cameraYaw,
                    cameraPitch,
                    profile.resolutionX(),
                    profile.resolutionY(),
                    startTick,
                    endTick,
                    Math.max(1.0, profile.framerate()),
                    resetRng,
                    container,
                    profile.codec(),
                    encoder,
                    profile.bitrate(),
                    profile.transparent() && skyOff,
                    profile.ssaa(),
                    noGui,
                    recordAudio,
                    recordAudio && profile.stereoAudio(),
                    recordAudio ? profile.audioCodec() : null,
                    folder.resolve(sanitizeFilename(jobName) + "." + container.extension()),
                    null,
                    cinematicContext.projectId(),
                    cinematicContext.sceneId(),
                    cinematicContext.shotId(),
                    cinematicContext.takeId(),
                    profile,
                    UUID.randomUUID(),
                    null
            ));
        }
        return jobs;
    }

    /**
     * Derives a queue-unique job name. Combines the (possibly blank) base name
     * with the profile display name and appends a numeric suffix when the name
     * already exists in {@code takenNames} or was generated earlier in the same
     * batch.
     */
    static String uniqueJobName(String baseName, String profileName, List<String> takenNames) {
        // A null or blank base becomes "Batch"; otherwise surrounding spaces are trimmed. For
        // example, " Clip " with profile "4K" gives "Clip - 4K".
        String base = (baseName == null || baseName.isBlank() ? "Batch" : baseName.trim()) + " - " + profileName;
        String candidate = base;
        int suffix = 2;
        // Suffixes start at 2 and rise until a free name is found: "Clip - 4K" taken gives "Clip -
        // 4K (2)", and if that is also taken, "Clip - 4K (3)".
        while (takenNames.contains(candidate)) {
            candidate = base + " (" + suffix + ")";
            suffix++;
        }
        return candidate;
    }

    /**
     * Approximates a target bitrate for a CRF export from the frame size and
     * frame rate. Lower CRF (higher quality) maps to a proportionally higher
     * bitrate; the curve is clamped to a fixed range.
     */
    static int crfTargetBitrate(int crf, @Nullable VideoCodec codec, int width, int height, double framerate) {
        // CRF is clamped to 0 through the codec's maximum, and the midpoint of that range yields
        // the base 0.1 bits per pixel per frame. For example, with a maximum of 50 the midpoint is
        // 25; CRF 25 at 1920x1080 and 60 fps gives 0.1 × 2,073,600 × 60 = 12,441,600 bits per
        // second, and CRF 31 halves that to 6,220,800.
        int max = FlashReplayConfigV1.SubcategoryInternalExport.maxCrfFor(codec);
        int clampedCrf = Math.max(0, Math.min(max, crf));
        double midpoint = max / 2.0;
        double baseBitsPerPixelFrame = 0.1;
        // Each 6 CRF steps roughly halves the bitrate.
        double scale = Math.pow(2.0, (midpoint - clampedCrf) / 6.0);
        // Width and height are floored at 16, and fps at 1, so zero or negative inputs still give
        // a positive estimate.
        double pixels = (double) Math.max(16, width) * Math.max(16, height);
        double fps = Math.max(1.0, framerate);
        double bits = baseBitsPerPixelFrame * scale * pixels * fps;
        // The result is kept between 100,000 and 288,000,000, both well within int range, so the
        // final cast cannot overflow.
        long clamped = (long) Math.max(100_000.0, Math.min(288_000_000.0, bits));
        return (int) clamped;
    }

    /**
     * Callers only pass a non-empty array, because empty encoder lists are filtered out before
     * this is called.
     */
    private static String preferredEncoderOrFirst(String[] encoders, @Nullable String preferred) {
        if (preferred != null) {
            for (String encoder : encoders) {
                if (encoder.equals(preferred)) {
                    return encoder;
                }
            }
        }
        return encoders[0];
    }

    private static String sanitizeFilename(String name) {
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe with underscores; for example, "A/B: C" becomes "A_B_ C".
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    /**
     * Resolves the export start/end ticks. A non-negative range in {@code startEndTick}
     * wins; otherwise the active shot's source window is used, then the camera keyframe
     * span, then the timeline track span, whose missing end falls back to the replay's
     * total tick count or, when unknown, 100 ticks past the start.
     * The resolved ticks are clamped to the replay's total tick count when known.
     */
    static ExportTickRange resolveExportTicks(EditorState editorState, int[] startEndTick, int totalReplayTicks, @Nullable CinematicShot activeShot) {
        int start;
        int end;
        // Both entries must be non-negative to count as an explicit range; for example, [-1, 200]
        // falls through to the next source. A start above the end is raised, so [300, 100] becomes
        // 300 to 300.
        if (startEndTick[0] >= 0 && startEndTick[1] >= 0) {
            start = Math.max(0, startEndTick[0]);
            end = Math.max(start, startEndTick[1]);
        } else if (activeShot != null) {
            start = Math.max(0, activeShot.sourceStartTick);
            end = Math.max(start, activeShot.sourceEndTick);
        } else {
            EditorState.StartAndEnd cameraRange = editorState.getFirstAndLastCameraKeyframeTicks();
            // The keyframe span is used only when it covers more than one tick, so a single
            // keyframe falls through to the track span.
            if (cameraRange.start() >= 0 && cameraRange.end() > cameraRange.start()) {
                start = cameraRange.start();
                end = cameraRange.end();
            } else {
                EditorState.StartAndEnd firstAndLastInTracks = editorState.getFirstAndLastTicksInTracks();
                start = firstAndLastInTracks.start();
                end = firstAndLastInTracks.end();
                if (start < 0) {
                    start = 0;
                }
                // An unknown end, or an end equal to the start, falls back to the replay length;
                // for example, tracks of (-1, -1) with 1200 total ticks give 0 to 1200, or 0 to
                // 100 when the length is unknown.
                if (end < 0 || start == end) {
                    end = totalReplayTicks >= 0 ? totalReplayTicks : start + 100;
                }
            }
        }
        // Both ends are clamped to the replay length when it is known; for example, an explicit
        // 500 to 900 in a 600-tick replay becomes 600 to 600.
        if (totalReplayTicks >= 0) {
            start = Math.min(start, totalReplayTicks);
            end = Math.min(end, totalReplayTicks);
        }
        return new ExportTickRange(start, end);
    }

    /**
     * Returns a default filename for the current replay.
     */
    @NotNull
    public static String getDefaultFilename(@Nullable String name, String extension, FlashReplayConfigV1 config) {
        // Without a context, the template is resolved by the context-free resolver.
        return getDefaultFilename(name, extension, config, null);
    }

    /**
     * Returns an available filename in the default export directory, always
     * including {@code .extension}. Uses {@code name} when given, otherwise the
     * configured template resolved against the supplied context; falls back to
     * the bare template name when no available name can be determined.
     */
    @NotNull
    public static String getDefaultFilename(@Nullable String name, String extension, FlashReplayConfigV1 config, @Nullable ExportFilenameTemplateContext filenameContext) {

        // When the configured directory is unset, blank or no longer exists, the game directory is
        // used and saved back to the config; if checking throws, the game directory is used
        // without saving it.
        Path defaultPath = null;
        try {
            if (
                config.internalExport.defaultExportPath != null &&
                !config.internalExport.defaultExportPath.isBlank() &&
                Files.exists(Path.of(config.internalExport.defaultExportPath))
            ) {
                defaultPath = Path.of(config.internalExport.defaultExportPath);
            } else {
                defaultPath = FMLPaths.GAMEDIR.get();
                config.internalExport.defaultExportPath = defaultPath.toString();
            }
        } catch (Exception e) {
            defaultPath = FMLPaths.GAMEDIR.get();
        }

        String defaultName = null;
        // An explicit name is tried first; any throwable from FileUtil.findAvailableName leaves
        // defaultName null, and the template is tried next.
        if (name != null) {
            try {
                defaultName = FileUtil.findAvailableName(defaultPath, name, "." + extension);
            } catch (Throwable ignored) {
            }
        }
        if (defaultName == null) {
            String desiredName = resolveFilename(config, filenameContext);
            try {
                defaultName = FileUtil.findAvailableName(defaultPath, desiredName, "." + extension);
            } catch (Throwable ignored) {
            }
        }
        // Final fallback: the template name plus the extension, without checking whether that file
        // already exists.
        if (defaultName == null) {
            String desiredName = resolveFilename(config, filenameContext);
            defaultName = desiredName + "." + extension;
        }
        return defaultName;
    }

    /**
     * Resolves the configured template against {@code filenameContext}, or the
     * context-free resolver when no context is available.
     */
    private static String resolveFilename(FlashReplayConfigV1 config, @Nullable ExportFilenameTemplateContext filenameContext) {
        // The template comes from the exporting settings, not from internalExport.
        String template = config.exporting.defaultExportFilename;
        return filenameContext == null
                ? Utils.resolveFilenameTemplate(template)
                : Utils.resolveFilenameTemplate(template, filenameContext);
    }

    /** Gathers the default filename context from the current replay and editor state. */
    private static ExportFilenameTemplateContext filenameContext(FlashReplayConfigV1 config, int[] startEndTick, @Nullable ExportProfileSnapshot profileSnapshot) {
        // Names that cannot be resolved stay "unknown" for the replay and scene and null for the
        // project, shot and take.
        String replayName = "unknown";
        ReplayServer replayServer = FlashReplay.getReplayServer();
        int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
        if (replayServer != null && replayServer.getMetadata() != null) {
            replayName = replayServer.getMetadata().name;
        }
        String sceneName = "unknown";
        String projectName = null;
        String shotName = null;
        String takeName = null;
        CinematicExportContext exportContext = CinematicExportContexts.current();
        CinematicRuntimeEditor runtimeEditor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        if (runtimeEditor != null) {
            // If any accessor throws IllegalStateException, the values read before it are kept;
            // for example, if activeShot throws, the project and scene names are set while the
            // shot and take stay null.
            try {
                projectName = runtimeEditor.project().name;
                sceneName = runtimeEditor.activeScene().name;
                shotName = runtimeEditor.activeShot().name;
                takeName = runtimeEditor.activeTake().name;
            } catch (IllegalStateException ignored) {
            }
        }
        EditorState editorState = EditorStateManager.getCurrent();
        ExportTickRange range = null;
        if (editorState != null) {
            // Without a cinematic runtime editor, the scene name comes from the editor state under
            // a read stamp, which is released in finally even if the lookup throws.
            if (runtimeEditor == null) {
                long stamp = editorState.acquireRead();
                try {
                    sceneName = editorState.getCurrentScene(stamp).name;
                } finally {
                    editorState.release(stamp);
                }
            }
            range = resolveExportTicks(editorState, startEndTick, totalTicks, exportContext.activeShot());
        }
        // Runs before resolution[0] and resolution[1] are read for the "WIDTHxHEIGHT" text.
        config.internalExport.validateResolution();
        // With no editor state, the range text is null.
        String rangeText = range == null ? null : range.start() + "-" + range.end();
        String resolution = config.internalExport.resolution[0] + "x" + config.internalExport.resolution[1];
        // The export sequence count is passed twice: as "v"-prefixed text and as the plain number.
        return new ExportFilenameTemplateContext(
                LocalDateTime.now(),
                replayName,
                sceneName,
                projectName,
                shotName,
                takeName,
                profileSnapshot == null ? null : profileSnapshot.displayName(),
                rangeText,
                resolution,
                "v" + Utils.exportSequenceCount,
                Utils.exportSequenceCount
        );
    }
}
