/*
 * Holds the Flash Replay settings as nested groups of public fields, which Gson turns into and out
 * of one JSON file. loadFromFolder reads the main file or its ".old" backup, or falls back to
 * defaults. It then records the folder, repairs nulls and malformed export arrays through
 * fillMissing, and writes the file back whenever it did not come from the main file. Saves share
 * one static lock across instances: saveToDefaultFolder writes at once and drops any queued
 * delayed save, while delayedSaveToDefaultFolder queues at most one write on a background thread.
 * Several groups add null-safe getters and clamping helpers that return repaired values in place
 * of the raw fields.
 */
package com.mivefen.flashreplay.configuration;

import com.google.gson.JsonParseException;
import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayGson;
import com.mivefen.flashreplay.appearance.AccentPreset;
import com.mivefen.flashreplay.appearance.AccentRamp;
import com.mivefen.flashreplay.appearance.FlashReplayTheme;
import com.mivefen.flashreplay.appearance.SurfaceScheme;
import com.mivefen.flashreplay.capture.CaptureMode;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationProfile;
import com.mivefen.flashreplay.combo_options.ActorGizmoMode;
import com.mivefen.flashreplay.combo_options.AudioCodec;
import com.mivefen.flashreplay.combo_options.ContainerCodecMatrix;
import com.mivefen.flashreplay.combo_options.DisconnectRecordingAction;
import com.mivefen.flashreplay.combo_options.EditorUiDensity;
import com.mivefen.flashreplay.combo_options.MarkerColour;
import com.mivefen.flashreplay.combo_options.MovementDirection;
import com.mivefen.flashreplay.combo_options.RecordingControlsLocation;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.VideoCodec;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.flashui.annotation.FlashCategory;
import com.mivefen.flashreplay.flashui.annotation.FlashDynamicFrequency;
import com.mivefen.flashreplay.flashui.annotation.FlashOption;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashFloatRange;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashIntRange;
import com.mivefen.flashreplay.flashui.annotation.constraint.FlashShowIf;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetButton;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetDropdown;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetSlider;
import com.mivefen.flashreplay.flashui.annotation.widget.FlashWidgetTextField;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.screen.select_replay.ReplaySorting;
import com.mivefen.flashreplay.storage.DurableFiles;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The user's settings, stored as JSON in the config folder. Fields with a FlashCategory become
 * the sections of the preferences screen; fields with a FlashOption become its rows (titles are
 * "flashreplay.option.&lt;category&gt;.&lt;field&gt;"). The other subcategories hold state the
 * editor keeps between sessions. A missing key keeps the value a new instance has.
 */
public class FlashReplayConfigV1 {
    /**
     * Two siblings of this name live in the same folder: "flashreplay.json.old", which is tried
     * when the main file is missing or unreadable, and "flashreplay.json.corrupt", where an
     * unparsable main file is moved.
     */
    public static final String FILE_NAME = "flashreplay.json";
    /**
     * Cap handed to readTextCapped: 4 * 1024 * 1024 = 4,194,304 bytes.
     */
    private static final int MAX_CONFIG_BYTES = 4 * 1024 * 1024;
    /**
     * How long delayedSaveToDefaultFolder waits for more changes before writing.
     */
    private static final long DELAYED_SAVE_MILLIS = 1000L;
    /**
     * The replay-open flow keeps this many recent replays.
     */
    public static final int MAX_RECENT_REPLAYS = 20;

    /**
     * Static and shared by every instance; it guards saveExecutor and pendingSave and keeps two
     * writes of the file from overlapping.
     */
    private static final Object SAVE_LOCK = new Object();
    /**
     * Created on the first delayed save and reused afterwards, so delayed saves run one after
     * another on its single thread.
     */
    private static ScheduledExecutorService saveExecutor;
    /**
     * The queued delayed save, or null. saveToDefaultFolder cancels and clears it, and
     * delayedSaveToDefaultFolder checks it to fold repeated calls into one write.
     */
    private static ScheduledFuture<?> pendingSave;

    @FlashCategory(name = "flashreplay.option.interface", icon = "palette")
    public SubcategoryInterface interfaceOptions = new SubcategoryInterface();

    @FlashCategory(name = "flashreplay.option.recording_controls", icon = "radio_button_checked")
    public SubcategoryRecordingControls recordingControls = new SubcategoryRecordingControls();

    @FlashCategory(name = "flashreplay.option.recording", icon = "videocam")
    public SubcategoryRecording recording = new SubcategoryRecording();

