/*
 * Draws the Start Export window and keeps its state between frames in static fields. open(),
 * openSingleFrame() and openWithTickRange() reset and seed that state. render() is called every
 * frame: it consumes a pending open request, waits until FfmpegExportCapabilities reports a READY
 * snapshot, and builds a StartExportPreflight plus a list of ExportCheck rows. It then draws a
 * left rail and a settings pane whose controls edit config.internalExport directly and schedule
 * delayed saves. The export and queue buttons build ExportSettings asynchronously through
 * StartExportCommit, and their callbacks set close so that a later render() shuts the window.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.Utils;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.AspectRatio;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.EncoderAvailability;
import com.mivefen.flashreplay.combo_options.Sizing;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.compat.IrisApiWrapper;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.FfmpegSetupPopup;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.exporting.BatchScreenshotPlan;
import com.mivefen.flashreplay.exporting.BitrateText;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;
import com.mivefen.flashreplay.exporting.profile.ExportProfile;
import com.mivefen.flashreplay.exporting.profile.ExportProfileConfigApplier;
import com.mivefen.flashreplay.exporting.profile.ExportProfileConfigResult;
import com.mivefen.flashreplay.exporting.profile.ExportProfileSnapshot;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilities;
import com.mivefen.flashreplay.exporting.profile.FfmpegExportCapabilitySnapshot;
import com.mivefen.flashreplay.nativelib.FfmpegCliProvisioner;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.AudioBus;
import com.mivefen.flashreplay.state.AudioBusMix;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.server.level.ParticleStatus;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Start Export dialog: a left rail with mode cards, range, flags and the export
 * actions beside a settings pane with live validation, a summary, and collapsible
 * profile, render, output format, audio and batch-queue sections.
 */
public class StartExportWindow {

    /**
     * Set by open() and consumed by the next render(), which rescans loaded mods and normalizes
     * the export config once before drawing. It is also cleared once the window reaches the fully
     * rendered path.
     */
    private static boolean open = false;
    /**
     * Request to shut the window, raised by the close buttons and by successful export or queue
     * callbacks. render() only acts on it after ImGui.begin returns visible, so that ImGui.end is
     * still paired with begin.
     */
    private static boolean close = false;
    /**
     * Passed to ImGui.begin, so the title-bar close button clears it. While it is false, render()
     * draws nothing and returns at once.
     */
    private static final ImBoolean modalOpen = new ImBoolean(false);
    /**
     * Becomes true once the window has drawn with ready capabilities. With renderedFrames, it
     * feeds consumeRuntimeSmokeExportWindowRendered.
     */
    private static boolean runtimeSmokeExportWindowRendered = false;
    /**
     * Free-text stage label ("requested", "opening-window", "waiting-capabilities-…", "rendered",
     * and so on) that is only read by runtimeSmokeExportWindowDiagnostics.
     */
    private static String runtimeSmokeExportWindowPhase = "idle";
    /**
     * Counts frames in which render() reached ImGui.begin since the last open(). A non-zero value
     * lets render() tell "never opened" apart from "opened but not yet shown".
     */
    private static int runtimeSmokeExportWindowRenderAttempts = 0;
    /**
     * Consecutive fully rendered frames. It resets to 0 whenever capabilities are not ready or the
     * window is closed or collapsed before its first render.
     */
    private static int runtimeSmokeExportWindowRenderedFrames = 0;
    /**
     * Once set by runtimeSmokeUseDesignReferencePreflight, it stays true until the next open()
     * clears it, so every render in between swaps in the fixed example preflight.
     */
    private static boolean runtimeSmokeDesignReferencePreflight = false;
    /**
     * Guards maybeRequestFfmpegSetupPopupOnce so that the setup popup is requested at most once
     * per open() while setup is still required.
     */
    private static boolean ffmpegSetupPopupRequestedForOpen = false;
    /**
     * Number of consecutive rendered frames required before the smoke check reports success.
     */
    private static final int RUNTIME_SMOKE_STABLE_RENDER_FRAMES = 20;
    /**
     * The last aspect ratio the export resolution was synced to or from. It stops a reopen from
     * overwriting a user's resolution override for the same aspect ratio.
     */
    private static AspectRatio lastCustomAspectRatio = null;
    /**
     * Export range as {start, end} in replay ticks. -1 in either slot means "not yet seeded", and
     * renderRangeFallbackChain then fills it with 0 to the replay's total length.
     */
    private static final int[] startEndTick = {-1, -1};

    /**
     * Icon glyph strings passed through ImGuiHelper.iconOrEmpty. Most call sites test for an empty
     * result and then draw text alone or a fallback such as "x".
     */
    private static final String ICON_SHOT_CONTEXT = "\ue8da";

    private static final String ICON_PROFILE = "\ue838";

    private static final String ICON_RENDER_SETTINGS = "\ue429";

    private static final String ICON_OUTPUT_FORMAT = "\ue161";

    private static final String ICON_AUDIO = "\ue3a1";

    private static final String ICON_BATCH_QUEUE = "\ue03b";

    private static final String ICON_SECTION_ATTENTION = "\ue002";

    private static final String ICON_CHECK_ERROR = "\ue000";

    private static final String ICON_MODE_VIDEO = "\ue02c";
    private static final String ICON_MODE_PNG_SEQUENCE = "\ue413";
    private static final String ICON_MODE_BATCH_STILLS = "\ue43c";
    private static final String ICON_MODE_SINGLE_FRAME = "\ue412";
    private static final String ICON_RANGE_LOCKED = "\ue897";
    private static final String ICON_RANGE_UNLOCK = "\ue898";
    private static final String ICON_CLOSE = "\ue5cd";

    /**
     * Must be declared before selectedExportProfile and profileDisplayOrder, whose static
     * initializers read it through indexOfExportProfile and exportProfiles.length.
     */
    private static final ExportProfile[] exportProfiles = ExportProfile.seedProfiles()
            .toArray(ExportProfile[]::new);
    /**
     * Index i of this array is read everywhere as the display name of exportProfiles[i], so the
     * two arrays must stay aligned.
     */
    private static final String[] exportProfileNames = ExportProfile.seedProfiles().stream()
            .map(ExportProfile::displayName)
            .toArray(String[]::new);
    /**
     * Holds a display index into profileDisplayNames, not a seed index. At class load the display
     * order is the identity, so the seed index of CUSTOM doubles as its display index.
     */
    private static final int[] selectedExportProfile = new int[]{indexOfExportProfile(ExportProfile.CUSTOM)};
    /**
     * Warnings returned by the last applied profile. They are replaced on each profile pick,
     * logged, and cleared by open().
     */
    private static java.util.List<String> exportProfileWarnings = java.util.List.of();
    /**
     * Maps a display position to a seed profile index. Recomputed by open() so that the last-used
     * seed profile comes first.
     */
    private static int[] profileDisplayOrder = mruProfileOrder(exportProfiles.length, -1);
    /**
     * Profile names in display order, rebuilt from profileDisplayOrder in open(). It is the label
     * array for the profile combo.
     */
    private static String[] profileDisplayNames = exportProfileNames.clone();
    /**
     * Editable bitrate text. Edits reach config.internalExport.bitrate only when a quality preset,
     * a profile or the bitrate field commits them. createExportSettings reads this buffer
     * directly.
     */
    private static final ImString bitrate = ImGuiHelper.createResizableImString("20m");
    /**
     * Name for a queued job, prefilled with a numbered default each time the queue popup is
     * opened.
     */
    private static final ImString jobName = ImGuiHelper.createResizableImString("");
    /**
     * PNG-sequence filename pattern. It is edited in the output-format card, may be overwritten by
     * a profile, and is passed to StartExportCommit.
     */
    private static final ImString pngSequenceFormat = ImGuiHelper.createResizableImString("%04d");
    /**
     * The user's acknowledgement of a preflight that requires confirmation. While it is false,
     * such a preflight blocks export. open() resets it.
     */
    private static final ImBoolean compatibilityOverrideConfirmed = new ImBoolean(false);
    /**
     * Current capture mode. It drives which cards, labels and commit paths are used.
     */
    private static StartExportCaptureMode captureMode = StartExportCaptureMode.VIDEO;
    /**
     * Mirrors captureMode == BATCH_STILLS. It survives between opens and feeds
     * StartExportCaptureMode.initialMode in open().
     */
    private static boolean batchStills = false;
    /**
     * Planned number of batch stills, recomputed every frame while batchStills is on. A value of 0
     * blocks export.
     */
    private static int batchStillCount = 0;
    // Single-frame tick input; -1 = seed from the live replay tick.
    private static final int[] frameTick = new int[]{-1};
    // True once the operator explicitly unlocks the active-shot range.
    private static boolean shotRangeUnlocked = false;
    // The range was prefilled from a clip.
    private static boolean openedFromClip = false;
    // Delivery mode: false = one export, true = one queued job per selected profile.
    private static boolean batchQueueDelivery = false;
    // Seed profiles included in the batch queue.
    private static final EnumSet<ExportProfile> batchProfiles =
            EnumSet.noneOf(ExportProfile.class);
    // Section id a "Review" button asked to scroll into view.
    private static @Nullable String pendingSectionScroll = null;
    // Section ids carrying a live issue (recomputed per frame).
    private static Set<String> sectionsWithIssues = Set.of();

    /**
     * Comma-separated ids of loaded mods from potentialIncompatibleMods, or null when none is
     * loaded. Recomputed on each open request.
     */
    private static String installedIncompatibleModsString = null;
    /**
     * Mod ids checked with ModList.isLoaded when the window opens.
     */
    private static final List<String> potentialIncompatibleMods = List.of(
            "g4mespeed",
            "feather"
    );

    static {
        // Limits bitrate typing to digits and the k, m and b suffix letters, so the field cannot
        // hold other characters.
        bitrate.inputData.allowedChars = "0123456789kmb";
    }

    /** One export-checklist line; a blocker disables the button. */
    private record ExportCheck(String message, boolean blocker, @Nullable String sectionId) {
        /**
         * Null means the issue has no section: issueSections skips it, and the banner draws no
         * Review button for it.
         */
        public @Nullable String sectionId() {
            return sectionId;
        }
    }

    /**
     * Per-frame entry point, safe to call every frame. It returns early while the window is closed
     * and draws only a status panel until ffmpeg capabilities are READY.
     */
    public static void render() {
        EditorState editorState = EditorStateManager.getCurrent();
        // One-time work for a fresh open: rescan mods, apply forced export defaults, validate the
        // settings shape, and adopt a custom aspect ratio's resolution.
        if (open) {
            // Reset before rescanning so that a mod unloaded since the last open no longer shows.
            // With two matches, the result is the first id, ", ", then the second.
            installedIncompatibleModsString = null;
            for (String potentialIncompatibleMod : potentialIncompatibleMods) {
                if (ModList.get().isLoaded(potentialIncompatibleMod)) {
                    if (installedIncompatibleModsString == null) {
                        installedIncompatibleModsString = potentialIncompatibleMod;
                    } else {
                        installedIncompatibleModsString += ", " + potentialIncompatibleMod;
                    }
                }
            }
            // Forced defaults are reapplied to internalExport on each open, before validateShape,
            // so the window never starts from a shape the validator would reject.
            FlashReplayConfigV1 config = FlashReplay.getConfig();
            config.forceDefaultExportSettings.apply(config.internalExport);
            config.internalExport.validateShape();
            syncExportResolutionFromActiveAspectRatio(editorState, config);
            close = false;
            open = false;
        }

        // If the window was requested but closed before it ever rendered, record that for the
        // smoke diagnostics.
        if (!modalOpen.get()) {
            if (!runtimeSmokeExportWindowRendered && runtimeSmokeExportWindowRenderAttempts > 0) {
                runtimeSmokeExportWindowPhase = "window-not-open";
                runtimeSmokeExportWindowRenderedFrames = 0;
            }
            return;
        }

        // Counted only once modalOpen is true, so attempts > 0 means an open request reached this
        // frame.
        runtimeSmokeExportWindowRenderAttempts++;
        runtimeSmokeExportWindowPhase = "opening-window";
        float uiScale = ReplayUI.getUiScale();
        ImGuiViewport viewport = ImGui.getMainViewport();
        // Height is capped by the viewport via modalMaxHeight. The same cap is reused below as the
        // maximum height constraint.
        float modalMaxHeight = StartExportLayout.modalMaxHeight(viewport.getSizeY(), uiScale);
        float modalHeight = StartExportLayout.modalHeight(modalMaxHeight, uiScale);
        // Pivot (0.5, 0.5) makes the point the window's centre, offset 64 scaled units down-right
        // of the viewport centre. Appearing means the user's later moves are kept.
        ImGui.setNextWindowPos(
            viewport.getCenterX() + ReplayUI.scaleUi(64),
            viewport.getCenterY() + ReplayUI.scaleUi(64),
            ImGuiCond.Appearing,
            0.5f,
            0.5f
        );
        ImGui.setNextWindowSize(StartExportLayout.modalWidth(uiScale), modalHeight, ImGuiCond.Appearing);
        // The minimum height is 200 scaled units, and both widths come from StartExportLayout, so
        // resizing stays within the layout's bounds.
        ImGui.setNextWindowSizeConstraints(
            StartExportLayout.modalMinWidth(uiScale),
            ReplayUI.scaleUi(200),
            StartExportLayout.modalMaxWidth(uiScale),
            modalMaxHeight
        );
        // The text after "###" is the ImGui id, so the window keeps its position and size when the
        // translated title changes.
        boolean windowVisible = ImGui.begin(
            I18n.get("flashreplay.start_export") + "###StartExport",
            modalOpen,
            ImGuiWindowFlags.NoFocusOnAppearing
        );
        if (windowVisible) {
            runtimeSmokeExportWindowPhase = "window-begun";
            // ImGui.end must still be called here because begin was called, even though nothing is
            // drawn this frame.
            if (close) {
                close = false;
                open = false;
                modalOpen.set(false);
                ImGui.end();
                return;
            }

            FlashReplayConfigV1 config = FlashReplay.getConfig();
            // Reserve the modal's content width so it never collapses to a narrow empty box.
            reserveExportModalWidth(uiScale);

            // The header's close button takes the same path as the close flag, so no other control
            // is drawn this frame.
            if (renderModalHeader(uiScale)) {
                close = false;
                open = false;
                modalOpen.set(false);
                ImGui.end();
                return;
            }

            // NOT_STARTED triggers a warm-up, and the state is re-read in case warming up moves it
            // on synchronously.
            FfmpegExportCapabilities.State capabilitiesState = FfmpegExportCapabilities.currentState();
            if (capabilitiesState.status() == FfmpegExportCapabilities.Status.NOT_STARTED) {
                FfmpegExportCapabilities.warmUp();
                capabilitiesState = FfmpegExportCapabilities.currentState();
            }

            // Any status other than READY, including loading and failure, ends here, and the
            // rendered-frame streak restarts from zero.
            if (capabilitiesState.status() != FfmpegExportCapabilities.Status.READY) {
                runtimeSmokeExportWindowPhase = "waiting-capabilities-" + capabilitiesState.status();
                runtimeSmokeExportWindowRenderedFrames = 0;
                maybeRequestFfmpegSetupPopupOnce();
                // Without a ready snapshot, show the status and stop before rendering
                // any format, encoder, codec, audio or queue controls.
                renderExportCapabilitiesStatus(capabilitiesState);
                ImGui.end();
                return;
            }

            // From here on the snapshot is known to be ready. The rail and the pane read
            // containers, codecs, encoders and audio codecs from it.
            FfmpegExportCapabilitySnapshot capabilities = capabilitiesState.snapshot();
            open = false;
            runtimeSmokeExportWindowRendered = true;
            runtimeSmokeExportWindowRenderedFrames++;
            runtimeSmokeExportWindowPhase = "rendered";
            // Recounted every frame so that range or keyframe edits update the still count, and
            // with it the zero-stills blocker, immediately.
            if (batchStills) {
                batchStillCount = currentBatchStillCount(editorState);
            }
            // The context carries the current startEndTick and whether a shader pack is chosen
            // while IrisApiWrapper reports no Iris, then adds active chunk residency.
            StartExportPreflight.Context preflightContext = StartExportPreflight.withActiveReplayChunkResidency(
                    StartExportPreflight.Context.ready(capabilities)
                            .withRange(startEndTick)
                            .withShaderCompatibilityFallback(shaderCompatibilityFallbackActive(config)));
            StartExportPreflight preflight = StartExportPreflight.forInternalExport(
                    config.internalExport,
                    preflightContext,
                    StartExportCompatibilityPreflight.forActiveReplayExport());
            // Runtime smoke design-reference mode replaces the warnings with fixed examples.
            if (runtimeSmokeDesignReferencePreflight) {
                preflight = designReferencePreflight(preflight);
            }
            // Checks and their issue sections are rebuilt every frame, so an issue's attention
            // icon disappears as soon as the preflight stops reporting it.
            List<ExportCheck> checks = buildExportChecks(preflight);
            sectionsWithIssues = issueSections(checks);
            // Either way the window is closed with ImGui.end. A false result only means the pane
            // stopped early because no container was available.
            if (!renderExportSettingsSurface(editorState, config, capabilities, preflight, checks, uiScale, modalHeight)) {
                ImGui.end();
                return;
            }
        } else if (!runtimeSmokeExportWindowRendered && runtimeSmokeExportWindowRenderAttempts > 0) {
            runtimeSmokeExportWindowPhase = "window-collapsed";
            runtimeSmokeExportWindowRenderedFrames = 0;
        }
        ImGui.end();
    }

    /**
     * Wraps renderExportOptionsBody in a child of fixed height from StartExportLayout, so the
     * option cards scroll inside it instead of growing the window.
     */
    private static boolean renderScrollableExportOptions(
            EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            StartExportPreflight preflight,
            List<ExportCheck> checks,
            float uiScale,
            float modalHeight
    ) {
        float optionsHeight = StartExportLayout.optionsScrollHeight(modalHeight, uiScale);
        ImGui.beginChild("##StartExportOptions", 0, optionsHeight, false, 0);
        boolean optionsReady = renderExportOptionsBody(editorState, config, capabilities, preflight, checks, uiScale);
        ImGui.endChild();
        return optionsReady;
    }

