/*
 * Decides whether an internal export can start, returning a status with warning and blocker
 * messages that the Start button can show. forInternalExport first runs the hard checks that need
 * only the export settings (container, resolution, GIF limits), and each of these stops at one
 * blocker. When a Context is supplied, it then gathers further blockers and warnings from FFmpeg
 * state, output folder, chunk residency, range and codec capabilities. The compatibility overload
 * builds on that base result and can only add warnings or require confirmation. Callers build a
 * Context from a factory, refine it with the with* copies, and can attach live chunk residency
 * from the running replay server.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.EncoderAvailability;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1.SubcategoryInternalExport;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilitySnapshot;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.playback.ReplayChunkResidencyDiagnostics;
import com.mivefen.flashreplay.playback.ReplayPlaybackCacheDiagnostics;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityGate;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityPreflight;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Start-button readiness summary for internal exports.
 */
record StartExportPreflight(Status status, List<String> warnings, List<String> blockers, boolean requiresConfirmation) {
    /**
     * Null lists become empty, and the given lists are copied into unmodifiable lists, so later
     * changes to the caller's lists never reach a result. List.copyOf also rejects null elements.
     */
    StartExportPreflight {
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        blockers = blockers == null ? List.of() : List.copyOf(blockers);
    }

    /**
     * Leaves requiresConfirmation false, which is the value for every result except the CONFIRM
     * branch of the compatibility overload.
     */
    StartExportPreflight(Status status, List<String> warnings, List<String> blockers) {
        this(status, warnings, blockers, false);
    }

    /**
     * CONFIRMATION_REQUIRED is produced only by the compatibility overload. The other three come
     * from forInternalExport with an export and context.
     */
    enum Status { READY, WARNINGS, CONFIRMATION_REQUIRED, BLOCKED }

    /**
     * Optional inputs to the context checks. A null capabilities, range, outputDirectory or
     * chunkResidency skips every check that needs that field.
     */
    record Context(
        FfmpegCliProvisioner.State ffmpegState,
        String ffmpegDetail,
        FfmpegExportCapabilitySnapshot capabilities,
        int[] range,
        Path outputDirectory,
        boolean shaderCompatibilityFallback,
        ChunkResidency chunkResidency
    ) {
        /**
         * A null detail becomes "" so the blank test in collectContextBlockers can run without a
         * null check. The range array is cloned so later writes by the caller do not change this
         * context.
         */
        Context {
            ffmpegDetail = ffmpegDetail == null ? "" : ffmpegDetail;
            range = range == null ? null : range.clone();
        }

        /**
         * Marks FFmpeg ready and carries the capability snapshot. Range, folder, residency and
         * shader fallback stay unset until a with* call adds them.
         */
        static Context ready(FfmpegExportCapabilitySnapshot capabilities) {
            return new Context(FfmpegCliProvisioner.State.READY, "", capabilities, null, null, false, null);
        }

        /**
         * Carries no capabilities, so the audio-codec blocker and the encoder-fallback warning are
         * skipped for contexts built this way.
         */
        static Context ffmpeg(FfmpegCliProvisioner.State state, String detail) {
            return new Context(state, detail, null, null, null, false, null);
        }

        /**
         * Each with* method returns a new Context with one field replaced. The compact constructor
         * runs again, so the range is cloned once more.
         */
        Context withRange(int[] range) {
            return new Context(ffmpegState, ffmpegDetail, capabilities, range, outputDirectory,
                shaderCompatibilityFallback, chunkResidency);
        }

        Context withOutputDirectory(Path outputDirectory) {
            return new Context(ffmpegState, ffmpegDetail, capabilities, range, outputDirectory,
                shaderCompatibilityFallback, chunkResidency);
        }

        Context withShaderCompatibilityFallback(boolean active) {
            return new Context(ffmpegState, ffmpegDetail, capabilities, range, outputDirectory,
                active, chunkResidency);
        }

        Context withChunkResidency(ChunkResidency chunkResidency) {
            return new Context(ffmpegState, ffmpegDetail, capabilities, range, outputDirectory,
                shaderCompatibilityFallback, chunkResidency);
        }
    }