    @FlashCategory(name = "flashreplay.option.keyframes", icon = "timeline")
    public SubcategoryKeyframes keyframes = new SubcategoryKeyframes();

    @FlashCategory(name = "flashreplay.option.exporting", icon = "movie")
    public SubcategoryExporting exporting = new SubcategoryExporting();

    @FlashCategory(name = "flashreplay.option.force_default_export_settings", icon = "lock")
    public ForceDefaultExportSettings forceDefaultExportSettings = new ForceDefaultExportSettings();

    @FlashCategory(name = "flashreplay.option.server_companion", icon = "dns")
    public SubcategoryServerCompanion serverCompanion = new SubcategoryServerCompanion();

    @FlashCategory(name = "flashreplay.option.advanced", icon = "tune")
    public SubcategoryAdvanced advanced = new SubcategoryAdvanced();

    // Editor state kept between sessions; not shown in the preferences.
    public SubcategoryEditorUI editorUI = new SubcategoryEditorUI();
    public SubcategoryEditorMovement editorMovement = new SubcategoryEditorMovement();
    public SubcategoryInternalExport internalExport = new SubcategoryInternalExport();
    public SubcategoryInternal internal = new SubcategoryInternal();

    /**
     * The folder this config was loaded from; null for createDefaults, whose saves go to the
     * mod's config folder.
     */
    private transient Path configDirectory;

    /**
     * Leaves configDirectory null, so configFile and every save of the result resolve against
     * FlashReplay.getConfigDirectory(). loadFromFolder overwrites that field on every config it
     * returns.
     */
    public static FlashReplayConfigV1 createDefaults() {
        return new FlashReplayConfigV1();
    }