    /**
     * A left rail (mode cards, shot-context range, flags, footer actions) beside
     * the settings pane, followed by the queued-job popup.
     */
    private static boolean renderExportSettingsSurface(
            EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            StartExportPreflight preflight,
            List<ExportCheck> checks,
            float uiScale,
            float modalHeight
    ) {
        // Simple studio mode hides batch delivery, so any earlier batch selection is dropped to
        // keep the blocked flags below consistent.
        StudioMode studioMode = config.interfaceOptions.studioMode();
        boolean advancedVisible = studioMode != StudioMode.SIMPLE;
        if (!advancedVisible) {
            batchQueueDelivery = false;
        }
        // Runs before the blocked flags are computed so that they see the snapped container rather
        // than a stale one.
        normalizeFormatSelection(config, capabilities);
        // Without a container there is nothing to mux audio into, so recording is switched off in
        // the config. This is not saved here.
        if (captureMode.usesOutputFormat() && config.internalExport.container == null) {
            config.internalExport.recordAudio = false;
        }
        config.internalExport.ensureAudioCodec();
        // Export is blocked by: a BLOCKED preflight, an unconfirmed confirmation requirement,
        // batch stills with zero planned stills, or an output-format mode with no container.
        boolean exportBlocked = preflight.status() == StartExportPreflight.Status.BLOCKED
                || (preflight.requiresConfirmation() && !compatibilityOverrideConfirmed.get())
                || (batchStills && batchStillCount == 0)
                || (captureMode.usesOutputFormat() && config.internalExport.container == null);
        // Batch-queue delivery additionally needs at least one selected profile.
        boolean queueBlocked = exportBlocked
                || (batchQueueDelivery && captureMode != StartExportCaptureMode.SINGLE_FRAME
                && batchProfiles.isEmpty());

        // Leaves 58 scaled units below the surface for the header, but never drops under 360
        // units.
        float surfaceHeight = Math.max(ReplayUI.scaleUi(360), modalHeight - ReplayUI.scaleUi(58));
        ImGui.beginChild("##StartExportSurface", 0, surfaceHeight, false, 0);

        // The rail takes 34% of the available width, at least 220 units, capped by sideRailWidth.
        // With 900 units available this gives 306, unless the cap is smaller.
        float railWidth = Math.min(
                StartExportLayout.sideRailWidth(uiScale),
                Math.max(ReplayUI.scaleUi(220), ImGui.getContentRegionAvailX() * 0.34f)
        );
        ImGui.beginChild("##StartExportRail", railWidth, surfaceHeight, true, 0);
        renderExportStartRail(editorState, config, capabilities, preflight, exportBlocked, queueBlocked, uiScale);
        // Begun in the rail, where its button opens it, so both use the rail's id stack.
        renderQueuedJobPopup(config, capabilities, queueBlocked, exportBlocked, preflight, uiScale);
        ImGui.endChild();

        // The pane fills the rest of the row but never shrinks below 360 units, even if that
        // overflows.
        ImGui.sameLine(0, StartExportLayout.surfaceGap(uiScale));
        float paneWidth = Math.max(ReplayUI.scaleUi(360), ImGui.getContentRegionAvailX());
        ImGui.beginChild("##StartExportSettingsPane", paneWidth, surfaceHeight, true, 0);
        boolean ready = renderExportSettingsPane(editorState, config, capabilities, preflight, checks, advancedVisible, uiScale);
        ImGui.endChild();

        // Closes the outer surface child opened above. The rail and pane children were closed
        // separately.
        ImGui.endChild();

        return ready;
    }

    /**
     * Top-down rail: title, mode cards, range, flags, then the blocker note and the queue and
     * export buttons at the foot.
     */
    private static void renderExportStartRail(
            @Nullable EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            StartExportPreflight preflight,
            boolean exportBlocked,
            boolean queueBlocked,
            float uiScale
    ) {
        renderRailTitle(uiScale);

        ImGui.dummy(0, StartExportLayout.sectionGap(uiScale));
        renderVideoImageModeCards(config, capabilities, uiScale);

        ImGui.dummy(0, StartExportLayout.sectionGap(uiScale));
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, I18n.get("flashreplay.export.section.shot_context"));
        renderRangeFallbackChain(editorState, uiScale);