    /** Compact start-button summary derived from the chunk residency diagnostics. */
    record ChunkResidency(int pinnedChunks, int missingChunks, boolean warming) {
        /**
         * Negative counts are clamped to zero so they cannot trigger or hide the missing-chunk
         * blocker.
         */
        ChunkResidency {
            pinnedChunks = Math.max(0, pinnedChunks);
            missingChunks = Math.max(0, missingChunks);
        }

        /**
         * Returns null for null diagnostics, which turns the residency checks off. Missing is
         * pinned minus loaded, floored at zero. For example, 10 pinned with 7 loaded gives 3
         * missing, which is a blocker, and 0 pinned always gives 0. Warming is true when any
         * pending unload, save, generation-reference or drop count is above zero.
         */
        static ChunkResidency fromDiagnostics(ReplayChunkResidencyDiagnostics diagnostics) {
            if (diagnostics == null) return null;
            int pinned = diagnostics.pinnedChunks();
            int missing = pinned == 0 ? 0 : Math.max(0, pinned - diagnostics.loadedChunks());
            boolean warming = diagnostics.pendingUnloads() > 0
                || diagnostics.pendingReadyUnloads() > 0
                || diagnostics.pendingSavePending() > 0
                || diagnostics.pendingGenerationReferences() > 0
                || diagnostics.toDrop() > 0;
            return new ChunkResidency(pinned, missing, warming);
        }
    }

    /** Attaches the chunk residency of the active replay server, if there is one. */
    static Context withActiveReplayChunkResidency(Context context) {
        // A null context stays null. Without a replay server the context comes back unchanged, so
        // residency is simply not checked.
        if (context == null) return null;
        ReplayServer replayServer = FlashReplay.getReplayServer();
        if (replayServer == null) return context;
        ReplayPlaybackCacheDiagnostics playbackDiagnostics = replayServer.getPlaybackCacheDiagnostics();
        return context.withChunkResidency(ChunkResidency.fromDiagnostics(playbackDiagnostics.chunkResidency()));
    }

    /**
     * With no context, only the container, resolution and GIF checks apply.
     */
    static StartExportPreflight forInternalExport(SubcategoryInternalExport export) {
        return forInternalExport(export, (Context) null);
    }

    static StartExportPreflight forInternalExport(SubcategoryInternalExport export, Context context) {
        List<String> blockers = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        // Each early return gives a BLOCKED result with exactly this one blocker and no warnings,
        // and the later checks are skipped.
        if (export == null || export.container == null) return blocked("No export container selected");
        int[] resolution = export.resolution;
        // Resolution must hold exactly two positive entries, width then height. The GIF check and
        // the heavy-export warning index both entries and rely on this guard.
        if (resolution == null || resolution.length != 2 || resolution[0] <= 0 || resolution[1] <= 0)
            return blocked("Export resolution is invalid");
        if (export.container == VideoContainer.GIF && gifExceedsDeliveryGuardrail(export, resolution))
            return blocked("GIF export is limited to 1920x1080 at 30 fps; use MP4/WebM/MOV or PNG Sequence for cinematic exports");

        // PNG sequences skip all FFmpeg-related blockers and warnings.
        boolean videoExport = requiresFfmpeg(export.container);
        if (context != null) {
            collectContextBlockers(export, context, blockers, videoExport);
            collectContextWarnings(export, context, warnings, videoExport, resolution);
        }
        // Blockers take priority over warnings, but the warnings are kept so the UI can show both.
        if (!blockers.isEmpty()) return new StartExportPreflight(Status.BLOCKED, warnings, blockers);
        if (!warnings.isEmpty()) return new StartExportPreflight(Status.WARNINGS, warnings, blockers);
        return ready();
    }

    /** Folds the replay compatibility verdict into the base preflight result unless that is already blocked. */
    static StartExportPreflight forInternalExport(SubcategoryInternalExport export,
                                                  ReplayCompatibilityPreflight.Result compatibility) {
        // Uses no context, so only the basic checks and the compatibility verdict take part.
        return forInternalExport(export, null, compatibility);
    }