    /**
     * Reads FILE_NAME in the folder, then its ".old" backup. When neither can be read the
     * defaults are used and written, so the file exists afterwards. A file that does not parse is
     * kept as ".corrupt" before it is replaced.
     */
    public static FlashReplayConfigV1 loadFromFolder(Path configDirectory) {
        Path file = configDirectory.resolve(FILE_NAME);
        Path backup = configDirectory.resolve(FILE_NAME + ".old");
        FlashReplayConfigV1 config = null;
        boolean writeBack = false;
        // List.of keeps the order, so the main file wins over the backup when both parse; the loop
        // stops at the first non-null result.
        for (Path candidate : List.of(file, backup)) {
            // A missing candidate is skipped without logging, so a first launch logs nothing and
            // ends in the defaults branch.
            if (!Files.isRegularFile(candidate)) {
                continue;
            }
            try {
                // Gson's fromJson returns null for empty input, so an empty main file is neither
                // logged nor moved aside; the loop simply goes on to the backup.
                config = FlashReplayGson.PRETTY.fromJson(DurableFiles.readTextCapped(candidate, MAX_CONFIG_BYTES), FlashReplayConfigV1.class);
                if (config != null) {
                    // Comparing by identity works because candidate is the same Path object taken
                    // from the list. A config recovered from the backup is written back so that
                    // the main file holds it again.
                    writeBack = candidate != file;
                    break;
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                FlashReplay.LOGGER.warn("Unable to read Flash Replay config {}", candidate, e);
                // Only the main file is moved aside; an unreadable backup stays where it is. For
                // example, a truncated flashreplay.json becomes flashreplay.json.corrupt, and then
                // the backup is tried.
                if (candidate == file) {
                    keepCorruptCopy(file);
                }
            }
        }
        // Reached when neither file exists, when both fail to parse, or when both are empty. The
        // defaults are then written so a file exists for the next start.
        if (config == null) {
            config = createDefaults();
            writeBack = true;
        }
        // Must come before the save below; otherwise the write-back would go to the mod's config
        // folder instead of the folder that was read.
        config.configDirectory = configDirectory;
        // Runs before the write-back, so the saved file carries the repaired values rather than
        // the nulls or short arrays that were read.
        config.fillMissing();
        if (writeBack) {
            config.saveToDefaultFolder();
        }
        return config;
    }

    /**
     * Replaces an older ".corrupt" copy. When the move fails, the error is only logged and loading
     * carries on with the backup or the defaults.
     */
    private static void keepCorruptCopy(Path file) {
        try {
            DurableFiles.moveReplacing(file, file.resolveSibling(file.getFileName() + ".corrupt"));
        } catch (IOException e) {
            FlashReplay.LOGGER.warn("Unable to move aside unreadable config {}", file, e);
        }
    }

    /**
     * A key written as null in the file would leave a subcategory or list null.
     */
    private void fillMissing() {
        // One fresh instance supplies every replacement, so a null group is swapped for a whole
        // default group.
        FlashReplayConfigV1 defaults = createDefaults();
        if (interfaceOptions == null) interfaceOptions = defaults.interfaceOptions;
        if (recordingControls == null) recordingControls = defaults.recordingControls;
        if (recording == null) recording = defaults.recording;
        if (keyframes == null) keyframes = defaults.keyframes;
        if (exporting == null) exporting = defaults.exporting;
        if (forceDefaultExportSettings == null) forceDefaultExportSettings = defaults.forceDefaultExportSettings;
        if (serverCompanion == null) serverCompanion = defaults.serverCompanion;
        if (advanced == null) advanced = defaults.advanced;
        if (editorUI == null) editorUI = defaults.editorUI;
        if (editorMovement == null) editorMovement = defaults.editorMovement;
        if (internalExport == null) internalExport = defaults.internalExport;
        if (internal == null) internal = defaults.internal;
        // These nested values are repaired one by one because a group that was present in the file
        // can still hold nulls. Other nested fields are left as read, apart from the export values
        // that validateShape repairs.
        if (interfaceOptions.studioMode == null) interfaceOptions.studioMode = StudioMode.SIMPLE;
        if (internal.openedWindows == null) internal.openedWindows = new LinkedHashSet<>();
        if (internal.recentReplays == null) internal.recentReplays = new ArrayList<>();
        if (internal.replaySorting == null) internal.replaySorting = ReplaySorting.CREATED_DATE;
        // internalExport cannot be null here because of the group checks above, so validateShape
        // needs no guard.
        internalExport.validateShape();
    }

    public Path configFile() {
        Path directory = configDirectory != null ? configDirectory : FlashReplay.getConfigDirectory();
        return directory.resolve(FILE_NAME);
    }

    /**
     * Writes the file now, keeping the previous one as ".old". A write that fails is logged and
     * the settings stay in memory.
     */
    public void saveToDefaultFolder() {
        // The whole write happens under SAVE_LOCK, so an immediate save and the background delayed
        // save never write the file at the same time.
        synchronized (SAVE_LOCK) {
            // A queued delayed save is dropped because this write already stores the current
            // values. When the delayed task itself runs this method, pendingSave is that running
            // task; cancel(false) does not interrupt it and only clears the field.
            if (pendingSave != null) {
                pendingSave.cancel(false);
                pendingSave = null;
            }
            Path file = configFile();
            try {
                // Serialising happens inside the lock as well, so the JSON reflects the fields at
                // the moment of writing, including changes made after a delayed save was queued.
                DurableFiles.writeTextReplacingWithOldBackup(file, FlashReplayGson.PRETTY.toJson(this));
            } catch (IOException | RuntimeException e) {
                FlashReplay.LOGGER.error("Unable to save Flash Replay config to {}", file, e);
            }
        }
    }

    /**
     * Saves a moment later; further calls within that time fold into the one save, so a slider
     * being dragged writes the file once.
     */
    public void delayedSaveToDefaultFolder() {
        synchronized (SAVE_LOCK) {
            // A save that is still queued reads the fields only when it runs, so it already covers
            // this change. For example, calls at 0 ms, 300 ms and 800 ms give one write near 1000
            // ms, and a call at 1200 ms finds that task done and queues a new one.
            if (pendingSave != null && !pendingSave.isDone()) {
                return;
            }
            if (saveExecutor == null) {
                // Created lazily under the lock, so at most one executor exists however many
                // threads call this.
                saveExecutor = FlashReplayThreads.newSingleThreadScheduledExecutor("flashreplay-config-save");
            }
            // The task runs saveToDefaultFolder on the executor thread; that method takes
            // SAVE_LOCK itself and clears pendingSave before it writes.
            pendingSave = saveExecutor.schedule(this::saveToDefaultFolder, DELAYED_SAVE_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Appearance options for the preferences screen, plus lastUsedExportProfileId, which has no
     * FlashOption and is only stored; callers read the derived values through the getters below.
     */
    public static class SubcategoryInterface {
        @FlashOption(title = "flashreplay.option.interface.studio_mode", description = "!!.description", icon = "dashboard")
        @FlashWidgetDropdown
        public StudioMode studioMode = StudioMode.SIMPLE;

        @FlashOption(title = "flashreplay.option.interface.editor_ui_density", description = "!!.description", icon = "density_medium")
        @FlashWidgetDropdown
        public EditorUiDensity editorUiDensity = EditorUiDensity.COMPACT;

        @FlashOption(title = "flashreplay.option.interface.accent_preset", icon = "palette")
        @FlashWidgetDropdown
        public AccentPreset accentPreset = AccentPreset.FLASH_RED;

        @FlashOption(title = "flashreplay.option.interface.custom_accent_enabled")
        @FlashWidgetButton
        public boolean customAccentEnabled = false;

        /**
         * Shown only while the private customAccentEnabled() below returns true, which the
         * EVERY_TICK frequency rechecks continually, so the row appears as soon as the toggle is
         * switched on.
         */
        @FlashOption(title = "flashreplay.option.interface.custom_accent_hex", description = "!!.description")
        @FlashWidgetTextField(characterLimit = 7)
        @FlashShowIf(function = "customAccentEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public String customAccentHex = FlashReplayTheme.DEFAULT_CUSTOM_ACCENT_HEX;

        @FlashOption(title = "flashreplay.option.interface.custom_surfaces_enabled")
        @FlashWidgetButton
        public boolean customSurfacesEnabled = false;

        /**
         * The three surface hexes share one condition, and surfaceScheme reads them only while
         * customSurfacesEnabled is true.
         */
        @FlashOption(title = "flashreplay.option.interface.custom_surface_background_hex")
        @FlashWidgetTextField(characterLimit = 7)
        @FlashShowIf(function = "customSurfacesEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public String customSurfaceBackgroundHex = SurfaceScheme.DEFAULT_BACKGROUND_HEX;

        @FlashOption(title = "flashreplay.option.interface.custom_surface_panel_hex")
        @FlashWidgetTextField(characterLimit = 7)
        @FlashShowIf(function = "customSurfacesEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public String customSurfacePanelHex = SurfaceScheme.DEFAULT_PANEL_HEX;

        @FlashOption(title = "flashreplay.option.interface.custom_surface_control_hex")
        @FlashWidgetTextField(characterLimit = 7)
        @FlashShowIf(function = "customSurfacesEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public String customSurfaceControlHex = SurfaceScheme.DEFAULT_CONTROL_HEX;

        /**
         * Id of the export profile last applied in the Start Export window ("lib:&lt;id&gt;" or
         * "seed:&lt;name&gt;"); null before any.
         */
        public String lastUsedExportProfileId = null;

        /**
         * fillMissing repairs a null read from the file; this getter also covers a null set after
         * loading.
         */
        public StudioMode studioMode() {
            return studioMode == null ? StudioMode.SIMPLE : studioMode;
        }

        /**
         * A custom hex that does not parse falls back to the preset.
         */
        public AccentRamp accentRamp() {
            // For example, an enabled custom accent whose hex parseCustomHex rejects gives the
            // preset's ramp, and if accentPreset is also null it gives FLASH_RED's ramp.
            AccentPreset preset = accentPreset == null ? AccentPreset.FLASH_RED : accentPreset;
            if (customAccentEnabled) {
                return AccentRamp.parseCustomHex(customAccentHex).orElse(preset.ramp());
            }
            return preset.ramp();
        }

        public SurfaceScheme surfaceScheme() {
            // When disabled, the three hex strings are ignored, so invalid values left in them
            // have no effect.
            if (!customSurfacesEnabled) {
                return SurfaceScheme.defaultScheme();
            }
            return SurfaceScheme.fromHexes(customSurfaceBackgroundHex, customSurfacePanelHex, customSurfaceControlHex);
        }

        /**
         * The editor density by the same name; COMPACT when the theme has no such density.
         */
        public FlashUiDensity flashUiDensity() {
            if (editorUiDensity == null) {
                return FlashUiDensity.COMPACT;
            }
            try {
                // valueOf needs the exact constant name, so EditorUiDensity.COMPACT maps to
                // FlashUiDensity.COMPACT. A name that FlashUiDensity lacks throws
                // IllegalArgumentException, which is caught below.
                return FlashUiDensity.valueOf(editorUiDensity.name());
            } catch (IllegalArgumentException e) {
                return FlashUiDensity.COMPACT;
            }
        }

        // Condition functions for the preferences screen.
        private boolean customAccentEnabled() {
            return customAccentEnabled;
        }

        private boolean customSurfacesEnabled() {
            return customSurfacesEnabled;
        }
    }

    /**
     * Recording-controls options. The custom marker text matters only while CUSTOM_RGB is picked,
     * because that constant's own colour field is 0.
     */
    public static class SubcategoryRecordingControls {
        @FlashOption(title = "flashreplay.option.recording_controls.automatically_start", description = "!!.description", icon = "play_circle")
        @FlashWidgetButton
        public boolean automaticallyStart = false;

        @FlashOption(title = "flashreplay.option.recording_controls.recording_controls_location", description = "!!.description", icon = "view_column")
        @FlashWidgetDropdown
        public RecordingControlsLocation recordingControlsLocation = RecordingControlsLocation.RIGHT;

        @FlashOption(title = "flashreplay.option.recording_controls.on_disconnect", description = "!!.description", icon = "logout")
        @FlashWidgetDropdown
        public DisconnectRecordingAction onDisconnect = DisconnectRecordingAction.FINISH;

        @FlashOption(title = "flashreplay.option.recording_controls.marker_colour", icon = "bookmark")
        @FlashWidgetDropdown
        public MarkerColour markerColour = MarkerColour.RED;

        @FlashOption(title = "flashreplay.option.recording_controls.custom_marker_colour", description = "!!.description")
        @FlashWidgetTextField(characterLimit = 9)
        @FlashShowIf(function = "customMarkerColourSelected", frequency = FlashDynamicFrequency.EVERY_TICK)
        public String customMarkerColour = "#FFFFFF";

        /**
         * Named by the FlashShowIf on customMarkerColour, so the hex row shows only for
         * CUSTOM_RGB; for every other colour the text is still stored but hidden.
         */
        private boolean customMarkerColourSelected() {
            return markerColour == MarkerColour.CUSTOM_RGB;
        }
    }

    public static class SubcategoryRecording {
        /**
         * How the automation finish and clip actions tell the player what they did.
         */
        public enum AutomationFeedback {
            NONE,
            TOAST,
            CHAT
        }

        @FlashOption(title = "flashreplay.option.recording.capture_mode", description = "!!.description", icon = "fiber_manual_record")
        @FlashWidgetDropdown
        public CaptureMode captureMode = CaptureMode.NORMAL;

        /**
         * Slider from 1 to 3600 seconds, so at most one hour; the default of 300 seconds is five
         * minutes.
         */
        @FlashOption(title = "flashreplay.option.recording.rolling_retained_seconds", description = "!!.description")
        @FlashWidgetSlider
        @FlashIntRange(min = 1, max = 3600, step = 1, clampMin = 1)
        public int rollingRetainedSeconds = 300;

        /**
         * Steps of 5 from 5 to 300. The default sits at the top: 300 seconds, or five minutes per
         * chunk.
         */
        @FlashOption(title = "flashreplay.option.recording.chunk_length_seconds", description = "!!.description")
        @FlashWidgetSlider
        @FlashIntRange(min = 5, max = 300, step = 5, clampMin = 5, clampMax = 300)
        public int chunkLengthSeconds = 300;

        @FlashOption(title = "flashreplay.option.recording.record_hotbar", description = "!!.description")
        @FlashWidgetButton
        public boolean recordHotbar = true;

        /**
         * The voice chat recorder reads this when samples arrive and reads it again on the client
         * thread when a queued frame is submitted.
         */
        @FlashOption(title = "flashreplay.option.recording.record_voice_chat", description = "!!.description")
        @FlashWidgetButton
        public boolean recordVoiceChat = true;

        @FlashOption(title = "flashreplay.option.recording.record_bobby_into_replay", description = "!!.description")
        @FlashWidgetButton
        public boolean recordBobbyIntoReplay = false;

        @FlashOption(title = "flashreplay.option.recording.event_markers_enabled", description = "!!.description")
        @FlashWidgetButton
        public boolean eventMarkersEnabled = true;

        @FlashOption(title = "flashreplay.option.recording.chat_keyword_markers", description = "!!.description")
        @FlashWidgetButton
        public boolean chatKeywordMarkers = false;

        @FlashOption(title = "flashreplay.option.recording.chat_keyword_list", description = "!!.description")
        @FlashWidgetTextField
        public String chatKeywordList = "";

        @FlashOption(title = "flashreplay.option.recording.automation_enabled", description = "!!.description", icon = "smart_toy")
        @FlashWidgetButton
        public boolean automationEnabled = false;

        @FlashOption(title = "flashreplay.option.recording.automation_profile")
        @FlashWidgetDropdown
        public RecordingAutomationProfile automationProfile = RecordingAutomationProfile.OFF;

        /**
         * Steps of one minute, from 60 seconds to 14400 seconds (four hours); the default of 3600
         * seconds is one hour.
         */
        @FlashOption(title = "flashreplay.option.recording.automation_max_duration_seconds", description = "!!.description")
        @FlashWidgetSlider
        @FlashIntRange(min = 60, max = 14400, step = 60, clampMin = 60)
        public int automationMaxDurationSeconds = 3600;

        @FlashOption(title = "flashreplay.option.recording.automation_feedback")
        @FlashWidgetDropdown
        public AutomationFeedback automationFeedback = AutomationFeedback.TOAST;
    }

    public static class SubcategoryKeyframes {
        /**
         * Interpolation given to new keyframes; a null read from an older file means SMOOTH.
         */
        @FlashOption(title = "flashreplay.option.keyframes.default_interpolation_type")
        @FlashWidgetDropdown
        public InterpolationType defaultInterpolationType = InterpolationType.SMOOTH;

        @FlashOption(title = "flashreplay.option.keyframes.use_realtime_interpolation", description = "!!.description")
        @FlashWidgetButton
        public boolean useRealtimeInterpolation = true;
    }

    public static class SubcategoryExporting {
        @FlashOption(title = "flashreplay.option.exporting.default_export_filename", description = "!!.description", icon = "badge")
        @FlashWidgetTextField
        public String defaultExportFilename = "%date%T%time%";

        /**
         * Blank means look for FFmpeg on the PATH and in the usual places.
         */
        @FlashOption(title = "flashreplay.option.exporting.ffmpeg_cli_path", description = "!!.description", icon = "terminal")
        @FlashWidgetTextField
        public String ffmpegCliPath = "";

        public boolean ffmpegDependencyPromptDone = false;
        public boolean allowFfmpegDownload = false;
    }

    /**
     * When enabled, these values replace the export settings every time an export window reads
     * them, so every export uses them.
     */
    public static class ForceDefaultExportSettings {
        @FlashOption(title = "flashreplay.option.force_default_export_settings.enabled", description = "!!.description")
        @FlashWidgetButton
        public boolean enabled = false;

        /**
         * Steps of 2 from 16 keep the slider on even sizes, and the slider tops are 7680 x 4320.
         * clampMax 16384 matches the MAX_DIMENSION that validateResolution enforces at the end of
         * apply.
         */
        @FlashOption(title = "flashreplay.option.force_default_export_settings.width")
        @FlashWidgetSlider
        @FlashIntRange(min = 16, max = 7680, step = 2, clampMin = 16, clampMax = 16384)
        @FlashShowIf(function = "isEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public int width = 1920;

        @FlashOption(title = "flashreplay.option.force_default_export_settings.height")
        @FlashWidgetSlider
        @FlashIntRange(min = 16, max = 4320, step = 2, clampMin = 16, clampMax = 16384)
        @FlashShowIf(function = "isEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public int height = 1080;

        @FlashOption(title = "flashreplay.option.force_default_export_settings.framerate")
        @FlashWidgetSlider
        @FlashFloatRange(min = 1.0F, max = 240.0F, step = "1", clampMin = 1.0F)
        @FlashShowIf(function = "isEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public float framerate = 60.0F;

        @FlashOption(title = "flashreplay.option.force_default_export_settings.container")
        @FlashWidgetDropdown
        @FlashShowIf(function = "isEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public VideoContainer container = VideoContainer.MP4;

        @FlashOption(title = "flashreplay.option.force_default_export_settings.video_codec")
        @FlashWidgetDropdown
        @FlashShowIf(function = "isEnabled", frequency = FlashDynamicFrequency.EVERY_TICK)
        public VideoCodec videoCodec = VideoCodec.H264;

        private boolean isEnabled() {
            return enabled;
        }

        /**
         * Does nothing while disabled or for a null target. Resolution and framerate are always
         * overwritten; container and codec are overwritten only when set here.
         */
        public void apply(SubcategoryInternalExport export) {
            if (!enabled || export == null) {
                return;
            }
            // Fresh arrays replace the export's own arrays rather than being written into them.
            export.resolution = new int[]{width, height};
            export.framerate = new float[]{framerate};
            if (container != null) {
                export.container = container;
            }
            // The encoder index resets only when the codec really changes, so applying the same
            // codec again keeps the chosen encoder. For example, an export on H265 with encoder 2
            // that is forced to H264 ends on H264 with encoder 0.
            if (videoCodec != null && export.videoCodec != videoCodec) {
                export.videoCodec = videoCodec;
                export.selectedVideoEncoder = new int[]{0};
            }
            // Clamps the forced size to [16, 16384]; a hand-edited width of 20000 becomes 16384.
            export.validateResolution();
        }
    }

    public static class SubcategoryServerCompanion {
        @FlashOption(title = "flashreplay.option.server_companion.enabled", description = "!!.description")
        @FlashWidgetButton
        public boolean enabled = false;

        @FlashOption(title = "flashreplay.option.server_companion.allow_event_markers", description = "!!.description")
        @FlashWidgetButton
        public boolean allowEventMarkers = true;

        public boolean enabled() {
            return enabled;
        }

        /**
         * Markers from the server count only while the companion itself is enabled.
         */
        public boolean allowEventMarkers() {
            return enabled && allowEventMarkers;
        }
    }

    public static class SubcategoryAdvanced {
        @FlashOption(title = "flashreplay.option.advanced.disable_increased_first_person_updates", description = "!!.description")
        @FlashWidgetButton
        public boolean disableIncreasedFirstPersonUpdates = false;
    }

    public static class SubcategoryEditorUI {
        public boolean detailTimelineDefaultOpen = false;
        public ActorGizmoMode actorGizmoMode = ActorGizmoMode.ALWAYS;

        /**
         * Null-safe read, because fillMissing does not repair this field.
         */
        public ActorGizmoMode actorGizmoMode() {
            return actorGizmoMode == null ? ActorGizmoMode.ALWAYS : actorGizmoMode;
        }
    }

    public static class SubcategoryEditorMovement {
        /**
         * 0 stops at once when keys are released; 1 keeps gliding.
         */
        public float flightMomentum = 0.5F;
        public MovementDirection flightDirection = MovementDirection.CAMERA;
        public boolean flightLockX = false;
        public boolean flightLockY = false;
        public boolean flightLockZ = false;
        public boolean flightLockYaw = false;
        public boolean flightLockPitch = false;
    }

    /**
     * The Start Export window's settings, kept between exports.
     */
    public static class SubcategoryInternalExport {
        public enum ExportQualityMode {
            BITRATE,
            CRF
        }

        /**
         * Only ever copied through clone(), so no instance holds this array and an in-place edit
         * by validateResolution cannot change the default.
         */
        private static final int[] DEFAULT_RESOLUTION = {1920, 1080};
        private static final int MIN_DIMENSION = 16;
        private static final int MAX_DIMENSION = 16384;

        public VideoContainer container = VideoContainer.MP4;
        public VideoCodec videoCodec = VideoCodec.H264;
        public AudioCodec audioCodec = AudioCodec.AAC;
        /**
         * Code reads element 0 of this and of framerate; validateShape guarantees at least one
         * element after loading.
         */
        public int[] selectedVideoEncoder = {0};
        public int[] resolution = DEFAULT_RESOLUTION.clone();
        public float[] framerate = {60.0F};
        /**
         * Kept as text; validateShape puts back "20m" when it is null or blank.
         */
        public String bitrate = "20m";
        public ExportQualityMode qualityMode = ExportQualityMode.BITRATE;
        /**
         * Null until the user picks a value; effectiveCrf then gives the codec's default.
         */
        public Integer crfValue = null;
        public boolean useMaximumBitrate = false;
        public boolean ssaa = false;
        public boolean noGui = true;
        public boolean resetRng = false;
        public boolean transparentBackground = false;
        public boolean recordAudio = true;
        public boolean stereoAudio = true;
        /**
         * Null or blank means the exports folder in the game directory.
         */
        public String defaultExportPath = null;
        /**
         * "" keeps the current shader pack, "none" turns shaders off, anything else names a pack.
         */
        public String exportShaderPack = "";

        /**
         * The highest CRF the codec's encoders accept: 63 for AV1 and VP9, 51 otherwise.
         */
        public static int maxCrfFor(VideoCodec codec) {
            if (codec == VideoCodec.AV1 || codec == VideoCodec.VP9) {
                return 63;
            }
            return 51;
        }

        /**
         * The chosen CRF clamped to the codec's range, or the codec's usual default.
         */
        public int effectiveCrf() {
            // The maximum is taken first, so a user CRF is clamped even when videoCodec is null;
            // maxCrfFor then gives 51.
            int max = maxCrfFor(videoCodec);
            if (crfValue != null) {
                // For example, VP9 with crfValue 70 gives min(63, 70) = 63, and H264 with -5 gives
                // 0.
                return Math.max(0, Math.min(max, crfValue));
            }
            // Guards the switch below, which would throw a NullPointerException on a null enum;
            // with no user value and no codec the result is 23.
            if (videoCodec == null) {
                return 23;
            }
            return switch (videoCodec) {
                case H265 -> 28;
                case AV1 -> 30;
                case VP9 -> 31;
                default -> 23;
            };
        }

        /**
         * Keeps the selected encoder index inside [0, encoderCount - 1]; a count below 1 resets
         * it to 0.
         */
        public void clampSelectedEncoder(int encoderCount) {
            // A missing or empty array is replaced so that element 0 can be written.
            if (selectedVideoEncoder == null || selectedVideoEncoder.length < 1) {
                selectedVideoEncoder = new int[]{0};
            }
            int max = Math.max(0, encoderCount - 1);
            // For example, index 3 with 2 encoders clamps to min(1, 3) = 1; with 0 encoders the
            // maximum is 0, so the index becomes 0.
            selectedVideoEncoder[0] = Math.max(0, Math.min(max, selectedVideoEncoder[0]));
        }

        /**
         * Gives a missing or malformed resolution the 1920x1080 default and keeps each side in
         * [16, 16384]. The array is changed in place, so UI widgets bound to it stay bound.
         */
        public void validateResolution() {
            // A wrong shape is replaced with a fresh copy of the default, and the method returns
            // early; {1920} becomes {1920, 1080}.
            if (resolution == null || resolution.length != 2) {
                resolution = DEFAULT_RESOLUTION.clone();
                return;
            }
            // For example, {8, 20000} becomes {16, 16384}.
            resolution[0] = Math.max(MIN_DIMENSION, Math.min(MAX_DIMENSION, resolution[0]));
            resolution[1] = Math.max(MIN_DIMENSION, Math.min(MAX_DIMENSION, resolution[1]));
        }

        /**
         * Repairs values a hand-edited or older file may lack, so the windows can index the
         * arrays.
         */
        public void validateShape() {
            validateResolution();
            // Written as !(x > 0) so that NaN also fails the check and is replaced, along with
            // zero and negative rates.
            if (framerate == null || framerate.length < 1 || !(framerate[0] > 0.0F)) {
                framerate = new float[]{60.0F};
            }
            if (selectedVideoEncoder == null || selectedVideoEncoder.length < 1) {
                selectedVideoEncoder = new int[]{0};
            }
            if (bitrate == null || bitrate.isBlank()) {
                bitrate = "20m";
            }
            if (qualityMode == null) {
                qualityMode = ExportQualityMode.BITRATE;
            }
            if (exportShaderPack == null) {
                exportShaderPack = "";
            }
        }

        /**
         * Picks an audio codec the container can hold when the current one is missing or not
         * allowed there. A container without audio leaves the codec as it is.
         */
        public void ensureAudioCodec() {
            if (container == null) {
                return;
            }
            String containerName = container.extension();
            // A current codec that the container accepts is kept as chosen.
            if (audioCodec != null && ContainerCodecMatrix.isAudioCodecLegal(containerName, audioCodec.codecName())) {
                return;
            }
            // Candidates are tried in AudioCodec's declaration order, so the first constant the
            // container accepts becomes the codec; when none is accepted, the loop ends without a
            // change.
            for (AudioCodec candidate : AudioCodec.values()) {
                if (ContainerCodecMatrix.isAudioCodecLegal(containerName, candidate.codecName())) {
                    audioCodec = candidate;
                    return;
                }
            }
        }
    }

    public static class SubcategoryInternal {
        /**
         * Ids of the editor windows that are open.
         */
        public Set<String> openedWindows = new LinkedHashSet<>();
        /**
         * Paths of the replays opened most recently, newest first.
         */
        public List<String> recentReplays = new ArrayList<>();
        public ReplaySorting replaySorting = ReplaySorting.CREATED_DATE;
        public boolean sortDescending = true;
        /**
         * Epoch millis before which the unsupported-loader warning stays hidden.
         */
        public long nextUnsupportedModLoaderWarning = 0L;
        public boolean filterUnnecessaryPackets = true;
        public float defaultOverrideFov = 70.0F;
        /**
         * Set once the user has accepted the render filter notice.
         */
        public boolean signedRenderFilter = false;
    }
}