        ImGui.dummy(0, StartExportLayout.sectionGap(uiScale));
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, I18n.get("flashreplay.export.flags"));
        renderRailFlags(config, editorState);

        // Footer actions sit at the rail's foot when there is room; otherwise
        // they simply follow the content.
        float reservedFooter = ReplayUI.scaleUi(118);
        // If the content already reaches the footer area, the cursor is not moved up, which would
        // overlap earlier items. A gap is added instead.
        float footerY = ImGui.getWindowHeight() - reservedFooter;
        if (ImGui.getCursorPosY() < footerY) {
            ImGui.setCursorPosY(footerY);
        } else {
            ImGui.dummy(0, StartExportLayout.sectionGap(uiScale));
        }
        // Draws a blocker message just above the buttons, so it appears before the disabled
        // buttons it explains.
        renderFooterBlocker(preflight, exportBlocked, uiScale);
        float width = Math.max(ReplayUI.scaleUi(160), ImGui.getContentRegionAvailX());
        // ImGui reports no clicks while disabled, and the click check repeats !queueBlocked as a
        // second guard.
        if (queueBlocked) {
            ImGui.beginDisabled();
        }
        if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.add_to_queue"), width, StartExportLayout.primaryActionHeight(uiScale)) && !queueBlocked) {
            // The default job name is numbered one past ExportJobQueue.count(). It is set only
            // when the popup opens, so the user's edits inside the popup are kept.
            jobName.set(I18n.get("flashreplay.job_n", ExportJobQueue.count() + 1));
            ImGui.openPopup("QueuedJobName");
        }
        if (queueBlocked) {
            ImGui.endDisabled();
            // When export itself is blocked, that reason wins. Otherwise queueing is blocked only
            // because batch delivery has no selected profile.
            ImGuiHelper.tooltip(exportBlocked
                    ? blockedReason(preflight)
                    : I18n.get("flashreplay.export.batch_profiles_none"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        // Disabled on the same exportBlocked flag, and the tooltip uses blockedReason so the hover
        // text names the first cause.
        if (exportBlocked) {
            ImGui.beginDisabled();
        }
        // The label names what will be exported. The click is ignored while blocked, and the
        // export itself starts asynchronously.
        if (ReplayUIButtons.primaryButton(startExportButtonLabel(config), width, StartExportLayout.primaryActionHeight(uiScale)) && !exportBlocked) {
            startImmediateExport(config, capabilities);
        }
        if (exportBlocked) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(blockedReason(preflight), ImGuiHoveredFlags.AllowWhenDisabled);
        }
    }

    /**
     * The close button sets close instead of closing directly, so render() shuts the window on its
     * next visible frame.
     */
    private static void renderRailTitle(float uiScale) {
        float lineHeight = ImGui.getTextLineHeight();
        String icon = ImGuiHelper.iconOrEmpty(ICON_SHOT_CONTEXT);
        if (!icon.isEmpty()) {
            ImGui.textColored(ReplayUIPalette.TEXT_MUTED, icon);
            ImGui.sameLine(0, ReplayUI.scaleUi(8));
        }
        ImGui.textColored(ReplayUIPalette.TEXT_PRIMARY, I18n.get("flashreplay.start_export"));
        // Pushes the close button to 18 scaled units from the right edge. The offset is clamped at
        // 0 so a narrow rail cannot give a negative position.
        ImGui.sameLine(Math.max(0f, ImGui.getContentRegionAvailX() - ReplayUI.scaleUi(18)), 0);
        String closeIcon = ImGuiHelper.iconOrEmpty(ICON_CLOSE);
        if (ReplayUIButtons.ghost((closeIcon.isEmpty() ? "x" : closeIcon) + "##StartExportRailClose", lineHeight, lineHeight)) {
            close = true;
        }
    }

    /**
     * Only two cards: Video, and Image, which stands for every non-video mode. Clicking Image
     * always switches to PNG_SEQUENCE, and the image card's combo then refines the mode.
     */
    private static void renderVideoImageModeCards(
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            float uiScale
    ) {
        float gap = ReplayUI.scaleUi(10);
        // Two equal columns with a 10-unit gap. With 300 units available, each card is 145 units
        // wide.
        float width = (ImGui.getContentRegionAvailX() - gap) / 2f;
        boolean videoSelected = captureMode == StartExportCaptureMode.VIDEO;
        if (renderModeCard(
                "StartExportModeVideo",
                ICON_MODE_VIDEO,
                I18n.get("flashreplay.start_export.mode.video"),
                videoSelected,
                width,
                StartExportLayout.modeTileHeight(uiScale)
        )) {
            setCaptureMode(StartExportCaptureMode.VIDEO, config, capabilities);
        }
        ImGui.sameLine(0, gap);
        boolean imageSelected = captureMode != StartExportCaptureMode.VIDEO;
        if (renderModeCard(
                "StartExportModeImage",
                ICON_MODE_SINGLE_FRAME,
                I18n.get("flashreplay.start_export.mode.image"),
                imageSelected,
                width,
                StartExportLayout.modeTileHeight(uiScale)
        )) {
            setCaptureMode(StartExportCaptureMode.PNG_SEQUENCE, config, capabilities);
        }
    }

    /**
     * Draws the card itself over an invisible button and returns that button's click, so the whole
     * card is the hit area.
     */
    private static boolean renderModeCard(
            String id,
            String iconGlyph,
            String label,
            boolean selected,
            float width,
            float height
    ) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        boolean clicked = ImGui.invisibleButton("##" + id, width, height);
        boolean hovered = ImGui.isItemHovered();
        int fill = selected
                ? ReplayUIPalette.FRAME_BG_ACTIVE
                : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.FRAME_BG;
        int border = selected ? ReplayUIPalette.ACCENT : ReplayUIPalette.BORDER;
        int text = selected || hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
        drawList.addRectFilled(x, y, x + width, y + height, fill, ReplayUI.scaleUi(4));
        drawList.addRect(x, y, x + width, y + height, border, ReplayUI.scaleUi(4));
        String icon = ImGuiHelper.iconOrEmpty(iconGlyph);
        float line = ImGui.getTextLineHeight();
        // Centres one line of text, or an icon plus label block counted as 2.2 line heights,
        // inside the card height.
        float textY = y + (height - line * (icon.isEmpty() ? 1f : 2.2f)) / 2f;
        if (!icon.isEmpty()) {
            drawList.addText(x + (width - ImGuiHelper.calcTextWidth(icon)) / 2f, textY, text, icon);
            textY += line + ReplayUI.scaleUi(5);
        }
        drawList.addText(x + (width - ImGuiHelper.calcTextWidth(label)) / 2f, textY, text, label);
        return clicked;
    }

    /**
     * Transparent sky needs an editor state with sky rendering off. Otherwise the flag is forced
     * false every frame without a save.
     */
    private static void renderRailFlags(FlashReplayConfigV1 config, @Nullable EditorState editorState) {
        boolean canTransparentSky = editorState != null && !editorState.replayVisuals.renderSky;
        if (!canTransparentSky) {
            config.internalExport.transparentBackground = false;
            ImGui.beginDisabled();
        }
        // ReplayUICheckbox reports a click rather than a new value, so the config field is toggled
        // by hand and then saved.
        if (ReplayUICheckbox.render(
                "##ExportRailTransparentSky",
                I18n.get("flashreplay.transparent_sky"),
                config.internalExport.transparentBackground
        ) && canTransparentSky) {
            config.internalExport.transparentBackground = !config.internalExport.transparentBackground;
            config.delayedSaveToDefaultFolder();
        }
        if (!canTransparentSky) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.transparent_sky_requires_sky_off"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        if (ReplayUICheckbox.render(
                "##ExportRailResetRng",
                I18n.get("flashreplay.reset_rng"),
                config.internalExport.resetRng
        )) {
            config.internalExport.resetRng = !config.internalExport.resetRng;
            config.delayedSaveToDefaultFolder();
        }
        if (ReplayUICheckbox.render(
                "##ExportRailSsaa",
                I18n.get("flashreplay.ssaa"),
                config.internalExport.ssaa
        )) {
            config.internalExport.ssaa = !config.internalExport.ssaa;
            config.delayedSaveToDefaultFolder();
        }
        if (ReplayUICheckbox.render(
                "##ExportRailNoGui",
                I18n.get("flashreplay.no_gui"),
                config.internalExport.noGui
        )) {
            config.internalExport.noGui = !config.internalExport.noGui;
            config.delayedSaveToDefaultFolder();
        }
    }

    /**
     * Returns false only when an output-format mode has no container. In that case the error line
     * replaces all cards.
     */
    private static boolean renderExportSettingsPane(
            EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            StartExportPreflight preflight,
            List<ExportCheck> checks,
            boolean advancedVisible,
            float uiScale
    ) {
        renderValidationBanner(preflight, checks);
        if (captureMode.usesOutputFormat() && config.internalExport.container == null) {
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.no_supported_containers_found"));
            return false;
        }
        // A null codec list is treated as empty, so the audio helpers below receive an array.
        AudioCodec[] supportedAudioCodecs = capabilities.audioCodecs(config.internalExport.container);
        if (supportedAudioCodecs == null) {
            supportedAudioCodecs = new AudioCodec[0];
        }
        boolean renderAudio = shouldRenderAudioSection(captureMode, supportedAudioCodecs);
        // Captured before recording is forced off, so the "unsupported" notice can still tell that
        // the user asked for audio.
        boolean recordAudioRequested = config.internalExport.recordAudio;
        if (!renderAudio) {
            config.internalExport.recordAudio = false;
        }

        renderExportSummaryPanel(config, uiScale);
        if (shouldShowAudioUnsupportedNotice(captureMode, supportedAudioCodecs, recordAudioRequested)) {
            renderAudioUnsupportedNotice(uiScale);
        }
        if (shouldShowAudioOffNotice(captureMode, supportedAudioCodecs, config.internalExport.recordAudio)) {
            renderAudioOffNotice(config, uiScale);
        }

        // The profile card starts collapsed.
        cardSection("StartExport_Profile", I18n.get("flashreplay.export_profile"), ICON_PROFILE, false, uiScale,
                () -> renderExportProfileSelector(config, capabilities, uiScale));

        // The video render-settings card passes includeFlags = false because the rail already
        // shows the same render flags.
        if (captureMode == StartExportCaptureMode.VIDEO) {
            cardSection("StartExport_RenderSettings", I18n.get("flashreplay.export.section.render_settings"), ICON_RENDER_SETTINGS, true, uiScale,
                    () -> renderRenderSettingsSection(editorState, config, uiScale, false));

            // Output format is only shown outside Simple mode.
            if (advancedVisible) {
                // Also passes includeTransparentSky = false, since the rail owns that checkbox.
                cardSection("StartExport_OutputFormat", I18n.get("flashreplay.export.section.output_format"), ICON_OUTPUT_FORMAT, true, uiScale,
                        () -> renderVideoOptions(editorState, config, capabilities, uiScale, false));
            }

            // Copied into an effectively final local so that the card lambda can capture it.
            if (renderAudio) {
                AudioCodec[] audioCodecs = supportedAudioCodecs;
                cardSection("StartExport_Audio", I18n.get("flashreplay.export.section.audio"), ICON_AUDIO, true, uiScale,
                        () -> renderAudioSection(editorState, config, audioCodecs, uiScale));
            }
        } else {
            // Non-video modes share one image settings card with a fixed PNG format and RGB colour
            // space shown as text.
            cardSection("StartExport_ImageSettings", I18n.get("flashreplay.export.section.render_settings"), ICON_MODE_SINGLE_FRAME, true, uiScale,
                    () -> renderImageRenderSettings(editorState, config, capabilities, uiScale));
            // Only a PNG sequence gets an output-format card, where just the filename pattern is
            // editable.
            if (captureMode == StartExportCaptureMode.PNG_SEQUENCE) {
                cardSection("StartExport_OutputFormat", I18n.get("flashreplay.export.section.output_format"), ICON_OUTPUT_FORMAT, true, uiScale,
                        () -> renderVideoOptions(editorState, config, capabilities, uiScale, false));
            }
        }

        // Batch delivery is ignored for single frames, and the card needs both a non-Simple mode
        // and batch delivery.
        if (advancedVisible && batchQueueDelivery && captureMode != StartExportCaptureMode.SINGLE_FRAME) {
            cardSection("StartExport_BatchQueue", I18n.get("flashreplay.export.section.batch_queue"), ICON_BATCH_QUEUE, true, uiScale,
                    StartExportWindow::renderBatchQueueSection);
        }

        // Lists the loaded ids from potentialIncompatibleMods in the error colour. Text wrapping
        // keeps long lists inside the pane.
        if (installedIncompatibleModsString != null) {
            ImGuiHelper.separatorWithText(I18n.get("flashreplay.incompatible_with_exporting"));
            ImGui.textWrapped(I18n.get("flashreplay.incompatible_with_exporting_description"));
            ImGui.pushTextWrapPos();
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, installedIncompatibleModsString);
            ImGui.popTextWrapPos();
        }
        return true;
    }

    /**
     * If the property grid reports it is not visible, nothing in this card is drawn, including its
     * end call.
     */
    private static void renderImageRenderSettings(
            @Nullable EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            float uiScale
    ) {
        if (!ReplayUIPropertyGrid.begin("##StartExportImageRenderGrid")) {
            return;
        }
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.image.mode"), () -> renderImageModeCombo(config, capabilities));
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.preset"), () -> renderExportResolutionPreset(editorState, config));
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.image.format"),
                () -> ImGui.textColored(ReplayUIPalette.TEXT_MUTED, "PNG"));
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.resolution"), () -> {
            boolean changed = ImGuiHelper.inputInt("##ExportImageResolution", config.internalExport.resolution);
            // Runs every frame, not only on change, so an invalid resolution loaded from config is
            // corrected as soon as the card is shown.
            config.internalExport.validateResolution();
            if (changed) {
                config.delayedSaveToDefaultFolder();
            }
        });
        ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.image.color_space"),
                () -> ImGui.textColored(ReplayUIPalette.TEXT_MUTED, "RGB"));
        ReplayUIPropertyGrid.end();
    }

    /**
     * Lists only the three image modes. When captureMode is none of them, the combo shows PNG
     * sequence as selected.
     */
    private static void renderImageModeCombo(FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities) {
        StartExportCaptureMode[] modes = {
                StartExportCaptureMode.PNG_SEQUENCE,
                StartExportCaptureMode.BATCH_STILLS,
                StartExportCaptureMode.SINGLE_FRAME
        };
        String[] labels = {
                I18n.get("flashreplay.export.capture_mode.png_sequence"),
                I18n.get("flashreplay.export.capture_mode.batch_stills"),
                I18n.get("flashreplay.export.capture_mode.single_frame")
        };
        int current = 0;
        for (int i = 0; i < modes.length; i++) {
            if (captureMode == modes[i]) {
                current = i;
                break;
            }
        }
        int[] selected = new int[]{current};
        if (ReplayUICombo.combo("##ExportImageMode", selected, labels)) {
            setCaptureMode(modes[selected[0]], config, capabilities);
        }
    }

    /**
     * Fire-and-forget: settings are built asynchronously, and only a successful start closes the
     * window.
     */
    private static void startImmediateExport(FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities) {
        if (captureMode == StartExportCaptureMode.SINGLE_FRAME) {
            // A null name lets StartExportCommit choose the filename. frameTick holds the tick
            // chosen in the range section.
            StartExportCommit.createSingleFrameSettings(null, config, frameTick[0])
                .thenAccept(settings -> {
                    if (settings != null) {
                        // A null result means another export is already running. The window then
                        // stays open, and the request is only logged.
                        if (FlashReplay.startExportJobIfIdle(settings) != null) {
                            close = true;
                            // Bumped only after a job actually starts, together with a delayed
                            // config save.
                            Utils.exportSequenceCount++;
                            config.delayedSaveToDefaultFolder();
                        } else {
                            FlashReplay.LOGGER.warn("Ignoring single-frame export request because an export is already active");
                        }
                    }
                })
                .exceptionally(t -> {
                    // Logs and swallows the failure. close is not set, so the window stays open
                    // for another attempt.
                    FlashReplay.LOGGER.error("Async createSingleFrameSettings failed", t);
                    return null;
                });
        } else {
            createExportSettings(null, config, capabilities)
                .thenAccept(settings -> {
                    if (settings != null) {
                        if (FlashReplay.startExportJobIfIdle(settings) != null) {
                            close = true;
                            Utils.exportSequenceCount++;
                            config.delayedSaveToDefaultFolder();
                        } else {
                            FlashReplay.LOGGER.warn("Ignoring start export request because an export is already active");
                        }
                    }
                })
                .exceptionally(t -> {
                    FlashReplay.LOGGER.error("Async createExportSettings failed", t);
                    return null;
                });
        }
    }

    /**
     * Popup opened by the rail's queue button. It has three commit paths: batch profiles, single
     * frame, or a normal export, each adding to ExportJobQueue.
     */
    private static void renderQueuedJobPopup(
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            boolean queueBlocked,
            boolean exportBlocked,
            StartExportPreflight preflight,
            float uiScale
    ) {
        if (ImGuiHelper.beginPopup("QueuedJobName")) {
            ImGui.setNextItemWidth(StartExportLayout.queuePopupControlWidth(uiScale));
            ImGui.inputText(I18n.get("flashreplay.job_name"), jobName);
            if (queueBlocked) {
                ImGui.beginDisabled();
            }
            if (ReplayUIButtons.primaryButton(I18n.get("flashreplay.queue_job")) && !queueBlocked) {
                // One job per selected batch profile, all using the same name and the current
                // range.
                if (batchQueueDelivery && captureMode != StartExportCaptureMode.SINGLE_FRAME) {
                    StartExportCommit.createBatchQueueSettings(
                            ImGuiHelper.getString(jobName), config, selectedBatchProfiles(), capabilities, startEndTick)
                        .thenAccept(jobs -> {
                            // An empty job list queues nothing and leaves the window open.
                            // Otherwise all jobs are enqueued, and an overlay reports how many.
                            if (!jobs.isEmpty()) {
                                for (ExportSettings job : jobs) {
                                    ExportJobQueue.enqueue(job);
                                }
                                close = true;
                                Utils.exportSequenceCount++;
                                ReplayUI.setInfoOverlayShort(
                                        I18n.get("flashreplay.export.batch_queued_overlay", jobs.size()));
                            }
                        })
                        .exceptionally(t -> {
                            FlashReplay.LOGGER.error("Async createBatchQueueSettings failed", t);
                            return null;
                        });
                } else if (captureMode == StartExportCaptureMode.SINGLE_FRAME) {
                    // Uses the typed job name and the chosen frame tick. The job is queued rather
                    // than started.
                    StartExportCommit.createSingleFrameSettings(ImGuiHelper.getString(jobName), config, frameTick[0])
                        .thenAccept(settings -> {
                            if (settings != null) {
                                close = true;
                                Utils.exportSequenceCount++;
                                ExportJobQueue.enqueue(settings);
                            }
                        })
                        .exceptionally(t -> {
                            FlashReplay.LOGGER.error("Async createSingleFrameSettings failed", t);
                            return null;
                        });
                } else {
                    // A normal video or image-sequence job, queued under the typed name rather
                    // than started.
                    createExportSettings(ImGuiHelper.getString(jobName), config, capabilities)
                        .thenAccept(settings -> {
                            if (settings != null) {
                                close = true;
                                Utils.exportSequenceCount++;
                                ExportJobQueue.enqueue(settings);
                            }
                        })
                        .exceptionally(t -> {
                            FlashReplay.LOGGER.error("Async createExportSettings (queue) failed", t);
                            return null;
                        });
                }
            }
            if (queueBlocked) {
                ImGui.endDisabled();
                ImGuiHelper.tooltip(exportBlocked ? blockedReason(preflight)
                        : I18n.get("flashreplay.export.batch_profiles_none"), ImGuiHoveredFlags.AllowWhenDisabled);
            }
            // Puts the Back button on the same line only when its label fits in the remaining
            // width.
            ReplayUIButtons.sameLineIfFits(I18n.get("gui.back"));
            if (ReplayUIButtons.secondaryButton(I18n.get("gui.back"))) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }
    }

    /**
     * Draws the header band with the draw list, which does not move the cursor. It then places the
     * close button by hand and finally moves the cursor 8 units below the band.
     */
    private static boolean renderModalHeader(float uiScale) {
        float originCursorX = ImGui.getCursorPosX();
        float originCursorY = ImGui.getCursorPosY();
        float screenX = ImGui.getCursorScreenPosX();
        float screenY = ImGui.getCursorScreenPosY();
        float width = ImGui.getContentRegionAvailX();
        float headerHeight = ReplayUI.scaleUi(32);
        float padX = ReplayUI.scaleUi(8);
        float buttonSize = ReplayUI.scaleUi(24);
        float lineHeight = ImGui.getTextLineHeight();

        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(
                screenX,
                screenY,
                screenX + width,
                screenY + headerHeight,
                ReplayUIPalette.PANEL_BG
        );
        drawList.addLine(
                screenX,
                screenY + headerHeight,
                screenX + width,
                screenY + headerHeight,
                ReplayUIPalette.BORDER,
                1.0f
        );

        String icon = ImGuiHelper.iconOrEmpty(ICON_MODE_VIDEO);
        // An empty or blank breadcrumb falls back to the window title. Otherwise "Replay / Shot"
        // becomes "Replay > Shot".
        String title = ReplayUIBreadcrumb.activeLine();
        if (title == null || title.isBlank()) {
            title = I18n.get("flashreplay.start_export");
        } else {
            // Show breadcrumb separators as chevrons in the header.
            title = title.replace(" / ", " > ");
        }

        float textY = screenY + (headerHeight - lineHeight) / 2f;
        float textX = screenX + padX;
        if (!icon.isEmpty()) {
            drawList.addText(textX, textY, ReplayUIPalette.TEXT_MUTED, icon);
            textX += ImGuiHelper.calcTextWidth(icon) + ReplayUI.scaleUi(8);
        }
        drawList.addText(textX, textY, ReplayUIPalette.TEXT_PRIMARY, title);

        // Right-aligns the 24-unit button with padX margin and centres it vertically in the
        // 32-unit band. The x offset is clamped at 0.
        ImGui.setCursorPos(
                originCursorX + Math.max(0.0f, width - buttonSize - padX),
                originCursorY + (headerHeight - buttonSize) / 2f
        );
        String closeIcon = ImGuiHelper.iconOrEmpty(ICON_CLOSE);
        boolean closeClicked = ReplayUIButtons.ghost(
                (closeIcon.isEmpty() ? "x" : closeIcon) + "##StartExportClose",
                buttonSize,
                buttonSize
        );

        // Restores the cursor to the header's left edge, below the band, so the following content
        // starts there.
        ImGui.setCursorPos(originCursorX, originCursorY + headerHeight + ReplayUI.scaleUi(8));

        return closeClicked;
    }

    /**
     * Draws a one-unit line across the available width at the cursor without advancing it.
     */
    private static void renderModalFooterDivider(float uiScale) {
        float x0 = ImGui.getCursorScreenPosX();
        float y0 = ImGui.getCursorScreenPosY();
        float width = ImGui.getContentRegionAvailX();
        ImGui.getWindowDrawList().addLine(x0, y0, x0 + width, y0, ReplayUIPalette.BORDER, ReplayUI.scaleUi(1));
    }

    /** The audio section shows when the mode supports audio and the container has audio codecs. */
    static boolean shouldRenderAudioSection(StartExportCaptureMode mode, AudioCodec[] supportedAudioCodecs) {
        // Null-safe: a null mode or a null or empty codec list hides the section.
        return mode != null
                && mode.supportsAudio()
                && supportedAudioCodecs != null
                && supportedAudioCodecs.length > 0;
    }

    /** Audio is available but capture is off. */
    static boolean shouldShowAudioOffNotice(StartExportCaptureMode mode, AudioCodec[] supportedAudioCodecs, boolean recordAudio) {
        // Shown only when the section could be shown, so it never appears for a container that has
        // no audio codecs.
        return shouldRenderAudioSection(mode, supportedAudioCodecs) && !recordAudio;
    }

    /**
     * Audio was requested for a mode that supports it, but the container offers no
     * audio codec. This is a warning row, not a blocker, and has no enable action.
     */
    static boolean shouldShowAudioUnsupportedNotice(
            StartExportCaptureMode mode,
            AudioCodec[] supportedAudioCodecs,
            boolean recordAudioRequested
    ) {
        // Checks the flag the user requested before it was forced off, so it still fires after the
        // pane turned recording off.
        return mode != null
                && mode.supportsAudio()
                && (supportedAudioCodecs == null || supportedAudioCodecs.length == 0)
                && recordAudioRequested;
    }

    /**
     * A one-line warning box: translucent warning fill and border drawn first, then the text
     * placed inside it.
     */
    private static void renderAudioUnsupportedNotice(float uiScale) {
        float pad = ReplayUI.scaleUi(8);
        float width = Math.max(ReplayUI.scaleUi(120), ImGui.getContentRegionAvailX());
        float startX = ImGui.getCursorScreenPosX();
        float startY = ImGui.getCursorScreenPosY();
        float lineHeight = ImGui.getTextLineHeight();
        // Padding above and below one text line. Long translations rely on the wrap position but
        // are not measured into the height.
        float height = pad * 2.0f + lineHeight;
        ImGui.getWindowDrawList().addRectFilled(
                startX,
                startY,
                startX + width,
                startY + height,
                ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 24),
                ReplayUI.scaleUi(3)
        );
        ImGui.getWindowDrawList().addRect(
                startX,
                startY,
                startX + width,
                startY + height,
                ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 122),
                ReplayUI.scaleUi(3)
        );
        ImGui.setCursorScreenPos(startX + pad, startY + pad);
        ImGui.pushTextWrapPos(startX + width - pad);
        ImGui.textColored(
                ReplayUIPalette.STATUS_WARNING,
                ImGuiHelper.iconOrEmpty(ICON_SECTION_ATTENTION) + " "
                        + I18n.get("flashreplay.export.audio_unsupported_warning")
        );
        ImGui.popTextWrapPos();
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.audio_unsupported_tooltip"));
        // Moves the cursor to the box's bottom edge, because text was placed by screen position,
        // then adds the standard summary gap.
        ImGui.setCursorScreenPos(startX, startY + height);
        ImGui.dummy(0, StartExportLayout.summaryGap(uiScale));
    }

    /** Audio capture is off: shows a warning with a one-click enable action. */
    private static void renderAudioOffNotice(FlashReplayConfigV1 config, float uiScale) {
        // Like the unsupported notice, plus a button row. The height is three paddings, one text
        // line and the 24-unit button.
        float pad = ReplayUI.scaleUi(8);
        float width = Math.max(ReplayUI.scaleUi(120), ImGui.getContentRegionAvailX());
        float startX = ImGui.getCursorScreenPosX();
        float startY = ImGui.getCursorScreenPosY();
        float lineHeight = ImGui.getTextLineHeight();
        float preferredButtonWidth = Math.max(
                ReplayUI.scaleUi(96),
                ImGuiHelper.calcTextWidth(I18n.get("flashreplay.export.audio_enable")) + ReplayUI.scaleUi(24)
        );
        // Prefers the label width plus 24 units, at least 96, but never wider than the box
        // interior. For example, a 300-unit box and a 110-unit preference give min(max(72, 284),
        // 110) = 110.
        float buttonWidth = Math.min(Math.max(ReplayUI.scaleUi(72), width - pad * 2f), preferredButtonWidth);
        float buttonHeight = ReplayUI.scaleUi(24);
        float height = pad * 3.0f + lineHeight + buttonHeight;
        ImGui.getWindowDrawList().addRectFilled(
                startX,
                startY,
                startX + width,
                startY + height,
                ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 24),
                ReplayUI.scaleUi(3)
        );
        ImGui.getWindowDrawList().addRect(
                startX,
                startY,
                startX + width,
                startY + height,
                ReplayUIPalette.withAlpha(ReplayUIPalette.STATUS_WARNING, 122),
                ReplayUI.scaleUi(3)
        );
        ImGui.setCursorScreenPos(startX + pad, startY + pad);
        ImGui.pushTextWrapPos(startX + width - pad);
        ImGui.textColored(
                ReplayUIPalette.STATUS_WARNING,
                ImGuiHelper.iconOrEmpty(ICON_SECTION_ATTENTION) + " "
                        + I18n.get("flashreplay.export.audio_off_warning")
        );
        ImGui.popTextWrapPos();
        ImGui.setCursorScreenPos(startX + pad, startY + pad * 2.0f + lineHeight);
        if (ReplayUIButtons.secondaryButton(
                I18n.get("flashreplay.export.audio_enable"),
                buttonWidth,
                buttonHeight
        )) {
            // ensureAudioCodec runs right after enabling, so a codec is picked before the next
            // frame reads it.
            config.internalExport.recordAudio = true;
            config.internalExport.ensureAudioCodec();
            config.delayedSaveToDefaultFolder();
            ReplayUI.setInfoOverlayShort(
                    I18n.get("flashreplay.export.audio_enabled_overlay"));
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.audio_off_tooltip"));
        ImGui.setCursorScreenPos(startX, startY + height);
        ImGui.dummy(0, StartExportLayout.summaryGap(uiScale));
    }

    /**
     * Alternate single-column layout with a shot-context card at the top. It applies the same
     * Simple-mode, container and audio rules as the split settings pane.
     */
    private static boolean renderExportOptionsBody(
            EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            StartExportPreflight preflight,
            List<ExportCheck> checks,
            float uiScale
    ) {
        renderValidationBanner(preflight, checks);
        StudioMode studioMode = config.interfaceOptions.studioMode();
        boolean advancedVisible = studioMode != StudioMode.SIMPLE;
        if (!advancedVisible) {
            batchQueueDelivery = false;
        }
        normalizeFormatSelection(config, capabilities);
        // Here a missing container is reported with a gap before it, and recording is forced off
        // in the same step.
        if (captureMode.usesOutputFormat() && config.internalExport.container == null) {
            config.internalExport.recordAudio = false;
            ImGui.dummy(0, StartExportLayout.sectionGap(uiScale));
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.no_supported_containers_found"));
            return false;
        }
        config.internalExport.ensureAudioCodec();
        AudioCodec[] supportedAudioCodecs = capabilities.audioCodecs(config.internalExport.container);
        if (supportedAudioCodecs == null) {
            supportedAudioCodecs = new AudioCodec[0];
        }
        AudioCodec[] audioCodecs = supportedAudioCodecs;
        boolean renderAudio = shouldRenderAudioSection(captureMode, audioCodecs);
        boolean recordAudioRequested = config.internalExport.recordAudio;
        if (!renderAudio) {
            config.internalExport.recordAudio = false;
        }

        renderExportSummaryPanel(config, uiScale);
        if (shouldShowAudioUnsupportedNotice(captureMode, audioCodecs, recordAudioRequested)) {
            renderAudioUnsupportedNotice(uiScale);
        }
        if (shouldShowAudioOffNotice(captureMode, audioCodecs, config.internalExport.recordAudio)) {
            renderAudioOffNotice(config, uiScale);
        }

        // The shot-context card holds the capture-mode tiles, the delivery toggle and the range.
        cardSection("StartExport_ShotContext", I18n.get("flashreplay.export.section.shot_context"), ICON_SHOT_CONTEXT, true, uiScale,
                () -> renderShotContextSection(editorState, config, capabilities, advancedVisible, uiScale));
        cardSection("StartExport_Profile", I18n.get("flashreplay.export_profile"), ICON_PROFILE, false, uiScale,
                () -> renderExportProfileSelector(config, capabilities, uiScale));

        // Render settings and output format are hidden in Simple mode.
        if (advancedVisible) {
            cardSection("StartExport_RenderSettings", I18n.get("flashreplay.export.section.render_settings"), ICON_RENDER_SETTINGS, false, uiScale,
                    () -> renderRenderSettingsSection(editorState, config, uiScale));

            if (captureMode.usesOutputFormat()) {
                cardSection("StartExport_OutputFormat", I18n.get("flashreplay.export.section.output_format"), ICON_OUTPUT_FORMAT, false, uiScale,
                        () -> renderVideoOptions(editorState, config, capabilities, uiScale));
            }
        }

        // Opens by default while recording is off, so the off state is visible without expanding
        // the card.
        if (renderAudio) {
            // The audio card opens by default while recording is off.
            cardSection("StartExport_Audio", I18n.get("flashreplay.export.section.audio"), ICON_AUDIO, !config.internalExport.recordAudio, uiScale,
                    () -> renderAudioSection(editorState, config, audioCodecs, uiScale));
        } else {
            // Repeats the force-off for the case where the section is hidden, so the config never
            // records audio without a section for it.
            config.internalExport.recordAudio = false;
        }

        // The batch queue section is hidden in Simple mode.
        if (advancedVisible && batchQueueDelivery && captureMode != StartExportCaptureMode.SINGLE_FRAME) {
            cardSection("StartExport_BatchQueue", I18n.get("flashreplay.export.section.batch_queue"), ICON_BATCH_QUEUE, true, uiScale,
                    StartExportWindow::renderBatchQueueSection);
        }

        if (installedIncompatibleModsString != null) {
            ImGuiHelper.separatorWithText(I18n.get("flashreplay.incompatible_with_exporting"));
            ImGui.textWrapped(I18n.get("flashreplay.incompatible_with_exporting_description"));
            ImGui.pushTextWrapPos();
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, installedIncompatibleModsString);
            ImGui.popTextWrapPos();
        }
        return true;
    }

    /**
     * Collapsible branded section card whose icon turns into an attention mark
     * when live validation finds an issue anchored in that section.
     */
    private static void cardSection(
            String id,
            String label,
            String iconGlyph,
            boolean defaultOpen,
            float uiScale,
            Runnable body
    ) {
        // A pending Review jump forces this card open before it is begun. ImGui.setNextItemOpen
        // applies to the next tree item.
        boolean jumpTarget = id.equals(pendingSectionScroll);
        if (jumpTarget) {
            ImGui.setNextItemOpen(true);
        }
        // Any issue anchored here, even a warning, swaps the section's icon for the attention
        // glyph.
        String icon = sectionsWithIssues.contains(id) ? ICON_SECTION_ATTENTION : iconGlyph;
        boolean openSection = ImGuiHelper.beginBrandedSectionCard(id, label, icon, defaultOpen);
        if (jumpTarget) {
            // Scrolls the card's header to the top of the view, then clears the request so the
            // jump happens only once.
            ImGui.setScrollHereY(0.0f);
            pendingSectionScroll = null;
        }
        if (openSection) {
            body.run();
        }
        // Called whether the card is open or not, to pair with beginBrandedSectionCard.
        ImGuiHelper.endBrandedSection();
    }

    /**
     * Draws a bar for the range fields with the chosen range filled in the export
     * colour, proportional to the replay's total length.
     */
    private static void renderRangeEchoBar(@Nullable ReplayServer replayServer) {
        // Draws nothing without a replay server, with an unseeded start, or with a range whose end
        // is not after its start.
        if (replayServer == null || startEndTick[0] < 0 || startEndTick[1] <= startEndTick[0]) {
            return;
        }
        // A minimum of 1 avoids dividing by zero for an empty replay.
        int total = Math.max(1, replayServer.getTotalReplayTicks());
        float width = Math.max(40.0f, ImGui.getContentRegionAvailX() - ReplayUI.scaleUi(8));
        float barHeight = ReplayUI.scaleUi(10);
        float x0 = ImGui.getCursorScreenPosX();
        float y0 = ImGui.getCursorScreenPosY();
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x0, y0, x0 + width, y0 + barHeight, ReplayUIPalette.PANEL_DEEP, ReplayUI.scaleUi(3));
        // Fractions are capped at 1. With total 1000, range 250 to 500 and width 200, the fill
        // runs from x0 + 50 to x0 + 100.
        float from = x0 + width * Math.min(1f, (float) startEndTick[0] / total);
        float to = x0 + width * Math.min(1f, (float) startEndTick[1] / total);
        // The fill is at least 2 units wide, so a very short range is still visible. The end edge
        // uses the same widened x.
        drawList.addRectFilled(from, y0, Math.max(from + 2.0f, to), y0 + barHeight, ReplayUIPalette.TIMELINE_EXPORT_FILL_PROMINENT);
        drawList.addLine(from, y0, from, y0 + barHeight, ReplayUIPalette.TIMELINE_EXPORT_EDGE);
        drawList.addLine(Math.max(from + 2.0f, to), y0, Math.max(from + 2.0f, to), y0 + barHeight, ReplayUIPalette.TIMELINE_EXPORT_EDGE);
        drawList.addRect(x0, y0, x0 + width, y0 + barHeight, ReplayUIPalette.BORDER, ReplayUI.scaleUi(3));
        ImGui.dummy(width, barHeight);
    }

    /**
     * Static description of one capture-mode tile: its mode, icon glyph, and label and tooltip
     * translation keys.
     */
    private record CaptureModeTile(StartExportCaptureMode mode, String iconGlyph, String labelKey, String tooltipKey) {
    }

    // The primary button names what will be exported.
    private static String startExportButtonLabel(FlashReplayConfigV1 config) {
        // Exhaustive over the capture modes. The video label is given the container's text, or an
        // empty string when no container is set.
        return switch (captureMode) {
            case VIDEO -> I18n.get("flashreplay.start_export.video",
                    config.internalExport.container == null ? "" : config.internalExport.container.text());
            case PNG_SEQUENCE -> I18n.get("flashreplay.start_export.png_sequence");
            case BATCH_STILLS -> I18n.get("flashreplay.start_export.batch_stills");
            case SINGLE_FRAME -> I18n.get("flashreplay.start_export.single_frame");
        };
    }

    /**
     * The stills count and warning appear only in batch-stills mode, and the range or frame input
     * always follows.
     */
    private static void renderShotContextSection(
            EditorState editorState,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            boolean advancedVisible,
            float uiScale
    ) {
        ImGui.textColored(ReplayUIPalette.TEXT_MUTED, I18n.get("flashreplay.export.capture_mode"));
        renderCaptureModeTiles(config, capabilities, uiScale);
        if (captureMode == StartExportCaptureMode.BATCH_STILLS) {
            // Live count of planned batch stills.
            if (batchStillCount > 0) {
                ImGui.textColored(ReplayUIPalette.STATUS_INFO,
                        I18n.get("flashreplay.batch_stills_count", batchStillCount));
            } else {
                ImGui.textColored(ReplayUIPalette.STATUS_WARNING, I18n.get("flashreplay.batch_stills_none"));
            }
        }

        // The delivery toggle is hidden in Simple mode.
        if (advancedVisible) {
            renderDeliveryToggle();
        }

        ImGui.dummy(0, StartExportLayout.summaryGap(uiScale));
        renderRangeFallbackChain(editorState, uiScale);
    }

    // One clickable tile per capture mode, laid out in a single row.
    private static void renderCaptureModeTiles(FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities, float uiScale) {
        // Tile order follows CAPTURE_MODE_TILES. Widths split the row evenly: 400 units, 4 tiles
        // and a 4-unit gap give (400 − 12) / 4 = 97 units each.
        int columns = CAPTURE_MODE_TILES.length;
        float gap = ReplayUI.scaleUi(4);
        float totalWidth = ImGui.getContentRegionAvailX();
        float tileWidth = (totalWidth - gap * (columns - 1)) / columns;
        float tileHeight = ReplayUI.scaleUi(48);

        for (int i = 0; i < columns; i++) {
            CaptureModeTile tile = CAPTURE_MODE_TILES[i];
            if (i > 0) {
                ImGui.sameLine(0, gap);
            }
            // Clicking the tile that is already selected does nothing, so the container and frame
            // seeding are not redone.
            if (renderCaptureModeTile(tile, tileWidth, tileHeight) && captureMode != tile.mode()) {
                setCaptureMode(tile.mode(), config, capabilities);
            }
            ImGuiHelper.tooltip(I18n.get(tile.tooltipKey()));
        }
        ImGui.dummy(0, StartExportLayout.summaryGap(uiScale));
    }

    /**
     * Order of this array is the left-to-right tile order. The batch-stills tooltip uses its own
     * key outside the capture_mode group.
     */
    private static final CaptureModeTile[] CAPTURE_MODE_TILES = {
            new CaptureModeTile(StartExportCaptureMode.VIDEO, ICON_MODE_VIDEO,
                    "flashreplay.export.capture_mode.video", "flashreplay.export.capture_mode.video_tooltip"),
            new CaptureModeTile(StartExportCaptureMode.PNG_SEQUENCE, ICON_MODE_PNG_SEQUENCE,
                    "flashreplay.export.capture_mode.png_sequence", "flashreplay.export.capture_mode.png_sequence_tooltip"),
            new CaptureModeTile(StartExportCaptureMode.BATCH_STILLS, ICON_MODE_BATCH_STILLS,
                    "flashreplay.export.capture_mode.batch_stills", "flashreplay.batch_stills_tooltip"),
            new CaptureModeTile(StartExportCaptureMode.SINGLE_FRAME, ICON_MODE_SINGLE_FRAME,
                    "flashreplay.export.capture_mode.single_frame", "flashreplay.export.capture_mode.single_frame_tooltip")
    };

    /**
     * Same card drawing as renderModeCard, but with a fixed icon gap and the ACCENT_DEEP border
     * for the selected tile.
     */
    private static boolean renderCaptureModeTile(CaptureModeTile tile, float width, float height) {
        ImDrawList drawList = ImGui.getWindowDrawList();
        float rounding = ReplayUI.scaleUi(3);
        float originX = ImGui.getCursorScreenPosX();
        float originY = ImGui.getCursorScreenPosY();
        boolean selected = captureMode == tile.mode();
        boolean clicked = ImGui.invisibleButton("##CaptureMode_" + tile.mode().name(), width, height);
        boolean hovered = ImGui.isItemHovered();
        int fill = selected ? ReplayUIPalette.FRAME_BG_ACTIVE
                : hovered ? ReplayUIPalette.FRAME_BG_HOVERED : ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255);
        int border = selected ? ReplayUIPalette.ACCENT_DEEP : ReplayUIPalette.BORDER;
        int textColour = selected || hovered ? ReplayUIPalette.TEXT_PRIMARY : ReplayUIPalette.TEXT_MUTED;
        drawList.addRectFilled(originX, originY, originX + width, originY + height, fill, rounding);
        drawList.addRect(originX, originY, originX + width, originY + height, border, rounding);

        String icon = ImGuiHelper.iconOrEmpty(tile.iconGlyph());
        String label = I18n.get(tile.labelKey());
        float lineHeight = ImGui.getTextLineHeight();
        float iconGap = ReplayUI.scaleUi(4);
        float iconHeight = icon.isEmpty() ? 0f : lineHeight;
        float labelWidth = ImGuiHelper.calcTextWidth(label);
        // Height of the icon, gap and label stack. The stack is centred vertically, and without an
        // icon only the label line counts.
        float blockHeight = iconHeight + (icon.isEmpty() ? 0f : iconGap) + lineHeight;
        float cursorY = originY + (height - blockHeight) / 2f;
        if (!icon.isEmpty()) {
            float iconWidth = ImGuiHelper.calcTextWidth(icon);
            drawList.addText(originX + (width - iconWidth) / 2f, cursorY, textColour, icon);
            cursorY += iconHeight + iconGap;
        }
        drawList.addText(originX + (width - labelWidth) / 2f, cursorY, textColour, label);
        return clicked;
    }

    /**
     * Central mode switch used by cards, tiles and the image combo. It keeps batchStills, the
     * container, the frame tick and delivery consistent with the new mode.
     */
    private static void setCaptureMode(
            StartExportCaptureMode mode,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities
    ) {
        captureMode = mode;
        // Entering batch stills recounts at once, so the blocker state is right in the same frame.
        batchStills = mode == StartExportCaptureMode.BATCH_STILLS;
        if (batchStills) {
            batchStillCount = currentBatchStillCount(EditorStateManager.getCurrent());
        }
        // StartExportCaptureMode decides the container after the switch from the mode, the current
        // container and those available for the transparency setting.
        VideoContainer next = StartExportCaptureMode.containerAfterSwitch(
                mode, config.internalExport.container, capabilities.containers(config.internalExport.transparentBackground));
        if (next != config.internalExport.container) {
            config.internalExport.container = next;
        }
        // Only an unseeded frame tick (-1) is filled. With no replay server, tick 0 is used.
        if (mode == StartExportCaptureMode.SINGLE_FRAME && frameTick[0] < 0) {
            ReplayServer replayServer = FlashReplay.getReplayServer();
            frameTick[0] = replayServer == null ? 0 : replayServer.getReplayTick();
        }
        if (mode == StartExportCaptureMode.SINGLE_FRAME) {
            // Single frames cannot be batch-queued, so delivery falls back to a single export.
            batchQueueDelivery = false;
        }
    }

    /** Derives the capture mode from the batch-stills flag and the configured container. */
    static void syncCaptureModeFromConfig(FlashReplayConfigV1 config) {
        // Called after a profile is applied, so a profile that sets a PNG-sequence or video
        // container moves the mode along with it.
        captureMode = StartExportCaptureMode.initialMode(batchStills, config.internalExport.container);
    }

    // Delivery mode: a single export vs one queued job per selected profile.
    // Locked to single delivery in single-frame mode.
    private static void renderDeliveryToggle() {
        // In single-frame mode the combo is disabled and a click is also refused in code.
        boolean batchAllowed = captureMode != StartExportCaptureMode.SINGLE_FRAME;
        String[] options = {
                I18n.get("flashreplay.export.delivery.single"),
                I18n.get("flashreplay.export.delivery.batch_queue")
        };
        if (ReplayUIPropertyGrid.begin("##StartExportDeliveryGrid")) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.delivery"), () -> {
                if (!batchAllowed) {
                    ImGui.beginDisabled();
                }
                int[] sel = {batchQueueDelivery ? 1 : 0};
                // Index 1 means batch queue. Any change is ignored while batch delivery is not
                // allowed.
                if (ReplayUICombo.combo("##DeliveryMode", sel, options) && batchAllowed) {
                    batchQueueDelivery = sel[0] == 1;
                }
                if (!batchAllowed) {
                    ImGui.endDisabled();
                    ImGuiHelper.tooltip(I18n.get("flashreplay.export.delivery_single_frame_locked"),
                            ImGuiHoveredFlags.AllowWhenDisabled);
                } else {
                    ImGuiHelper.tooltip(I18n.get("flashreplay.export.delivery.batch_queue_tooltip"));
                }
            });
            ReplayUIPropertyGrid.end();
        }
    }

    // Shot-context range. An active shot locks the range to its span until the
    // operator unlocks it; a clip seed prefills an editable range.
    private static void renderRangeFallbackChain(EditorState editorState, float uiScale) {
        // totalTicks is -1 without a replay server, which disables the upper clamp below.
        ReplayServer replayServer = FlashReplay.getReplayServer();
        int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
        // Single frame uses one tick, not a range.
        if (captureMode == StartExportCaptureMode.SINGLE_FRAME) {
            // Seeds the frame tick from the live replay the first time the field is shown after an
            // open.
            if (frameTick[0] < 0) {
                frameTick[0] = replayServer == null ? 0 : replayServer.getReplayTick();
            }
            setNextExportControlWidth(uiScale);
            // Edits are clamped to [0, totalTicks]. With 1200 total ticks, -5 becomes 0 and 1500
            // becomes 1200.
            if (ImGuiHelper.inputInt(I18n.get("flashreplay.export.frame_tick"), frameTick)) {
                frameTick[0] = Math.max(0, frameTick[0]);
                if (totalTicks >= 0) {
                    frameTick[0] = Math.min(frameTick[0], totalTicks);
                }
            }
            // Seed the field from the live replay tick.
            if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.export.use_current_frame"))
                    && replayServer != null) {
                // Takes the live tick as it is, without clamping, and shows it in a short overlay.
                frameTick[0] = replayServer.getReplayTick();
                ReplayUI.setInfoOverlayShort(
                        I18n.get("flashreplay.export.frame_tick_overlay", frameTick[0]));
            }
            ImGuiHelper.tooltip(I18n.get("flashreplay.export.use_current_frame_tooltip"));
            return;
        }
        // Without an editor state there is no range to edit, so only a hint is shown.
        if (editorState == null) {
            ImGui.pushTextWrapPos();
            ImGui.textDisabled(I18n.get("flashreplay.export.no_replay_range"));
            ImGui.popTextWrapPos();
            return;
        }
        // An unseeded range becomes the full replay, or 0 to 0 without a server.
        if (startEndTick[0] < 0 || startEndTick[1] < 0) {
            startEndTick[0] = 0;
            startEndTick[1] = totalTicks >= 0 ? totalTicks : 0;
        }

        CinematicRuntimeEditor runtimeEditor = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
        // A non-null result means an active shot defines the range. Its first element is the start
        // tick and its second the end tick.
        int[] shotRange = ShotRangeAuthority.activeRange(runtimeEditor);
        // An active shot locks the range to the shot's span by default.
        if (shotRange != null && !shotRangeUnlocked) {
            // While locked, the shot's span is copied into startEndTick every frame. The editor
            // state's saved export ticks are not updated.
            startEndTick[0] = shotRange[0];
            startEndTick[1] = shotRange[1];
            renderRangeGrid(editorState, replayServer, runtimeEditor, false);
            return;
        }

        // The "no shot" note is skipped for clip-opened ranges, which show their own note instead.
        if (shotRange == null && !openedFromClip) {
            ImGui.pushTextWrapPos();
            ImGui.textDisabled(I18n.get("flashreplay.export.no_shot_active"));
            ImGui.popTextWrapPos();
        }
        if (openedFromClip) {
            ImGui.pushTextWrapPos();
            ImGui.textDisabled(I18n.get("flashreplay.export.clip_prefilled"));
            ImGui.popTextWrapPos();
        }
        // Editable grid: an unlocked shot, a clip seed, or no shot at all.
        renderRangeGrid(editorState, replayServer, runtimeEditor, true);
    }

    /**
     * Shared range grid. editable = false shows the fields disabled, with an unlock button.
     * Changes write back to the editor state only when a replay server exists.
     */
    private static void renderRangeGrid(
            EditorState editorState,
            @Nullable ReplayServer replayServer,
            @Nullable CinematicRuntimeEditor runtimeEditor,
            boolean editable
    ) {
        int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
        if (ReplayUIPropertyGrid.begin("##StartExportRangeGrid")) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.start_tick"),
                    () -> renderTickSpin("StartExportStartTick", 0, editable, totalTicks, () -> {
                        // Pushes the edited pair to the editor state and clears full-replay mode,
                        // so a later initialExportRange picks up the saved range.
                        if (replayServer != null) {
                            editorState.setExportTicks(startEndTick[0], startEndTick[1], totalTicks);
                            editorState.setExportFullReplay(false);
                        }
                    }));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.end_tick"),
                    () -> renderTickSpin("StartExportEndTick", 1, editable, totalTicks, () -> {
                        if (replayServer != null) {
                            editorState.setExportTicks(startEndTick[0], startEndTick[1], totalTicks);
                            editorState.setExportFullReplay(false);
                        }
                    }));
            // The echo bar is followed by the range actions: full replay, camera range and relock
            // when editable, otherwise the unlock button.
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.range"), () -> {
                renderRangeEchoBar(replayServer);
                ImGui.dummy(0, ReplayUI.scaleUi(4));
                if (editable) {
                    if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.export.use_full_replay"))
                            && replayServer != null) {
                        // Sets the range to 0 to totalTicks both locally and in the editor state,
                        // and marks full-replay mode.
                        startEndTick[0] = 0;
                        startEndTick[1] = totalTicks;
                        editorState.setExportTicks(0, totalTicks, totalTicks);
                        editorState.setExportFullReplay(true);
                        ReplayUI.setInfoOverlayShort(
                                I18n.get("flashreplay.export.full_replay_overlay", totalTicks));
                    }
                    // Seed the range from the camera keyframes.
                    EditorState.StartAndEnd cameraRange = StartExportCameraRangeMemo.range(editorState);
                    // The camera-range button appears only when the memoized range is valid,
                    // meaning a start of 0 or more and an end after the start.
                    if (cameraRange.start() >= 0 && cameraRange.end() > cameraRange.start()) {
                        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.export.use_camera_range"));
                        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.export.use_camera_range"))
                                && replayServer != null) {
                            startEndTick[0] = cameraRange.start();
                            startEndTick[1] = cameraRange.end();
                            editorState.setExportTicks(cameraRange.start(), cameraRange.end(), totalTicks);
                            editorState.setExportFullReplay(false);
                            ReplayUI.setInfoOverlayShort(
                                    I18n.get("flashreplay.export.camera_range_overlay", cameraRange.start(), cameraRange.end()));
                        }
                        ImGuiHelper.tooltip(I18n.get("flashreplay.export.use_camera_range_tooltip"));
                    }
                    // Offered only while an active shot exists. Relocking lets the next frame copy
                    // the shot's span back over the edited range.
                    if (runtimeEditor != null && ShotRangeAuthority.activeRange(runtimeEditor) != null) {
                        ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.export.range_relock"));
                        if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.export.range_relock"))) {
                            shotRangeUnlocked = false;
                        }
                        ImGuiHelper.tooltip(I18n.get("flashreplay.export.range_relock_tooltip"));
                    }
                } else {
                    // Names the active shot, or gives an empty name when there is no editor or
                    // shot name.
                    ImGui.textDisabled(I18n.get("flashreplay.export.range_locked_to_shot", activeShotName(runtimeEditor)));
                    ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.export.range_unlock"));
                    if (ReplayUIButtons.secondarySmallButton(
                            badgeText(ImGuiHelper.iconOrEmpty(ICON_RANGE_UNLOCK), I18n.get("flashreplay.export.range_unlock")))) {
                        shotRangeUnlocked = true;
                        ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.export.range_unlocked_overlay"));
                    }
                    ImGuiHelper.tooltip(I18n.get("flashreplay.export.range_unlock_tooltip"));
                }
                // The separator dot marks this as a note after the action buttons. It is moved to
                // the same line only when the text fits.
                if (openedFromClip) {
                    ReplayUIButtons.sameLineIfTextFits(I18n.get("flashreplay.export.clip_prefilled"));
                    ImGui.textDisabled("\u00b7 " + I18n.get("flashreplay.export.clip_prefilled"));
                }
            });
            ReplayUIPropertyGrid.end();
        }
    }

    /** One tick field with small -/+ nudge buttons. */
    private static void renderTickSpin(String id, int index, boolean editable, int totalTicks, Runnable onChange) {
        // Edits a copy of the slot, so the disabled state and the -/+ buttons cannot touch
        // startEndTick until the checks below pass.
        int[] value = {startEndTick[index]};
        if (!editable) {
            ImGui.beginDisabled();
        }
        ImGui.setNextItemWidth(ReplayUI.scaleUi(90));
        boolean changed = ImGuiHelper.inputInt("##" + id, value);
        ImGui.sameLine(0.0f, ReplayUI.scaleUi(2));
        // Nudges change the value by one tick. They go through the same clamping and ordering as
        // typed input.
        if (ReplayUIButtons.secondarySmallButton("-##" + id + "Dec")) {
            value[0]--;
            changed = true;
        }
        ImGui.sameLine(0.0f, ReplayUI.scaleUi(2));
        if (ReplayUIButtons.secondarySmallButton("+##" + id + "Inc")) {
            value[0]++;
            changed = true;
        }
        if (!editable) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.export.range_locked_tooltip"), ImGuiHoveredFlags.AllowWhenDisabled);
        }
        // Clamps to [0, totalTicks], then keeps start ≤ end by moving the other slot. Setting
        // start to 300 while the end is 200 gives 300 to 300. Setting the end to 50 while the
        // start is 100 gives 50 to 50.
        if (changed && editable) {
            startEndTick[index] = Math.max(0, value[0]);
            if (totalTicks >= 0) {
                startEndTick[index] = Math.min(startEndTick[index], totalTicks);
            }
            if (index == 0) {
                startEndTick[1] = Math.max(startEndTick[0], startEndTick[1]);
            } else {
                startEndTick[0] = Math.min(startEndTick[0], startEndTick[1]);
            }
            onChange.run();
        }
    }

    /**
     * Two spaces separate the glyph from the text. With no glyph, the text is returned alone.
     */
    private static String badgeText(String glyphOrEmpty, String text) {
        return glyphOrEmpty.isEmpty() ? text : glyphOrEmpty + "  " + text;
    }

    /**
     * An empty string covers a missing editor, a missing shot or a null name, so the label
     * formatting never receives null.
     */
    private static String activeShotName(@Nullable CinematicRuntimeEditor runtimeEditor) {
        CinematicShot shot = runtimeEditor == null ? null : runtimeEditor.activeShot();
        return shot == null || shot.name == null ? "" : shot.name;
    }

    // Quality preset combo mapped onto useMaximumBitrate + bitrate + ssaa; choosing
    // one applies it once, and Custom is derived when the knobs match no preset.
    private static void renderQualityPreset(FlashReplayConfigV1 config, float uiScale) {
        // Label order must match the indices from deriveActivePresetIndex and the switch below: 0
        // Custom, 1 Draft, 2 Balanced, 3 High, 4 Archival.
        String[] labels = {
                I18n.get("flashreplay.export.quality.custom"),
                I18n.get("flashreplay.export.quality.draft"),
                I18n.get("flashreplay.export.quality.balanced"),
                I18n.get("flashreplay.export.quality.high"),
                I18n.get("flashreplay.export.quality.archival")
        };
        int[] sel = {deriveActivePresetIndex(config)};
        // Choosing Custom (index 0) changes nothing. Custom is only ever derived from the current
        // settings.
        if (ReplayUICombo.combo("##ExportQuality", sel, labels) && sel[0] > 0) {
            switch (sel[0]) {
                case 1 -> {
                    config.internalExport.useMaximumBitrate = false;
                    bitrate.set("8m");
                    config.internalExport.ssaa = false;
                }
                case 2 -> {
                    config.internalExport.useMaximumBitrate = false;
                    bitrate.set("20m");
                    config.internalExport.ssaa = false;
                }
                case 3 -> {
                    config.internalExport.useMaximumBitrate = false;
                    bitrate.set("50m");
                    config.internalExport.ssaa = true;
                }
                case 4 -> {
                    // Archival leaves the bitrate text as it is, since the maximum bitrate
                    // overrides it. The text is still copied into config below.
                    config.internalExport.useMaximumBitrate = true;
                    config.internalExport.ssaa = true;
                }
                default -> {
                }
            }
            // Copies the buffer, possibly updated above, into the config, so config and field
            // agree after any preset.
            config.internalExport.bitrate = ImGuiHelper.getString(bitrate);
            config.delayedSaveToDefaultFolder();
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.export.quality.applied", labels[sel[0]]));
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.quality.tooltip"));
    }

    /** 0 = Custom, 1 Draft, 2 Balanced, 3 High, 4 Archival; parsed so 20M == "20m". */
    private static int deriveActivePresetIndex(FlashReplayConfigV1 config) {
        // Compares parsed bit rates, not text. For example, useMaximumBitrate off with SSAA off
        // and "8m" gives 1. Maximum bitrate without SSAA gives 0 (Custom).
        boolean maxBitrate = config.internalExport.useMaximumBitrate;
        boolean ssaa = config.internalExport.ssaa;
        if (maxBitrate) {
            return ssaa ? 4 : 0;
        }
        // Maximum-bitrate cases have already returned, so the bitrate text matters only when the
        // maximum is off.
        int bps = BitrateText.parse(ImGuiHelper.getString(bitrate));
        if (ssaa) {
            return bps == BitrateText.parse("50m") ? 3 : 0;
        }
        if (bps == BitrateText.parse("8m")) {
            return 1;
        }
        if (bps == BitrateText.parse("20m")) {
            return 2;
        }
        return 0;
    }

    // Fidelity checklist: current values inline, warnings when they are reduced.
    private static void renderFidelityChecklist() {
        // Reads the client's live options each frame. Nothing is changed, and each row only warns.
        Options options = Minecraft.getInstance().options;
        int renderDistance = options.renderDistance().get();
        boolean particlesReduced = options.particles().get() != ParticleStatus.ALL;
        double entityDistance = options.entityDistanceScaling().get();

        renderFidelityRow(I18n.get("flashreplay.export.fidelity.render_distance", renderDistance),
                renderDistance < 12, I18n.get("flashreplay.export.fidelity.render_distance.hint"));
        renderFidelityRow(I18n.get("flashreplay.export.fidelity.particles", options.particles().get().toString()),
                particlesReduced, I18n.get("flashreplay.export.fidelity.particles.hint"));
        // The scaling factor is shown as a rounded percentage: 0.75 is shown as 75 and warns
        // because it is below 1.0.
        renderFidelityRow(I18n.get("flashreplay.export.fidelity.entity_distance", (int) Math.round(entityDistance * 100)),
                entityDistance < 1.0, I18n.get("flashreplay.export.fidelity.entity_distance.hint"));
    }

    /**
     * Warnings use the warning colour. Other rows are drawn disabled, and every row carries its
     * hint as a tooltip.
     */
    private static void renderFidelityRow(String text, boolean warn, String hint) {
        if (warn) {
            ImGui.textColored(ReplayUIPalette.STATUS_WARNING, text);
        } else {
            ImGui.textDisabled(text);
        }
        ImGuiHelper.tooltip(hint);
    }

    // Iris shader pack picker. Values: "" = current Iris pack,
    // "none" = no shaders, else a pack name.
    private static void renderShaderPackPicker(FlashReplayConfigV1 config, float uiScale) {
        // Without Iris, a disabled one-entry combo is shown and the stored choice is left
        // untouched.
        boolean irisPresent = IrisApiWrapper.isIrisAvailable();
        if (!irisPresent) {
            ImGui.beginDisabled();
            String[] none = new String[]{I18n.get("flashreplay.export.shaderpack.current", "-")};
            ReplayUICombo.combo("##ExportShaderpack", new int[]{0}, none);
            ImGui.endDisabled();
            ImGuiHelper.tooltip(I18n.get("flashreplay.export.shaderpack.no_iris"), ImGuiHoveredFlags.AllowWhenDisabled);
            return;
        }
        java.util.List<String> packs = IrisApiWrapper.listShaderPacks();
        String current = IrisApiWrapper.currentShaderPackName();
        // Slot 0 is the current pack, slot 1 is no shaders, and pack i sits at slot i + 2.
        String[] labels = new String[packs.size() + 2];
        labels[0] = I18n.get("flashreplay.export.shaderpack.current", current.isEmpty() ? "-" : current);
        labels[1] = I18n.get("flashreplay.export.shaderpack.none");
        for (int i = 0; i < packs.size(); i++) {
            labels[i + 2] = packs.get(i);
        }
        String choice = config.internalExport.exportShaderPack == null ? "" : config.internalExport.exportShaderPack;
        int selected = 0;
        // Stored values map back to slots. With packs [A, B], "B" selects slot 3, "none" selects
        // 1, and "" or an unknown name selects 0.
        if ("none".equals(choice)) {
            selected = 1;
        } else if (!choice.isEmpty()) {
            int idx = packs.indexOf(choice);
            selected = idx >= 0 ? idx + 2 : 0; // missing pack → fall back to Current Iris pack
        }
        int[] sel = {selected};
        if (ReplayUICombo.combo("##ExportShaderpack", sel, labels)) {
            // Reverses the slot mapping when saving, so slot 3 with packs [A, B] stores "B".
            config.internalExport.exportShaderPack = sel[0] == 0 ? "" : (sel[0] == 1 ? "none" : packs.get(sel[0] - 2));
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.shaderpack.tooltip"));
    }

    // Render settings card: shader pack and quality preset first, then resolution,
    // framerate, optional render flags and the fidelity checklist.
    private static void renderRenderSettingsSection(@Nullable EditorState editorState, FlashReplayConfigV1 config, float uiScale) {
        // Includes the render flags row. The settings pane calls the four-argument form with
        // false, because the rail shows those flags.
        renderRenderSettingsSection(editorState, config, uiScale, true);
    }

    /**
     * Rows: shader pack, quality preset, resolution preset, shorts, raw resolution, framerate,
     * optional flags, fidelity checklist.
     */
    private static void renderRenderSettingsSection(
            @Nullable EditorState editorState,
            FlashReplayConfigV1 config,
            float uiScale,
            boolean includeFlags
    ) {
        if (ReplayUIPropertyGrid.begin("##StartExportRenderGrid")) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.shaderpack"),
                    () -> renderShaderPackPicker(config, uiScale));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.quality"),
                    () -> renderQualityPreset(config, uiScale));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.preset"),
                    () -> renderExportResolutionPreset(editorState, config));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.shorts"),
                    () -> renderExportShortsToggle(editorState, config));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.resolution"), () -> {
                // validateResolution runs every frame, while a save is scheduled only after an
                // edit.
                boolean changed = ImGuiHelper.inputInt("##ExportResolution", config.internalExport.resolution);
                config.internalExport.validateResolution();
                if (changed) {
                    config.delayedSaveToDefaultFolder();
                }
            });
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.framerate"), () -> {
                if (ImGuiHelper.inputFloat("##ExportFramerate", config.internalExport.framerate)) {
                    config.delayedSaveToDefaultFolder();
                }
            });
            if (includeFlags) {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.flags"), () -> renderRenderFlags(config));
            }
            // Warnings fire for render distance < 12, particles not ALL and
            // entity distance < 100%.
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.fidelity"), StartExportWindow::renderFidelityChecklist);
            ReplayUIPropertyGrid.end();
        }
    }

    // Resolution presets plus Custom. Picking a preset fills the resolution and
    // syncs the replay's aspect ratio to match.
    private static void renderExportResolutionPreset(@Nullable EditorState editorState, FlashReplayConfigV1 config) {
        // The combo shows the matched preset's index, or 0 (Custom) when the resolution matches no
        // preset.
        int[] selected = new int[]{ExportResolutionPreset.match(config.internalExport.resolution)
                .map(ExportResolutionPreset.Match::comboIndex).orElse(0)};
        if (ReplayUICombo.combo("##ExportResolutionPreset", selected, ExportResolutionPreset.comboLabels())
                && selected[0] > 0) {
            // The shorts variant is kept when switching presets, so a shorts resolution stays
            // shorts under a new preset.
            boolean keepShorts = ExportResolutionPreset.match(config.internalExport.resolution)
                    .map(ExportResolutionPreset.Match::shorts).orElse(false);
            ExportResolutionPreset.applySelection(selected[0], keepShorts, config.internalExport.resolution);
            config.internalExport.validateResolution();
            // After a preset pick, the replay's aspect ratio follows the new resolution, and the
            // config is then saved.
            syncActiveAspectRatioFromExportResolution(editorState, config.internalExport.resolution);
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.preset.tooltip"));
    }

    // Toggles the shorts variant of the matched preset; disabled when it has none.
    private static void renderExportShortsToggle(@Nullable EditorState editorState, FlashReplayConfigV1 config) {
        // Requires a matched preset that supports shorts. Otherwise the checkbox is disabled.
        ExportResolutionPreset.Match match = ExportResolutionPreset.match(config.internalExport.resolution).orElse(null);
        boolean supportsShorts = match != null && match.preset().supportsShorts();
        if (!supportsShorts) {
            ImGui.beginDisabled();
        }
        boolean enabled = match != null && match.shorts();
        if (ReplayUICheckbox.render(
                "##ExportShortsMode",
                enabled ? I18n.get("flashreplay.toggle_on") : I18n.get("flashreplay.toggle_off"),
                enabled)
                && supportsShorts) {
            // Reapplies the same preset with the shorts flag flipped.
            ExportResolutionPreset.applySelection(match.comboIndex(), !enabled, config.internalExport.resolution);
            config.internalExport.validateResolution();
            syncActiveAspectRatioFromExportResolution(editorState, config.internalExport.resolution);
            config.delayedSaveToDefaultFolder();
        }
        if (!supportsShorts) {
            ImGui.endDisabled();
        }
        // AllowWhenDisabled is needed for the tooltip to show over the disabled checkbox.
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.shorts.tooltip"), supportsShorts ? 0 : ImGuiHoveredFlags.AllowWhenDisabled);
    }

    // When the replay uses a custom aspect ratio, adopt its default resolution for the export.
    private static void syncExportResolutionFromActiveAspectRatio(@Nullable EditorState editorState, FlashReplayConfigV1 config) {
        // Acts only when the replay uses a changed aspect ratio. A null ratio clears the memory,
        // so the next real ratio is adopted.
        if (editorState == null || editorState.replayVisuals.sizing != Sizing.CHANGE_ASPECT_RATIO) {
            return;
        }
        AspectRatio aspectRatio = editorState.replayVisuals.changeAspectRatio;
        if (aspectRatio == null) {
            lastCustomAspectRatio = null;
            return;
        }
        // Adopts the ratio's default resolution only when the current resolution matches no preset
        // of this ratio and the ratio differs from the last one synced.
        boolean alreadySynced = ExportResolutionPreset.match(config.internalExport.resolution)
                .map(match -> match.aspectRatio() == aspectRatio).orElse(false);
        // Only adopt the AR's defaults when it is freshly chosen and disagrees with
        // the resolution; a resolution override of the same AR survives reopening.
        if (!alreadySynced && aspectRatio != lastCustomAspectRatio) {
            int[] res = aspectRatio.defaultResolution();
            config.internalExport.resolution[0] = res[0];
            config.internalExport.resolution[1] = res[1];
            config.internalExport.validateResolution();
        }
        // Updated whether or not the resolution changed, so reopening with the same ratio keeps a
        // hand-edited resolution.
        lastCustomAspectRatio = aspectRatio;
    }

    // Applies the matched preset's aspect ratio to the replay visuals.
    private static void syncActiveAspectRatioFromExportResolution(@Nullable EditorState editorState, int[] resolution) {
        // A resolution that matches no preset leaves the replay's visuals unchanged.
        if (editorState == null) {
            return;
        }
        ExportResolutionPreset.match(resolution).ifPresent(match -> {
            AspectRatio aspectRatio = match.aspectRatio();
            // The editor state is marked dirty only on a real change, though the sizing fields are
            // written every time.
            boolean changed = editorState.replayVisuals.sizing != Sizing.CHANGE_ASPECT_RATIO
                    || editorState.replayVisuals.changeAspectRatio != aspectRatio;
            editorState.replayVisuals.sizing = Sizing.CHANGE_ASPECT_RATIO;
            editorState.replayVisuals.changeAspectRatio = aspectRatio;
            lastCustomAspectRatio = aspectRatio;
            if (changed) {
                editorState.markDirty();
            }
        });
    }

    // The three render flags as compact checkboxes on one line.
    private static void renderRenderFlags(FlashReplayConfigV1 config) {
        // Each checkbox toggles its field and saves. The 12-unit gaps keep all three on one line.
        float chipGap = ReplayUI.scaleUi(12);
        if (ReplayUICheckbox.render("##ExportResetRng", I18n.get("flashreplay.reset_rng"),
                config.internalExport.resetRng)) {
            config.internalExport.resetRng = !config.internalExport.resetRng;
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.reset_rng_tooltip"));
        ImGui.sameLine(0, chipGap);

        if (ReplayUICheckbox.render("##ExportSsaa", I18n.get("flashreplay.ssaa"),
                config.internalExport.ssaa)) {
            config.internalExport.ssaa = !config.internalExport.ssaa;
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.ssaa_tooltip"));
        ImGui.sameLine(0, chipGap);

        if (ReplayUICheckbox.render("##ExportNoGui", I18n.get("flashreplay.no_gui"),
                config.internalExport.noGui)) {
            config.internalExport.noGui = !config.internalExport.noGui;
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.no_gui_tooltip"));

    }

    // Audio section: record-audio toggle; when recording, mono/stereo, audio codec,
    // the audio source, and a per-bus mixer backed by the editor's AudioBusMix.
    private static void renderAudioSection(EditorState editorState, FlashReplayConfigV1 config, AudioCodec[] supportedAudioCodecs, float uiScale) {
        // If the grid reports it is not visible, no rows are drawn and the grid is not ended.
        if (!ReplayUIPropertyGrid.begin("##StartExportAudioGrid")) {
            return;
        }

        ReplayUIPropertyGrid.row(I18n.get("flashreplay.record_audio"), () -> {
            if (ReplayUICheckbox.render(
                    "##ExportRecordAudio",
                    config.internalExport.recordAudio ? I18n.get("flashreplay.toggle_on") : I18n.get("flashreplay.toggle_off"),
                    config.internalExport.recordAudio
            )) {
                config.internalExport.recordAudio = !config.internalExport.recordAudio;
                config.delayedSaveToDefaultFolder();
            }
        });

        // Stereo, codec, source and mixer rows appear only while recording is on.
        if (config.internalExport.recordAudio) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.stereo_audio_label"), () -> {
                if (ReplayUICheckbox.render(
                        "##ExportStereo",
                        config.internalExport.stereoAudio ? I18n.get("flashreplay.audio_stereo") : I18n.get("flashreplay.audio_mono"),
                        config.internalExport.stereoAudio
                )) {
                    config.internalExport.stereoAudio = !config.internalExport.stereoAudio;
                    config.delayedSaveToDefaultFolder();
                }
            });

            ReplayUIPropertyGrid.row(I18n.get("flashreplay.audio_codec"), () -> {
                // Only the codecs the chosen container supports.
                AudioCodec newAudioCodec = ReplayUICombo.enumCombo("##ExportAudioCodec", config.internalExport.audioCodec, supportedAudioCodecs);
                // The combo lists only the codecs the container supports. Picking one saves it.
                if (newAudioCodec != config.internalExport.audioCodec) {
                    config.internalExport.audioCodec = newAudioCodec;
                    config.delayedSaveToDefaultFolder();
                }
            });

            // Read-only: names the entity audio is taken from, or the camera.
            String source = editorState != null && editorState.audioSourceEntity != null
                    ? I18n.get("flashreplay.audio_source.entity", editorState.audioSourceEntity)
                    : I18n.get("flashreplay.audio_source.camera");
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.audio_source_label"), () -> {
                ImGui.textColored(ReplayUIPalette.TEXT_DISABLED, source);
            });

            // A missing AudioBusMix is created and stored on the editor state, so mixer edits
            // persist with it.
            if (editorState != null) {
                AudioBusMix audioMix = editorState.audioBusMix;
                if (audioMix == null) {
                    audioMix = new AudioBusMix();
                    editorState.audioBusMix = audioMix;
                }
                final AudioBusMix mix = audioMix;
                final EditorState state = editorState;
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.audio_mixer"), () -> {
                    renderAudioMixer(mix, state);
                });
            }
        }

        ReplayUIPropertyGrid.end();
    }

    // One row per audio bus: mute checkbox, bus name, volume slider.
    private static void renderAudioMixer(AudioBusMix audioMix, EditorState editorState) {
        // Fixed 52-unit name column so that every slider starts at the same x.
        final float gap = ReplayUI.scaleUi(6);
        final float nameWidth = ReplayUI.scaleUi(52);
        for (AudioBus bus : AudioBus.values()) {
            boolean muted = audioMix.muted(bus);
            if (ReplayUICheckbox.render(
                    "##AudioBusMute_" + bus.name(),
                    I18n.get("flashreplay.audio_mute"),
                    muted
            )) {
                audioMix.setMuted(bus, !muted);
                editorState.markDirty();
            }
            ImGui.sameLine(0.0f, gap);
            // Draw the name directly and reserve a fixed width so the sliders line up.
            float nameTop = ImGui.getCursorScreenPosY();
            // The name is drawn through the draw list at the cursor, and the dummy below reserves
            // its width, so long names do not push the slider.
            ImGui.getWindowDrawList().addText(
                    ImGui.getCursorScreenPosX(),
                    nameTop,
                    ReplayUIPalette.TEXT_PRIMARY,
                    I18n.get(audioBusNameKey(bus))
            );
            ImGui.dummy(nameWidth, ImGui.getTextLineHeight());
            ImGui.sameLine(0.0f, gap);
            // Takes the rest of the row but at least 120 units. Values run from 0 to 1 with two
            // decimals.
            float sliderWidth = Math.max(ReplayUI.scaleUi(120), ImGui.getContentRegionAvailX());
            float result = ReplayUISlider.render(
                    "##AudioBus_" + bus.name(),
                    I18n.get(audioBusNameKey(bus)),
                    audioMix.volume(bus),
                    0.0f,
                    1.0f,
                    "%.2f",
                    sliderWidth,
                    !muted
            );
            // The slider receives !muted, and a reported change is applied only while the bus is
            // unmuted.
            if (ReplayUISlider.changed(result) && !muted) {
                audioMix.setVolume(bus, result);
                editorState.markDirty();
            }
        }
    }

    // Batch-queue section: seed profiles as a checklist; each selected profile
    // becomes one queued job. Queueing is blocked while none is selected.
    private static void renderBatchQueueSection() {
        // Lists seed profiles as checkboxes. A checked profile is added to batchProfiles, and an
        // unchecked one is removed.
        ImGui.pushTextWrapPos();
        ImGui.textDisabled(I18n.get("flashreplay.export.batch_profiles_hint"));
        ImGui.popTextWrapPos();
        // Profiles without a container or with PNG-sequence output are left out.
        for (ExportProfile profile : exportProfiles) {
            // A snapshot of each profile decides eligibility. Profiles with no container or with
            // PNG-sequence output are skipped.
            ExportProfileSnapshot snapshot = ExportProfileSnapshot.from(profile);
            if (snapshot.container() == null || snapshot.container() == VideoContainer.PNG_SEQUENCE) {
                continue;
            }
            boolean selected = batchProfiles.contains(profile);
            if (ReplayUICheckbox.render("##BatchProfile_" + profile.name(), profile.displayName(), selected)) {
                if (selected) {
                    batchProfiles.remove(profile);
                } else {
                    batchProfiles.add(profile);
                }
            }
        }
        // The warning mirrors the queue blocker that appears while no profile is selected.
        if (batchProfiles.isEmpty()) {
            ImGui.textColored(ReplayUIPalette.STATUS_WARNING, I18n.get("flashreplay.export.batch_profiles_none"));
        }
    }

    /**
     * Snapshots follow seed order, not the order the boxes were ticked, so queued jobs come out in
     * seed order.
     */
    private static List<ExportProfileSnapshot> selectedBatchProfiles() {
        java.util.List<ExportProfileSnapshot> snapshots = new java.util.ArrayList<>();
        for (ExportProfile profile : exportProfiles) {
            if (batchProfiles.contains(profile)) {
                snapshots.add(ExportProfileSnapshot.from(profile));
            }
        }
        return snapshots;
    }

    /**
     * Order: preflight blockers, then preflight warnings, then the zero-stills blocker, then the
     * empty-batch warning.
     */
    private static List<ExportCheck> buildExportChecks(StartExportPreflight preflight) {
        List<ExportCheck> checks = new ArrayList<>();
        for (String blocker : preflight.blockers()) {
            checks.add(new ExportCheck(blocker, true, anchorSectionFor(blocker)));
        }
        for (String warning : preflight.warnings()) {
            checks.add(new ExportCheck(warning, false, anchorSectionFor(warning)));
        }
        if (batchStills && batchStillCount == 0) {
            checks.add(new ExportCheck(I18n.get("flashreplay.batch_stills_none"), true, "StartExport_ShotContext"));
        }
        // Only relevant when delivery is batch-queue.
        if (batchQueueDelivery && captureMode != StartExportCaptureMode.SINGLE_FRAME && batchProfiles.isEmpty()) {
            // A warning, not a blocker, in the banner. Queueing is still refused separately
            // through queueBlocked.
            checks.add(new ExportCheck(
                    I18n.get("flashreplay.export.batch_profiles_none"),
                    false,
                    "StartExport_BatchQueue"
            ));
        }
        return checks;
    }

    /** The section an issue belongs to, or null for modal-level issues. */
    static @Nullable String anchorSectionFor(String message) {
        // Matches case-insensitive English substrings in order, and the first hit wins. "Audio
        // codec cannot be muxed into container" lands in OutputFormat, because "container" is
        // tested before "audio".
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("resolution")) {
            return "StartExport_RenderSettings";
        }
        if (lower.contains("render distance")) {
            return "StartExport_RenderSettings";
        }
        if (lower.contains("container") || lower.contains("gif")) {
            return "StartExport_OutputFormat";
        }
        if (lower.contains("ffmpeg") || lower.contains("encoder") || lower.contains("hardware")) {
            return "StartExport_OutputFormat";
        }
        if (lower.contains("audio")) {
            return "StartExport_Audio";
        }
        if (lower.contains("output directory")) {
            return "StartExport_OutputFormat";
        }
        if (lower.contains("range") || lower.contains("tick")) {
            return "StartExport_ShotContext";
        }
        if (lower.contains("shader")) {
            return "StartExport_RenderSettings";
        }
        if (lower.contains("replay environment")) {
            return "StartExport_ShotContext";
        }
        return null;
    }

    /**
     * Collects the distinct non-null section ids. cardSection then swaps in the attention icon for
     * each.
     */
    private static Set<String> issueSections(List<ExportCheck> checks) {
        Set<String> sections = new HashSet<>();
        for (ExportCheck check : checks) {
            if (check.sectionId() != null) {
                sections.add(check.sectionId());
            }
        }
        return sections;
    }

    /**
     * Design-reference preflight: two fixed example warnings, requiring
     * confirmation, with the real blockers kept.
     */
    private static StartExportPreflight designReferencePreflight(StartExportPreflight base) {
        // Keeps the real blockers and replaces the warnings and status with a fixed
        // confirmation-required example.
        java.util.List<String> warnings = new java.util.ArrayList<>();
        warnings.add("Render distance 8 < 16 \u2014 fidelity below export-friendly threshold");
        warnings.add("Registry drift: 3 entries differ from capture");
        return new StartExportPreflight(
                StartExportPreflight.Status.CONFIRMATION_REQUIRED, warnings, base.blockers(), true);
    }

    // Validation banner: one row per blocker or warning with an icon, plain-language
    // text and a Review button when the issue has a section; the compatibility
    // override checkbox sits on the last row or its own row.
    private static void renderValidationBanner(StartExportPreflight preflight, List<ExportCheck> checks) {
        // With no checks and no confirmation needed, nothing is drawn and the cursor is not moved.
        if (checks.isEmpty() && !preflight.requiresConfirmation()) {
            return;
        }
        float width = ImGui.getContentRegionAvailX();
        float padX = ReplayUI.scaleUi(9);
        float padY = ReplayUI.scaleUi(7);
        float rowGap = ReplayUI.scaleUi(4);
        float lineHeight = ImGui.getTextLineHeight();
        // When confirmation is needed but there are no checks, the checkbox gets a row of its own.
        boolean separateConfirmationRow = preflight.requiresConfirmation() && checks.isEmpty();
        int rowCount = checks.size() + (separateConfirmationRow ? 1 : 0);
        // Title row plus one row per check. For example, 2 rows with padY 7, line height 16 and
        // rowGap 4 give 14 + 16 + 4 + 32 + 4 = 70 units.
        float boxHeight = padY * 2f + lineHeight + rowGap + rowCount * lineHeight + Math.max(0, rowCount - 1) * rowGap;

        float x0 = ImGui.getCursorScreenPosX();
        float y0 = ImGui.getCursorScreenPosY();
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x0, y0, x0 + width, y0 + boxHeight, ReplayUIPalette.PANEL_DEEP, ReplayUI.scaleUi(3));
        drawList.addRect(x0, y0, x0 + width, y0 + boxHeight, ReplayUIPalette.BORDER, ReplayUI.scaleUi(3));

        float rowY = y0 + padY;
        String titleGlyph = ImGuiHelper.iconOrEmpty(ICON_SHOT_CONTEXT);
        float textX = x0 + padX;
        if (!titleGlyph.isEmpty()) {
            drawList.addText(textX, rowY, ReplayUIPalette.TEXT_MUTED, titleGlyph);
            textX += ImGuiHelper.calcTextWidth(titleGlyph) + ReplayUI.scaleUi(6);
        }
        drawList.addText(
                textX,
                rowY,
                ReplayUIPalette.TEXT_MUTED,
                I18n.get("flashreplay.export_checks").toUpperCase(Locale.ROOT)
        );
        rowY += lineHeight + rowGap;

        int index = 0;
        // Blockers use the error colour and glyph, and warnings use the warning colour and
        // attention glyph.
        for (ExportCheck check : checks) {
            int colour = check.blocker() ? ReplayUIPalette.STATUS_ERROR : ReplayUIPalette.STATUS_WARNING;
            String glyph = ImGuiHelper.iconOrEmpty(check.blocker() ? ICON_CHECK_ERROR : ICON_SECTION_ATTENTION);
            float messageX = x0 + padX;
            if (!glyph.isEmpty()) {
                drawList.addText(messageX, rowY, colour, glyph);
                messageX += ImGuiHelper.calcTextWidth(glyph) + ReplayUI.scaleUi(6);
            }
            drawList.addText(messageX, rowY, colour, displayCheckMessage(check.message()));
            // A Review button scrolls the matching section into view and opens it.
            if (check.sectionId() != null) {
                // The row index is part of the button id, so identical messages still get distinct
                // buttons.
                String label = I18n.get("flashreplay.export.check_review") + "##ExportCheck" + index;
                float reviewWidth = ImGuiHelper.calcTextWidth(I18n.get("flashreplay.export.check_review")) + ReplayUI.scaleUi(16);
                ImGui.setCursorScreenPos(x0 + width - padX - reviewWidth, rowY - ReplayUI.scaleUi(3));
                if (ReplayUIButtons.ghostSmall(label)) {
                    pendingSectionScroll = check.sectionId();
                }
                ImGuiHelper.tooltip(I18n.get("flashreplay.export.check_review_tooltip"));
            }
            // The confirmation checkbox shares the last check's row, 112 units in from the right
            // edge.
            if (preflight.requiresConfirmation() && index == checks.size() - 1) {
                renderCompatibilityOverrideCheckbox(x0 + width - padX - ReplayUI.scaleUi(112), rowY - ReplayUI.scaleUi(2));
            }
            rowY += lineHeight + rowGap;
            index++;
        }
        if (separateConfirmationRow) {
            String glyph = ImGuiHelper.iconOrEmpty(ICON_SECTION_ATTENTION);
            float messageX = x0 + padX;
            if (!glyph.isEmpty()) {
                drawList.addText(messageX, rowY, ReplayUIPalette.STATUS_WARNING, glyph);
                messageX += ImGuiHelper.calcTextWidth(glyph) + ReplayUI.scaleUi(6);
            }
            drawList.addText(messageX, rowY, ReplayUIPalette.STATUS_WARNING, I18n.get("flashreplay.export_confirm_compatibility_override"));
            renderCompatibilityOverrideCheckbox(x0 + width - padX - ReplayUI.scaleUi(112), rowY - ReplayUI.scaleUi(2));
        }
        // Rows were placed by screen position, so the cursor is moved below the box. The
        // zero-height dummy registers the box's width.
        ImGui.setCursorScreenPos(x0, y0 + boxHeight);
        ImGui.dummy(width, 0.0f);
    }

    /**
     * Places the checkbox at the given screen position and flips the shared flag on a click.
     */
    private static void renderCompatibilityOverrideCheckbox(float x, float y) {
        ImGui.setCursorScreenPos(x, y);
        if (ReplayUICheckbox.render(
                "##StartExportCompatibilityOverride",
                I18n.get("flashreplay.export_confirm_compatibility_override"),
                compatibilityOverrideConfirmed.get()
        )) {
            compatibilityOverrideConfirmed.set(!compatibilityOverrideConfirmed.get());
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export_confirm_compatibility_override_tooltip"));
    }

    /**
     * Swaps known English preflight phrases for translated text. The first match wins, and unknown
     * messages pass through unchanged.
     */
    private static String displayCheckMessage(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("video export requires ffmpeg")) {
            return I18n.get("flashreplay.export.check_ffmpeg_required");
        }
        if (lower.contains("output directory")) {
            return I18n.get("flashreplay.export.check_output_directory");
        }
        if (lower.contains("export range is invalid")) {
            return I18n.get("flashreplay.export.check_range_invalid");
        }
        if (lower.contains("cannot be muxed")) {
            return I18n.get("flashreplay.export.check_audio_unsupported");
        }
        if (lower.contains("audio capture is off")) {
            return I18n.get("flashreplay.export.check_audio_disabled");
        }
        if (lower.contains("shader compatibility fallback")) {
            return I18n.get("flashreplay.export.check_shader_fallback");
        }
        if (lower.contains("software fallback will be used")) {
            return I18n.get("flashreplay.export.check_encoder_fallback");
        }
        if (lower.contains("very high resolution/fps")) {
            return I18n.get("flashreplay.export.check_heavy_export");
        }
        if (lower.contains("replay environment changed since recording")) {
            return I18n.get("flashreplay.export.check_environment_changed");
        }
        if (lower.contains("replay environment has blocking drift")) {
            return I18n.get("flashreplay.export.check_environment_blocking");
        }
        return message;
    }

    /**
     * Returns the first cause, in this order: a preflight blocker, a missing confirmation, zero
     * batch stills, or the generic checks label.
     */
    private static String blockedReason(StartExportPreflight preflight) {
        if (!preflight.blockers().isEmpty()) {
            return preflight.blockers().getFirst();
        }
        if (preflight.requiresConfirmation() && !compatibilityOverrideConfirmed.get()) {
            return I18n.get("flashreplay.export_confirm_compatibility_override_tooltip");
        }
        if (batchStills && batchStillCount == 0) {
            return I18n.get("flashreplay.batch_stills_none");
        }
        return I18n.get("flashreplay.export_checks");
    }

    // Shows the first blocker above the footer actions so a disabled button has a visible reason.
    private static void renderFooterBlocker(StartExportPreflight preflight, boolean exportBlocked, float uiScale) {
        // Shown only for preflight blockers. A confirmation-only or zero-stills block shows no
        // footer line.
        if (!exportBlocked || preflight.blockers().isEmpty()) {
            return;
        }
        float x = ImGui.getCursorScreenPosX();
        float y = ImGui.getCursorScreenPosY();
        float width = ImGui.getContentRegionAvailX();
        float padX = ReplayUI.scaleUi(8);
        float padY = ReplayUI.scaleUi(5);
        // Only the first blocker is shown here, translated the same way as in the banner.
        String message = preflight.blockers().getFirst();
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x, y, x + width, y + ImGui.getTextLineHeight() + padY * 2f, ReplayUIPalette.PANEL_DEEP, ReplayUI.scaleUi(3));
        drawList.addText(x + padX, y + padY, ReplayUIPalette.STATUS_ERROR, displayCheckMessage(message));
        ImGui.dummy(width, ImGui.getTextLineHeight() + padY * 2f + StartExportLayout.sectionGap(uiScale));
    }

    /**
     * Exhaustive over AudioBus, so adding a bus makes this switch fail to compile until it has a
     * key.
     */
    private static String audioBusNameKey(AudioBus bus) {
        return switch (bus) {
            case MASTER -> "flashreplay.audio_bus.master";
            case VOICE -> "flashreplay.audio_bus.voice";
            case GAME -> "flashreplay.audio_bus.game";
            case MUSIC -> "flashreplay.audio_bus.music";
        };
    }

    /**
     * Without a provisioner nothing happens. When setup is no longer needed the guard is reset, so
     * a later failure can reopen the popup.
     */
    private static void maybeRequestFfmpegSetupPopupOnce() {
        FfmpegCliProvisioner cli = FfmpegCliProvisioner.get();
        if (cli == null) {
            return;
        }
        if (!cli.requiresUserSetup()) {
            ffmpegSetupPopupRequestedForOpen = false;
            return;
        }
        if (!ffmpegSetupPopupRequestedForOpen) {
            FfmpegSetupPopup.requestOpen(cli.detail());
            ffmpegSetupPopupRequestedForOpen = true;
        }
    }

    /**
     * A required setup takes precedence over the capability status. A FAILED status shows its
     * message, and any other status shows the loading line.
     */
    private static void renderExportCapabilitiesStatus(FfmpegExportCapabilities.State state) {
        ImGuiHelper.separatorWithText(I18n.get("flashreplay.video_options"));
        FfmpegCliProvisioner cli = FfmpegCliProvisioner.get();
        if (cli != null && cli.requiresUserSetup()) {
            ImGui.pushTextWrapPos();
            ImGui.textColored(
                ReplayUIPalette.STATUS_ERROR,
                I18n.get("flashreplay.export_capabilities_failed", cli.detail()));
            ImGui.popTextWrapPos();
            if (ReplayUIButtons.primaryButton(
                    I18n.get("flashreplay.ffmpeg_setup.choose"))) {
                FfmpegSetupPopup.requestOpen(cli.detail());
            }
            ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.ffmpeg_setup.retry"));
            if (ReplayUIButtons.secondaryButton(I18n.get("flashreplay.ffmpeg_setup.retry"))) {
                // Retrying also clears the guard, so the popup opens again if the retry fails the
                // same way.
                cli.ensureReadyAsync();
                // Allow the popup to auto-open again if retry reveals the same failure.
                ffmpegSetupPopupRequestedForOpen = false;
            }
            return;
        }
        if (state.status() == FfmpegExportCapabilities.Status.FAILED) {
            ImGui.pushTextWrapPos();
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.export_capabilities_failed", state.message()));
            ImGui.popTextWrapPos();
            return;
        }
        ImGui.textColored(ReplayUIPalette.STATUS_INFO, I18n.get("flashreplay.export_capabilities_loading"));
    }

    /**
     * True for any non-blank choice, including "none", while IrisApiWrapper reports Iris
     * unavailable.
     */
    private static boolean shaderCompatibilityFallbackActive(FlashReplayConfigV1 config) {
        String choice = config.internalExport.exportShaderPack;
        return choice != null && !choice.isBlank() && !IrisApiWrapper.isIrisAvailable();
    }

    private static void renderExportSummaryPanel(FlashReplayConfigV1 config, float uiScale) {
        // The summary reads the bitrate buffer, not the config, so uncommitted typing already
        // shows here.
        StartExportSummaryModel.Summary summary = StartExportSummaryModel.from(config.internalExport, startEndTick, ImGuiHelper.getString(bitrate));
        float gap = ReplayUI.scaleUi(6);
        // Three equal cells with two gaps. 600 units and a 6-unit gap give (600 − 12) / 3 = 196
        // units each.
        float cellWidth = (ImGui.getContentRegionAvailX() - gap * 2.0f) / 3.0f;
        renderSummaryCell(I18n.get("flashreplay.export_summary_frame"), summary.resolution() + " \u00b7 " + summary.timing(), cellWidth);
        ImGui.sameLine(0, gap);
        renderSummaryCell(I18n.get("flashreplay.export_summary_range"), summary.range() + " \u00b7 " + summary.quality(), cellWidth);
        ImGui.sameLine(0, gap);
        renderSummaryCell(I18n.get("flashreplay.export_summary_output"), summary.output() + " \u00b7 " + summary.audio(), cellWidth);
        ImGui.dummy(0, StartExportLayout.summaryGap(uiScale));
    }

    /**
     * Fixed 48-unit cell: an uppercase label line, then the value 2 units below it. Long values
     * are not wrapped.
     */
    private static void renderSummaryCell(String label, String value, float width) {
        float height = ReplayUI.scaleUi(48);
        float x0 = ImGui.getCursorScreenPosX();
        float y0 = ImGui.getCursorScreenPosY();
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x0, y0, x0 + width, y0 + height, ReplayUIPalette.PANEL_DEEP, ReplayUI.scaleUi(3));
        drawList.addRect(x0, y0, x0 + width, y0 + height, ReplayUIPalette.BORDER, ReplayUI.scaleUi(3));
        float padX = ReplayUI.scaleUi(9);
        float labelY = y0 + ReplayUI.scaleUi(7);
        drawList.addText(x0 + padX, labelY, ReplayUIPalette.TEXT_DISABLED, label.toUpperCase(Locale.ROOT));
        drawList.addText(x0 + padX, labelY + ImGui.getTextLineHeight() + ReplayUI.scaleUi(2), ReplayUIPalette.TEXT_PRIMARY, value);
        ImGui.dummy(width, height);
    }

    /**
     * The profile warnings come from the last pick. StartExportProfilePanel draws the rest of the
     * card after them.
     */
    private static void renderExportProfileSelector(
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities,
            float uiScale
    ) {
        if (ReplayUIPropertyGrid.begin("##StartExportProfileGrid")) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export_profile"), () -> renderExportProfileCombo(config, capabilities));
            ReplayUIPropertyGrid.end();
        }
        if (!exportProfileWarnings.isEmpty()) {
            ImGui.pushTextWrapPos();
            ImGui.textColored(ReplayUIPalette.STATUS_WARNING, String.join("\n", exportProfileWarnings));
            ImGui.popTextWrapPos();
        }
        StartExportProfilePanel.render(config);
    }

    private static void renderExportProfileCombo(FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities) {
        if (ReplayUICombo.combo("##ExportProfile", selectedExportProfile, profileDisplayNames)) {
            // The combo index is a display position, so it is mapped through profileDisplayOrder
            // to the seed profile.
            ExportProfile profile = exportProfiles[profileDisplayOrder[selectedExportProfile[0]]];
            ExportProfileConfigResult result = ExportProfileConfigApplier.apply(profile, config.internalExport, capabilities);
            // Bitrate text from a profile updates both the buffer and the config. The PNG pattern
            // only updates its buffer.
            if (result.bitrateText() != null) {
                bitrate.set(result.bitrateText());
                config.internalExport.bitrate = result.bitrateText();
            }
            if (result.pngSequenceFormat() != null) {
                pngSequenceFormat.set(result.pngSequenceFormat());
            }
            exportProfileWarnings = result.warnings();
            for (String warning : exportProfileWarnings) {
                FlashReplay.LOGGER.warn(warning);
            }
            // Stored as "seed:" plus the enum name, which seedProfileIndexFromMru reads back. The
            // display order itself changes only on the next open().
            config.interfaceOptions.lastUsedExportProfileId = "seed:" + profile.name();
            config.delayedSaveToDefaultFolder();
            syncCaptureModeFromConfig(config);
        }
    }

    /**
     * PNG sequence forces its container. Modes without an output format are left alone. Otherwise
     * the container, codec and encoder index are snapped to what the capabilities offer.
     */
    private static void normalizeFormatSelection(FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities) {
        if (captureMode == StartExportCaptureMode.PNG_SEQUENCE) {
            config.internalExport.container = VideoContainer.PNG_SEQUENCE;
            return;
        }
        if (!captureMode.usesOutputFormat()) {
            return;
        }
        VideoContainer[] containers = withoutPngSequence(capabilities.containers(config.internalExport.transparentBackground));
        if (containers.length == 0) {
            return;
        }
        // A stale or missing container becomes the first one available. If none is available, the
        // container stays as it was.
        if (config.internalExport.container == null || !Arrays.asList(containers).contains(config.internalExport.container)) {
            config.internalExport.container = containers[0];
        }
        VideoCodec[] codecs = capabilities.videoCodecs(config.internalExport.container, config.internalExport.transparentBackground);
        if (codecs.length > 0 && (config.internalExport.videoCodec == null || !Arrays.asList(codecs).contains(config.internalExport.videoCodec))) {
            config.internalExport.videoCodec = codecs[0];
        }
        String[] usableEncoders = capabilities.encoders(config.internalExport.videoCodec);
        // Clamped against at least 1 encoder, so an empty encoder list still leaves a usable
        // index.
        config.internalExport.clampSelectedEncoder(Math.max(1, usableEncoders.length));
    }

    /**
     * Filters out PNG_SEQUENCE, keeping the other containers in their original order.
     */
    static VideoContainer[] withoutPngSequence(VideoContainer[] containers) {
        return Arrays.stream(containers)
                .filter(container -> container != VideoContainer.PNG_SEQUENCE)
                .toArray(VideoContainer[]::new);
    }

    // Appends the codec's tier label (hardware/hybrid/software) to each encoder
    // name by position; encoders without a known tier keep their raw name.
    private static String[] encoderDisplayLabels(@Nullable VideoCodec codec, String[] encoders) {
        // Tiers are matched by position. Encoders [a, b, c] with tiers [HARDWARE, SOFTWARE] give a
        // with the hardware label, b with the software label, and c unchanged.
        String[] tiers = codec == null ? new String[0] : codec.getEncoderTiers();
        String[] labels = new String[encoders.length];
        for (int i = 0; i < encoders.length; i++) {
            String suffix = i < tiers.length ? tierLabelSuffix(tiers[i]) : null;
            labels[i] = suffix == null ? encoders[i] : encoders[i] + " " + suffix;
        }
        return labels;
    }

    /**
     * Unknown or null tier names add no suffix, so the raw encoder name is kept.
     */
    private static @Nullable String tierLabelSuffix(@Nullable String tierName) {
        if (tierName == null) {
            return null;
        }
        return switch (tierName) {
            case "HARDWARE" -> I18n.get("flashreplay.encoder.tier.hardware");
            case "HYBRID" -> I18n.get("flashreplay.encoder.tier.hybrid");
            case "SOFTWARE" -> I18n.get("flashreplay.encoder.tier.software");
            default -> null;
        };
    }

    /**
     * Full form with the transparent-sky row. The split pane calls the five-argument form with
     * false.
     */
    private static void renderVideoOptions(EditorState editorState, FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities, float uiScale) {
        renderVideoOptions(editorState, config, capabilities, uiScale, true);
    }

    private static void renderVideoOptions(EditorState editorState, FlashReplayConfigV1 config, FfmpegExportCapabilitySnapshot capabilities, float uiScale, boolean includeTransparentSky) {
        if (!ReplayUIPropertyGrid.begin("##StartExportOutputGrid")) {
            return;
        }

        // Transparent sky is only available while the replay's sky is not rendered;
        // otherwise it is forced off.
        if (includeTransparentSky) {
            // When the sky is shown, or there is no editor state, the flag is forced off every
            // frame, and the disabled row explains why.
            boolean canTransparentSky = editorState != null && !editorState.replayVisuals.renderSky;
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.transparent_sky"), () -> {
                if (!canTransparentSky) {
                    config.internalExport.transparentBackground = false;
                    ImGui.beginDisabled();
                }
                if (ReplayUICheckbox.render(
                        "##ExportTransparentSky",
                        config.internalExport.transparentBackground ? I18n.get("flashreplay.toggle_on") : I18n.get("flashreplay.toggle_off"),
                        config.internalExport.transparentBackground
                ) && canTransparentSky) {
                    config.internalExport.transparentBackground = !config.internalExport.transparentBackground;
                    config.delayedSaveToDefaultFolder();
                }
                if (!canTransparentSky) {
                    ImGui.endDisabled();
                    ImGuiHelper.tooltip(I18n.get("flashreplay.transparent_sky_requires_sky_off"), ImGuiHoveredFlags.AllowWhenDisabled);
                }
            });
        }

        // PNG sequence has a fixed container; only the filename pattern is editable.
        if (captureMode == StartExportCaptureMode.PNG_SEQUENCE) {
            // The container is forced here as well as in normalizeFormatSelection, so this card is
            // consistent even if called alone.
            config.internalExport.container = VideoContainer.PNG_SEQUENCE;
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.filenames"),
                    () -> ReplayUIInput.render("##ExportFilenames", pngSequenceFormat));
            ReplayUIPropertyGrid.end();
            return;
        }

        // Stale selections snap to the first available container and codec.
        VideoContainer[] containers = withoutPngSequence(capabilities.containers(config.internalExport.transparentBackground));
        // The grid is ended before the error text, so the text is drawn outside the property grid.
        if (containers.length == 0) {
            ReplayUIPropertyGrid.end();
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.no_supported_containers_found"));
            return;
        }
        // Snapping happens before the container row so that the combo never shows a container
        // missing from its list.
        if (config.internalExport.container == null || !Arrays.asList(containers).contains(config.internalExport.container)) {
            config.internalExport.container = containers[0];
        }

        ReplayUIPropertyGrid.row(I18n.get("flashreplay.container"), () -> {
            VideoContainer newContainer = ReplayUICombo.enumCombo("##ExportContainer", config.internalExport.container, containers);
            if (newContainer != config.internalExport.container) {
                config.internalExport.container = newContainer;
                config.delayedSaveToDefaultFolder();
            }
        });

        // Codecs depend on both the container and transparency. With none available the card ends
        // with an error.
        VideoCodec[] codecs = capabilities.videoCodecs(config.internalExport.container, config.internalExport.transparentBackground);
        if (codecs.length == 0) {
            ReplayUIPropertyGrid.end();
            ImGui.textColored(ReplayUIPalette.STATUS_ERROR, I18n.get("flashreplay.no_supported_codecs_found"));
            return;
        }

        if (config.internalExport.videoCodec == null || !Arrays.asList(codecs).contains(config.internalExport.videoCodec)) {
            config.internalExport.videoCodec = codecs[0];
        }

        // The codec row is only shown when there is a choice.
        if (codecs.length > 1) {
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.codec"), () -> {
                VideoCodec newCodec = ReplayUICombo.enumCombo("##ExportCodec", config.internalExport.videoCodec, codecs);
                if (newCodec != config.internalExport.videoCodec) {
                    config.internalExport.videoCodec = newCodec;
                    // A new codec has a different encoder list, so the index is reset to the first
                    // encoder.
                    config.internalExport.clampSelectedEncoder(1);
                    config.internalExport.selectedVideoEncoder[0] = 0;
                    config.delayedSaveToDefaultFolder();
                }
            });
        }

        // Clamped every frame, and the extra check pulls an out-of-range index down to the last
        // encoder.
        String[] encoders = capabilities.encoders(config.internalExport.videoCodec);
        config.internalExport.clampSelectedEncoder(encoders.length);
        if (encoders.length > 0 && config.internalExport.selectedVideoEncoder[0] >= encoders.length) {
            config.internalExport.selectedVideoEncoder[0] = encoders.length - 1;
        }
        if (encoders.length >= 1) {
            // Broken encoders stay listed but are labelled unavailable.
            EncoderAvailability availability = capabilities.availability();
            // Broken encoders are kept in the list with an "unavailable" suffix, so indices still
            // line up with the encoder array.
            String[] baseLabels = encoderDisplayLabels(config.internalExport.videoCodec, encoders);
            boolean[] broken = new boolean[encoders.length];
            String[] labels = new String[encoders.length];
            for (int i = 0; i < encoders.length; i++) {
                broken[i] = availability.statusOf(encoders[i]) == EncoderAvailability.Status.BROKEN;
                labels[i] = broken[i]
                    ? baseLabels[i] + " " + I18n.get("flashreplay.encoder.unavailable")
                    : baseLabels[i];
            }
            // EncoderRowState may choose a different index than the stored one, for example off a
            // broken encoder. A non-negative change is saved.
            EncoderRowState rows = EncoderRowState.build(labels, broken, config.internalExport.selectedVideoEncoder[0]);
            // The row state may move the selection off a broken encoder; persist
            // that like a manual pick.
            if (rows.selectedIndex >= 0 && rows.selectedIndex != config.internalExport.selectedVideoEncoder[0]) {
                config.internalExport.selectedVideoEncoder[0] = rows.selectedIndex;
                config.delayedSaveToDefaultFolder();
            }
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.encoder"), () -> {
                // The combo writes straight into selectedVideoEncoder and uses the labels built by
                // EncoderRowState.
                if (ReplayUICombo.combo("##ExportEncoder", config.internalExport.selectedVideoEncoder, rows.labels)) {
                    config.delayedSaveToDefaultFolder();
                }
            });
        }

        // GIF has no quality mode or bitrate rows; it shows a notice instead.
        if (config.internalExport.videoCodec != VideoCodec.GIF) {
            // CRF mode shows a slider, while bitrate mode shows the maximum-bitrate checkbox and a
            // text field.
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.quality_mode"), () -> renderQualityModeCombo(config));
            if (config.internalExport.qualityMode == FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.CRF) {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.export.crf"), () -> renderCrfSlider(config));
            } else {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.bitrate"), () -> {
                    if (ReplayUICheckbox.render(
                            "##ExportMaxBitrate",
                            I18n.get("flashreplay.use_maximum_bitrate"),
                            config.internalExport.useMaximumBitrate
                    )) {
                        config.internalExport.useMaximumBitrate = !config.internalExport.useMaximumBitrate;
                        config.delayedSaveToDefaultFolder();
                    }

                    if (!config.internalExport.useMaximumBitrate) {
                        // Narrow field sized for a short bitrate such as "180m".
                        ImGui.sameLine(0.0f, ReplayUI.scaleUi(8));
                        // The field is fixed at 72 units and placed on the checkbox's line. It is
                        // hidden while the maximum bitrate is on.
                        ImGui.setNextItemWidth(ReplayUI.scaleUi(72));
                        ReplayUIInput.render("##ExportBitrate", bitrate);
                        // Commits only when editing ends, not per keystroke. The text is parsed
                        // and formatted back, so the buffer and the config hold the same
                        // normalized value.
                        if (ImGui.isItemDeactivatedAfterEdit()) {
                            int numBitrate = BitrateText.parse(ImGuiHelper.getString(bitrate));
                            bitrate.set(BitrateText.format(numBitrate));
                            config.internalExport.bitrate = ImGuiHelper.getString(bitrate);
                            config.delayedSaveToDefaultFolder();
                        }
                    }
                });
            }
            ReplayUIPropertyGrid.end();
        } else {
            // GIF ends the grid and shows a wrapped warning instead of quality or bitrate rows.
            ReplayUIPropertyGrid.end();
            ImGui.pushTextWrapPos();
            ImGui.textColored(ReplayUIPalette.STATUS_WARNING, I18n.get("flashreplay.gif_output_warning"));
            ImGui.popTextWrapPos();
        }
    }

    // Bitrate or CRF quality mode.
    private static void renderQualityModeCombo(FlashReplayConfigV1 config) {
        // Index 0 is bitrate and 1 is CRF. Any combo change writes the mode and saves.
        FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode mode = config.internalExport.qualityMode;
        boolean crf = mode == FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.CRF;
        String[] options = {
            I18n.get("flashreplay.export.quality_mode.bitrate"),
            I18n.get("flashreplay.export.quality_mode.crf")
        };
        int[] sel = {crf ? 1 : 0};
        if (ReplayUICombo.combo("##ExportQualityMode", sel, options)) {
            config.internalExport.qualityMode = sel[0] == 1
                ? FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.CRF
                : FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.BITRATE;
            // On first switch to CRF, store the effective CRF so the slider starts there.
            if (config.internalExport.qualityMode == FlashReplayConfigV1.SubcategoryInternalExport.ExportQualityMode.CRF
                && config.internalExport.crfValue == null) {
                config.internalExport.crfValue = config.internalExport.effectiveCrf();
            }
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.quality_mode_tooltip"));
    }

    private static void renderCrfSlider(FlashReplayConfigV1 config) {
        // Range 0 to maxCrfFor(codec), starting at effectiveCrf. Only a reported change is stored.
        int max = FlashReplayConfigV1.SubcategoryInternalExport.maxCrfFor(config.internalExport.videoCodec);
        int current = config.internalExport.effectiveCrf();
        float result = ReplayUISlider.render(
            "##ExportCrf",
            I18n.get("flashreplay.export.crf"),
            current,
            0.0f,
            max,
            "%.0f"
        );
        if (ReplayUISlider.changed(result)) {
            // The value is rounded, then clamped. If max were 51, a slider value of 51.6 rounds to
            // 52 and is stored as 51.
            int value = Math.max(0, Math.min(max, Math.round(result)));
            config.internalExport.crfValue = value;
            config.delayedSaveToDefaultFolder();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.export.crf_tooltip"));
    }

    /**
     * Gives the next control the standard export width from StartExportLayout.
     */
    private static void setNextExportControlWidth(float uiScale) {
        ImGui.setNextItemWidth(StartExportLayout.controlWidth(uiScale));
    }

    /**
     * A zero-height dummy of the full content width reserves the window's width before any other
     * content.
     */
    private static void reserveExportModalWidth(float uiScale) {
        ImGui.dummy(StartExportLayout.modalContentWidth(uiScale), 0.0f);
    }

    /**
     * Passes the live range, bitrate and PNG pattern buffers, the selected profile snapshot and
     * batchStills to StartExportCommit.
     */
    private static CompletableFuture<ExportSettings> createExportSettings(
            @Nullable String name,
            FlashReplayConfigV1 config,
            FfmpegExportCapabilitySnapshot capabilities
    ) {
        return StartExportCommit.createExportSettings(
                name, config, startEndTick, bitrate, pngSequenceFormat, capabilities, selectedProfileSnapshot(), batchStills);
    }

    /** Counts the batch stills the current export range would capture. */
    private static int currentBatchStillCount(@Nullable EditorState editorState) {
        // Without an editor state the count is 0, which blocks a batch-stills export.
        if (editorState == null) {
            return 0;
        }
        ReplayServer replayServer = FlashReplay.getReplayServer();
        int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
        // Resolves the effective tick range from the editor state, startEndTick, the total length
        // and the active cinematic shot.
        StartExportCommit.ExportTickRange range = StartExportCommit.resolveExportTicks(
                editorState, startEndTick, totalTicks, CinematicExportContexts.current().activeShot());
        // Capture ticks come from the camera keyframe ticks within the range, with an empty second
        // list. The count is the size of that list.
        return BatchScreenshotPlan.captureTicks(
                BatchScreenshotPlan.cameraKeyframeTicks(editorState),
                java.util.List.of(),
                range.start(),
                range.end()).size();
    }

    /**
     * Delegates filename building to StartExportCommit, which keeps callers outside this window on
     * the same naming rule.
     */
    public static @NotNull String getDefaultFilename(@Nullable String name, String extension, FlashReplayConfigV1 config) {
        return StartExportCommit.getDefaultFilename(name, extension, config);
    }

    /**
     * Resets per-open state and seeds it from config and the editor. The heavier normalization is
     * left to the next render(), through open.
     */
    public static void open() {
        // Starts probing capabilities early so they may be ready by the first frame.
        FfmpegExportCapabilities.warmUp();
        open = true;
        modalOpen.set(true);
        runtimeSmokeExportWindowRendered = false;
        runtimeSmokeExportWindowPhase = "requested";
        runtimeSmokeExportWindowRenderAttempts = 0;
        runtimeSmokeExportWindowRenderedFrames = 0;
        runtimeSmokeDesignReferencePreflight = false;
        ffmpegSetupPopupRequestedForOpen = false;
        compatibilityOverrideConfirmed.set(false);
        exportProfileWarnings = java.util.List.of();
        shotRangeUnlocked = false; // fresh open returns to the shot-locked default
        openedFromClip = false;
        frameTick[0] = -1; // frame entry re-seeds from the live replay
        pendingSectionScroll = null;
        sectionsWithIssues = Set.of();
        // Delivery always starts as a single export.
        batchQueueDelivery = false;
        batchProfiles.clear();
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        // The mode is derived from the remembered batchStills flag and the configured container.
        captureMode = StartExportCaptureMode.initialMode(batchStills, config.internalExport.container);
        config.internalExport.validateShape();
        // The bitrate field is reloaded from config, which discards any text left uncommitted in
        // an earlier session.
        bitrate.set(config.internalExport.bitrate);
        // A remembered seed profile moves to the top of the combo. Without one, the seed order is
        // kept.
        int mruIndex = seedProfileIndexFromMru(config.interfaceOptions.lastUsedExportProfileId);
        profileDisplayOrder = mruProfileOrder(exportProfiles.length, mruIndex);
        profileDisplayNames = new String[exportProfiles.length];
        for (int displayIndex = 0; displayIndex < profileDisplayOrder.length; displayIndex++) {
            profileDisplayNames[displayIndex] = exportProfileNames[profileDisplayOrder[displayIndex]];
        }
        // Select the remembered seed profile (listed first), otherwise Custom.
        selectedExportProfile[0] = mruIndex >= 0 ? 0 : displayIndexOf(indexOfExportProfile(ExportProfile.CUSTOM));
        // The profile panel resets against the config after the profile selection is seeded.
        StartExportProfilePanel.reset(config);
        EditorState editorState = EditorStateManager.getCurrent();
        // With no editor state the range is left unseeded (-1). The range section then shows its
        // no-replay hint.
        if (editorState == null) {
            startEndTick[0] = -1;
            startEndTick[1] = -1;
            return;
        }

        // The active shot, if any, comes first when initialExportRange picks the starting range.
        CinematicShot activeShot = EditorStateManager.currentBackend(CinematicRuntimeEditor.class)
                .map(CinematicRuntimeEditor::activeShot)
                .orElse(null);
        EditorState.StartAndEnd startAndEnd = initialExportRange(editorState, activeShot);
        startEndTick[0] = startAndEnd.start();
        startEndTick[1] = startAndEnd.end();
    }

    /** Opens the modal in single-frame mode at the current replay tick. */
    public static void openSingleFrame() {
        // Runs the full open() first and then overrides the mode, delivery and frame tick for a
        // single frame.
        open();
        captureMode = StartExportCaptureMode.SINGLE_FRAME;
        batchStills = false;
        batchQueueDelivery = false;
        ReplayServer replayServer = FlashReplay.getReplayServer();
        // Seeded from the live tick, or 0 without a replay server.
        frameTick[0] = replayServer == null ? 0 : replayServer.getReplayTick();
    }

    /** Opens the modal with the export range prefilled to a clip's ticks. */
    public static void openWithTickRange(int clipStartTick, int clipEndTick) {
        // Runs open() first, so the clip range replaces whatever open() seeded.
        open();
        // Both ticks must be non-negative, otherwise the range from open() stands. (50, 20)
        // becomes 50 to 50, because the end is raised to the start.
        if (clipStartTick >= 0 && clipEndTick >= 0) {
            startEndTick[0] = Math.max(0, clipStartTick);
            startEndTick[1] = Math.max(startEndTick[0], clipEndTick);
            // The clip range overrides any shot lock.
            openedFromClip = true;
            shotRangeUnlocked = true;
            EditorState editorState = EditorStateManager.getCurrent();
            if (editorState != null) {
                editorState.setExportFullReplay(false);
            }
        }
    }

    /**
     * Reports true once per stable run. The counters reset on success, so the next call needs
     * another 20 frames.
     */
    public static boolean consumeRuntimeSmokeExportWindowRendered() {
        // Report success only after the window has rendered for a stable run of frames.
        boolean rendered = runtimeSmokeExportWindowRendered
                && runtimeSmokeExportWindowRenderedFrames >= RUNTIME_SMOKE_STABLE_RENDER_FRAMES;
        // Clearing both fields means another success needs a fresh rendered flag and a new
        // 20-frame run.
        if (rendered) {
            runtimeSmokeExportWindowRendered = false;
            runtimeSmokeExportWindowRenderedFrames = 0;
        }
        return rendered;
    }

    /**
     * Runtime smoke design-reference mode: the next render uses fixed example
     * warnings instead of the live ones.
     */
    public static void runtimeSmokeUseDesignReferencePreflight() {
        // Takes effect from the next render() until open() clears the flag.
        runtimeSmokeDesignReferencePreflight = true;
    }

    /**
     * A one-line snapshot of the smoke state and of the open and close flags.
     */
    public static String runtimeSmokeExportWindowDiagnostics() {
        return "phase=" + runtimeSmokeExportWindowPhase
                + ", open=" + open
                + ", close=" + close
                + ", renderAttempts=" + runtimeSmokeExportWindowRenderAttempts
                + ", renderedFrames=" + runtimeSmokeExportWindowRenderedFrames;
    }

    /**
     * Package-private so the range rule can be exercised without the window. It may return -1 to
     * -1 when nothing applies.
     */
    static EditorState.StartAndEnd initialExportRange(@Nullable EditorState editorState, @Nullable CinematicShot activeShot) {
        // Active shot's span first, then full replay if requested, then the saved
        // range, then the camera keyframe range.
        if (activeShot != null) {
            // An active shot wins even when there is no editor state.
            return new EditorState.StartAndEnd(activeShot.sourceStartTick, activeShot.sourceEndTick);
        }
        if (editorState == null) {
            return new EditorState.StartAndEnd(-1, -1);
        }
        // Full-replay mode applies only when the replay's total length is known and positive.
        // Otherwise it falls through to the saved range.
        if (editorState.isExportFullReplay()) {
            ReplayServer replayServer = FlashReplay.getReplayServer();
            int totalTicks = replayServer == null ? -1 : replayServer.getTotalReplayTicks();
            if (totalTicks > 0) {
                return new EditorState.StartAndEnd(0, totalTicks);
            }
        }
        EditorState.StartAndEnd saved = editorState.getExportStartAndEnd();
        // A saved range counts only with a start of 0 or more and an end after the start.
        if (saved.start() >= 0 && saved.end() > saved.start()) {
            return saved;
        }
        EditorState.StartAndEnd cameraRange = editorState.getFirstAndLastCameraKeyframeTicks();
        if (cameraRange.start() >= 0 && cameraRange.end() > cameraRange.start()) {
            return cameraRange;
        }
        // If neither range is valid, the saved range is returned as it is, even though it is
        // invalid.
        return saved;
    }

    /**
     * Returns the seed index of the profile, or 0 when it is absent.
     */
    private static int indexOfExportProfile(ExportProfile profile) {
        for (int i = 0; i < exportProfiles.length; i++) {
            if (exportProfiles[i] == profile) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The inverse of profileDisplayOrder. A seed index that is not found gives display position 0.
     */
    private static int displayIndexOf(int profileIndex) {
        for (int displayIndex = 0; displayIndex < profileDisplayOrder.length; displayIndex++) {
            if (profileDisplayOrder[displayIndex] == profileIndex) {
                return displayIndex;
            }
        }
        return 0;
    }

    /**
     * Profile display order: the last-used seed profile first, the rest in seed
     * order; an out-of-range index keeps plain seed order.
     */
    static int[] mruProfileOrder(int count, int mruIndex) {
        // The last-used index goes first, and the rest follow in seed order. Count 5 with MRU 3
        // gives [3, 0, 1, 2, 4], and MRU -1 gives [0, 1, 2, 3, 4].
        int[] order = new int[count];
        int cursor = 0;
        if (mruIndex >= 0 && mruIndex < count) {
            order[cursor++] = mruIndex;
        }
        for (int i = 0; i < count; i++) {
            if (i != mruIndex) {
                order[cursor++] = i;
            }
        }
        return order;
    }

    /** Resolves a stored "seed:NAME" id to a seed profile index, or -1. */
    static int seedProfileIndexFromMru(@Nullable String mruId) {
        // Only ids with the "seed:" prefix are resolved. "seed:CUSTOM" gives the seed index of
        // CUSTOM, and any other prefix or unknown name gives -1.
        if (mruId == null || !mruId.startsWith("seed:")) {
            return -1;
        }
        String name = mruId.substring("seed:".length());
        for (int i = 0; i < exportProfiles.length; i++) {
            if (exportProfiles[i].name().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Maps the selected display position through profileDisplayOrder and snapshots that seed
     * profile.
     */
    private static ExportProfileSnapshot selectedProfileSnapshot() {
        return ExportProfileSnapshot.from(exportProfiles[profileDisplayOrder[selectedExportProfile[0]]]);
    }
}