    static StartExportPreflight forInternalExport(SubcategoryInternalExport export, Context context,
                                                  ReplayCompatibilityPreflight.Result compatibility) {
        StartExportPreflight base = forInternalExport(export, context);
        // A blocked base result, a missing verdict or an ALLOW verdict returns the base result
        // unchanged. Compatibility cannot unblock an export.
        if (base.status() == Status.BLOCKED || compatibility == null
                || compatibility.action() == ReplayCompatibilityGate.GateAction.ALLOW) return base;
        List<String> warnings = new ArrayList<>(base.warnings());
        // Here the base result is READY or WARNINGS, so base.blockers() is empty. CONFIRM adds a
        // drift warning and sets requiresConfirmation.
        if (compatibility.action() == ReplayCompatibilityGate.GateAction.CONFIRM) {
            warnings.add("Replay environment has blocking drift (" + compatibility.badgeKey()
                + "); confirm override before exporting under this runtime");
            return new StartExportPreflight(Status.CONFIRMATION_REQUIRED, warnings, base.blockers(), true);
        }
        // Any action other than ALLOW or CONFIRM lowers even a READY base to WARNINGS. The cache
        // note is added only when the verdict asks for seek caches to be invalidated.
        warnings.add("Replay environment changed since recording (" + compatibility.badgeKey() + ")"
            + (compatibility.invalidateSeekCaches() ? "; fast-seek caches will be refreshed before export" : ""));
        return new StartExportPreflight(Status.WARNINGS, warnings, base.blockers());
    }

    /** Adds the blocking issues derived from the context. */
    private static void collectContextBlockers(SubcategoryInternalExport export, Context context,
                                               List<String> blockers, boolean videoExport) {
        // Only the FAILED state blocks. Other FFmpeg states let the export continue, and PNG
        // sequences ignore FFmpeg entirely.
        if (videoExport && context.ffmpegState() == FfmpegCliProvisioner.State.FAILED) {
            String detail = context.ffmpegDetail().isBlank() ? "FFmpeg was not found" : context.ffmpegDetail();
            blockers.add("Video export requires FFmpeg: " + detail);
        }
        // Checked only when a folder is given, using the exception-tolerant isWritableDirectory.
        if (context.outputDirectory() != null && !isWritableDirectory(context.outputDirectory()))
            blockers.add("Output directory is missing or not writable: " + context.outputDirectory());
        ChunkResidency residency = context.chunkResidency();
        if (residency != null && residency.missingChunks() > 0)
            blockers.add("Replay chunk residency is missing " + residency.missingChunks() + " required chunks");
        int[] range = context.range();
        // The order check runs only for two or more entries where both ends are non-negative. For
        // example, [200, 100] blocks, while [-1, 100] is skipped.
        if (range != null && range.length >= 2 && range[0] >= 0 && range[1] >= 0 && range[1] < range[0])
            blockers.add("Export range is invalid: end tick is before start tick");
        FfmpegExportCapabilitySnapshot capabilities = context.capabilities();
        // Blocks when the selected audio codec is not in the list the capability snapshot reports
        // for this container. This applies only to video exports that record audio.
        if (videoExport && export.recordAudio && export.audioCodec != null && capabilities != null
            && !Arrays.asList(capabilities.audioCodecs(export.container)).contains(export.audioCodec))
            blockers.add("Audio codec " + export.audioCodec.name() + " cannot be muxed into " + export.container.name());
    }

    /** Adds the non-blocking warnings derived from the context. */
    private static void collectContextWarnings(SubcategoryInternalExport export, Context context,
                                               List<String> warnings, boolean videoExport, int[] resolution) {
        // Warns when a video export has audio capture turned off.
        if (videoExport && !export.recordAudio)
            warnings.add("Audio capture is off; the exported file will be video-only");
        if (context.shaderCompatibilityFallback())
            warnings.add("Shader compatibility fallback is active for this export");
        ChunkResidency residency = context.chunkResidency();
        if (residency != null && residency.warming())
            warnings.add("Replay chunks are still warming; export may wait before rendering");
        FfmpegExportCapabilitySnapshot capabilities = context.capabilities();
        // The encoder check can write to export.selectedVideoEncoder through clampSelectedEncoder.
        if (videoExport && capabilities != null && selectedEncoderWillFallback(export, capabilities))
            warnings.add("Selected hardware encoder is unavailable; software fallback will be used");
        // A missing or empty framerate counts as 60 fps, the same default the GIF guardrail uses.
        float fps = export.framerate != null && export.framerate.length > 0 ? export.framerate[0] : 60f;
        if (videoExport && isVeryHeavyExport(resolution, fps))
            warnings.add("Very high resolution/fps export may be slow: " + resolution[0] + "x" + resolution[1]
                + " @ " + Math.round(fps) + " fps");
    }

