/*
 * Decides, per Iris world-rendering phase, whether a sky phase is skipped, and reports the Iris
 * compat state, reading seven suppliers afresh on every call. live() wires the suppliers to the
 * global export job, the replay server's editor state and IrisApiWrapper; the public constructor
 * accepts any suppliers. suppressPhaseByName maps a phase name and defers to suppressPhase, which
 * builds an ExportVisualInvariantPlan from the suppliers and looks the phase up in its suppression
 * map. The only mutable state, loggedEngagement, makes the engagement message appear once per
 * stretch of suppressing export.
 */
package com.mivefen.flashreplay.compat;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.exporting.ExportJob;
import com.mivefen.flashreplay.exporting.ExportVisualInvariantPlan;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;

import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import net.minecraft.SharedConstants;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReplayIrisSkyOverrideRuntime {
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/iris-sky-override");

    private final BooleanSupplier exportRunning;
    private final BooleanSupplier exportRenderSky;
    private final BooleanSupplier exportTransparent;
    private final IntSupplier exportSkyRgb;
    private final BooleanSupplier liveRenderSky;
    private final BooleanSupplier irisAvailable;
    private final BooleanSupplier shaderPackInUse;

    /**
     * Set once the engagement message is logged. It is cleared when no export runs or the plan
     * suppresses no sky phase, so the next engagement logs again.
     */
    private boolean loggedEngagement;

    public ReplayIrisSkyOverrideRuntime(
            BooleanSupplier exportRunning,
            BooleanSupplier exportRenderSky,
            BooleanSupplier exportTransparent,
            IntSupplier exportSkyRgb,
            BooleanSupplier liveRenderSky,
            BooleanSupplier irisAvailable,
            BooleanSupplier shaderPackInUse) {
        this.exportRunning = Objects.requireNonNull(exportRunning, "exportRunning");
        this.exportRenderSky = Objects.requireNonNull(exportRenderSky, "exportRenderSky");
        this.exportTransparent = Objects.requireNonNull(exportTransparent, "exportTransparent");
        this.exportSkyRgb = Objects.requireNonNull(exportSkyRgb, "exportSkyRgb");
        this.liveRenderSky = Objects.requireNonNull(liveRenderSky, "liveRenderSky");
        this.irisAvailable = Objects.requireNonNull(irisAvailable, "irisAvailable");
        this.shaderPackInUse = Objects.requireNonNull(shaderPackInUse, "shaderPackInUse");
    }

    /**
     * The shader-pack supplier checks Iris availability first, so isShaderPackInUse is never
     * queried when Iris is absent.
     */
    public static ReplayIrisSkyOverrideRuntime live() {
        return new ReplayIrisSkyOverrideRuntime(
                ReplayIrisSkyOverrideRuntime::liveExportRunning,
                ReplayIrisSkyOverrideRuntime::liveExportRenderSky,
                ReplayIrisSkyOverrideRuntime::liveExportTransparent,
                ReplayIrisSkyOverrideRuntime::liveExportSkyRgb,
                ReplayIrisSkyOverrideRuntime::liveRenderSky,
                IrisApiWrapper::isIrisAvailable,
                () -> IrisApiWrapper.isIrisAvailable() && IrisApiWrapper.isShaderPackInUse());
    }

    /**
     * With no running export, nothing is suppressed and the log flag resets. Otherwise the plan is
     * rebuilt on each call, and true is passed for exportRunning because that was just checked.
     */
    public boolean suppressPhase(ReplayIrisSkyOverridePolicy.IrisSkyPhase phase) {
        if (!exportRunning.getAsBoolean()) {
            loggedEngagement = false;
            return false;
        }

        ExportVisualInvariantPlan plan = exportPlan();
        boolean suppress = ReplayIrisSkyOverridePolicy.shouldSuppressIrisPhase(
                true,
                plan.irisPhaseSuppression(),
                phase);

        // Engagement is judged from whether the plan suppresses any sky phase, not only the phase
        // asked about.
        noteEngagement(plan.suppressesAnyIrisSkyPhase());

        return suppress;
    }

    /**
     * Unmapped names and null are never suppressed; suppressPhase is not called for them, so
     * loggedEngagement is left as it was.
     */
    public boolean suppressPhaseByName(String worldRenderingPhaseName) {
        ReplayIrisSkyOverridePolicy.IrisSkyPhase phase = ReplayIrisSkyOverridePolicy.mapWorldRenderingPhase(
                worldRenderingPhaseName);

        return phase != null && suppressPhase(phase);
    }

    private void noteEngagement(boolean overrideEngaged) {
        if (overrideEngaged && !loggedEngagement) {
            loggedEngagement = true;
            LOGGER.info("[Flash Replay] Iris sky override engaged for export: {}", currentCompatState());
        } else if (!overrideEngaged) {
            loggedEngagement = false;
        }
    }

    /**
     * Without Iris the result is NO_IRIS. Otherwise renderSky comes from the export settings
     * during an export and from the live replay otherwise. The override counts as active only
     * during an export, so outside one an active shader pack gives IRIS_PASSTHROUGH even with the
     * live sky hidden.
     */
    public ReplayIrisCompatState currentCompatState() {
        if (!irisAvailable.getAsBoolean()) {
            return ReplayIrisCompatState.classify(false, false, false);
        }

        boolean shaderPack = shaderPackInUse.getAsBoolean();
        boolean exportRunningNow = exportRunning.getAsBoolean();
        boolean renderSky = exportRunningNow ? exportRenderSky.getAsBoolean() : liveRenderSky.getAsBoolean();
        boolean transparent = exportRunningNow && exportTransparent.getAsBoolean();
        boolean overrideActive = exportRunningNow
                && ReplayIrisSkyOverridePolicy.isOverrideActive(renderSky, true, shaderPack, transparent);

        return ReplayIrisCompatState.classify(true, shaderPack, overrideActive);
    }

    /**
     * Gives an empty immutable map when no export runs; otherwise gives the map of a freshly built
     * plan.
     */
    public Map<ReplayIrisSkyOverridePolicy.IrisSkyPhase, Boolean> currentSuppressionMap() {
        return exportRunning.getAsBoolean()
                ? exportPlan().irisPhaseSuppression()
                : Map.of();
    }

    private ExportVisualInvariantPlan exportPlan() {
        return ExportVisualInvariantPlan.forReplayExport(
                exportRenderSky.getAsBoolean(),
                exportTransparent.getAsBoolean(),
                exportSkyRgb.getAsInt(),
                irisAvailable.getAsBoolean(),
                shaderPackInUse.getAsBoolean(),
                true,
                false,
                false,
                SharedConstants.TICKS_PER_SECOND,
                SharedConstants.TICKS_PER_SECOND,
                0,
                0);
    }

    private static boolean liveExportRunning() {
        ExportJob job = FlashReplay.EXPORT_JOB;
        return job != null && job.isRunning();
    }

    /**
     * With no running export there is no editor state, and that counts as sky rendered.
     */
    private static boolean liveExportRenderSky() {
        EditorState editorState = exportEditorState();
        return editorState == null || editorState.replayVisuals.renderSky;
    }

    private static boolean liveExportTransparent() {
        ExportJob job = FlashReplay.EXPORT_JOB;
        return job != null
                && job.isRunning()
                && job.getSettings().transparent();
    }

    /**
     * Falls back to 0 when no running export supplies an editor state.
     */
    private static int liveExportSkyRgb() {
        EditorState editorState = exportEditorState();
        return editorState == null ? 0 : packedSkyRgb(editorState);
    }

    private static boolean liveRenderSky() {
        EditorState editorState = liveLevelEditorState();
        return editorState == null || editorState.replayVisuals.renderSky;
    }

    private static @Nullable EditorState exportEditorState() {
        ExportJob job = FlashReplay.EXPORT_JOB;
        if (job != null && job.isRunning()) {
            return job.getSettings().editorState();
        }

        return null;
    }

    private static @Nullable EditorState liveLevelEditorState() {
        ReplayServer replayServer = FlashReplay.getReplayServer();
        return replayServer == null ? null : replayServer.getEditorState();
    }

    /**
     * Reads only the first three skyColour elements and packs them as 0xRRGGBB; e.g. (1.0, 0.5,
     * 0.0) gives 255, 128, 0, which is 0xFF8000.
     */
    private static int packedSkyRgb(EditorState editorState) {
        float[] sky = editorState.replayVisuals.skyColour;
        int r = clampByte(sky[0]);
        int g = clampByte(sky[1]);
        int b = clampByte(sky[2]);

        return (r << 16) | (g << 8) | b;
    }

    /**
     * Scales by 255, rounds to nearest and clamps to 0..255, so 1.2 becomes 255 and -0.1 becomes
     * 0, and no channel can spill into a neighbouring byte.
     */
    private static int clampByte(float channel) {
        return Math.max(0, Math.min(255, Math.round(channel * 255.0F)));
    }
}