    /** Every container except PNG sequences is encoded through FFmpeg. */
    private static boolean requiresFfmpeg(VideoContainer container) {
        // Every container except PNG_SEQUENCE, including GIF, counts as a video export.
        return container != VideoContainer.PNG_SEQUENCE;
    }

    /** Security and path errors count as not writable. */
    private static boolean isWritableDirectory(Path directory) {
        // Returns false for a missing path, a file, or a directory that cannot be written to. A
        // SecurityException or InvalidPathException is also reported as false.
        try {
            return Files.isDirectory(directory) && Files.isWritable(directory);
        } catch (SecurityException | InvalidPathException rejected) {
            return false;
        }
    }

    /** Returns true only when the clamped encoder choice is known broken and a working alternative exists. */
    private static boolean selectedEncoderWillFallback(SubcategoryInternalExport export,
                                                       FfmpegExportCapabilitySnapshot capabilities) {
        // With no codec, or no encoders listed for it, no fallback is reported.
        VideoCodec codec = export.videoCodec;
        if (codec == null) return false;
        String[] encoders = capabilities.encoders(codec);
        if (encoders.length == 0) return false;
        // The export is asked to clamp its selection to encoders.length before
        // selectedVideoEncoder[0] is used as an index into encoders.
        export.clampSelectedEncoder(encoders.length);
        String selected = encoders[export.selectedVideoEncoder[0]];
        EncoderAvailability availability = capabilities.availability();
        // Only an encoder marked BROKEN counts. An untested or unknown status does not trigger the
        // warning.
        if (availability.statusOf(selected) != EncoderAvailability.Status.BROKEN) return false;
        // The warning needs a different encoder for the same codec that is reported as working. If
        // none exists, no fallback is announced.
        for (String encoder : encoders) {
            if (!encoder.equals(selected) && availability.isWorking(encoder)) return true;
        }
        return false;
    }

    /** Flags exports of at least one billion pixels per second. */
    private static boolean isVeryHeavyExport(int[] resolution, float fps) {
        // The width is widened to long before multiplying, so large resolutions cannot overflow
        // int.
        long pixels = (long) resolution[0] * resolution[1];
        // The fps is rounded and kept at least 1. For example, 7680x4320 gives 33,177,600 pixels,
        // which at 30 fps is 995,328,000 (no warning) and at 60 fps is 1,990,656,000 (warns).
        return pixels * Math.max(1L, Math.round(fps)) >= 1_000_000_000L;
    }

    /**
     * Blocks a GIF wider than 1920, taller than 1080, or above 30 fps. With the 60 fps default, a
     * GIF with no framerate set is blocked, while 1920x1080 at exactly 30 passes.
     */
    private static boolean gifExceedsDeliveryGuardrail(SubcategoryInternalExport export, int[] resolution) {
        float framerate = export.framerate != null && export.framerate.length > 0 ? export.framerate[0] : 60f;
        return resolution[0] > 1_920 || resolution[1] > 1_080 || framerate > 30f;
    }

    /**
     * Empty immutable lists; requiresConfirmation is false.
     */
    private static StartExportPreflight ready() {
        return new StartExportPreflight(Status.READY, List.of(), List.of());
    }

    /**
     * The single-blocker result used by the early returns in forInternalExport.
     */
    private static StartExportPreflight blocked(String reason) {
        return new StartExportPreflight(Status.BLOCKED, List.of(), List.of(reason));
    }
}
