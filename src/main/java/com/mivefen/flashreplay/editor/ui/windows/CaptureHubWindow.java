/*
 * Renders a single ImGui window with three tabs over capture data: a clip list backed by a catalog
 * index cached for one second, a sortable table of capture sessions pulled from a supplier, and an
 * environment page with a runtime summary, registry parity, automation settings and an
 * asynchronous compatibility check. All state is static and is read and written on the render
 * thread, which calls render each frame; render calls renderInner, which calls renderTabSurface,
 * which draws one tab's body followed by the help section. Until install is called, the Sessions
 * tab reads an empty list and its commands do nothing. Clip delete, clip reorder and the compat
 * check run on virtual threads behind volatile single-flight flags. Delete and reorder hand their
 * results back through Minecraft.execute, while the compat check publishes its result through
 * volatile fields. Runtime smoke hooks can force every tab to render in turn and swap in a fixed
 * sample catalog.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.FlashReplayDataDirectories;
import com.mivefen.flashreplay.capture.CaptureSessionHealth;
import com.mivefen.flashreplay.capture.CaptureSessionId;
import com.mivefen.flashreplay.capture.CaptureSessionSupervisor;
import com.mivefen.flashreplay.capture.CaptureSessionsRuntime;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalog;
import com.mivefen.flashreplay.capture.catalog.CaptureClipCatalogIndex;
import com.mivefen.flashreplay.capture.catalog.CaptureClipQuery;
import com.mivefen.flashreplay.capture.catalog.CaptureClipRecord;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationProfile;
import com.mivefen.flashreplay.capture.trigger.RecordingAutomationRule;
import com.mivefen.flashreplay.cinematic.project.CinematicShotPromotion;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIInput;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.editor.ui.ReplayUITabs;
import com.mivefen.flashreplay.record.RegistryParityReport;
import com.mivefen.flashreplay.record.ReplayHealthClassifier;
import com.mivefen.flashreplay.record.ReplayHealthReport;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.record.compat.environment.ReplayCompatibilityState;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentDriftReport;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshot;
import com.mivefen.flashreplay.record.compat.environment.ReplayEnvironmentSnapshots;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.util.FlashReplayThreads;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiTableColumnSortSpecs;
import imgui.lordbanana.ImGuiTableSortSpecs;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiSelectableFlags;
import imgui.lordbanana.flag.ImGuiSortDirection;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.flag.ImGuiTableBgTarget;
import imgui.lordbanana.flag.ImGuiTableColumnFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImString;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

/**
 * Capture Hub -- one window that consolidates the former capture windows behind a
 * tab row:
 *
 * <ul>
 *   <li>{@link HubTab#CLIPS} &mdash; the clip browser with its preview panel.</li>
 *   <li>{@link HubTab#SESSIONS} &mdash; the capture session table.</li>
 *   <li>{@link HubTab#ENVIRONMENT} &mdash; runtime summary, registry parity,
 *       recording automation and the compat check.</li>
 * </ul>
 *
 * <p>At SIMPLE studio mode the tab row collapses to a single "Clips" tab.</p>
 *
 * <p>Legacy window ids are migrated by {@link #migrateLegacyOpenedWindows(Set)}.</p>
 */
public final class CaptureHubWindow {

    /**
     * Id that replaces the legacy ids in a persisted set of opened windows;
     * migrateLegacyOpenedWindows adds it whenever it removes at least one legacy id.
     */
    static final String WINDOW_ID = "capture_hub";

    /** Legacy ids folded into this window. */
    static final String LEGACY_CLIP_BROWSER_ID = "capture_clip_browser";
    static final String LEGACY_SESSIONS_ID = "capture_sessions";
    /**
     * Both this id and the recording automation id map to the ENVIRONMENT tab in legacyTabFor; the
     * clip browser id maps to CLIPS and the sessions id to SESSIONS.
     */
    static final String LEGACY_COMPAT_PREFLIGHT_ID = "compat_preflight";
    static final String LEGACY_RECORDING_AUTOMATION_ID = "recording_automation";

    /**
     * Glyphs are passed through ImGuiHelper.iconOrEmpty, mostly via iconLabel, so a label falls
     * back to plain text when the glyph is not available. Some values are shared: SAVE_LAST equals
     * SAVING, RECORDING equals ACTIVE, and ALL equals REGISTRY.
     */
    static final String GLYPH_SAVE_LAST = "\uE161";
    static final String GLYPH_HIGHLIGHT = "\uE838";
    static final String GLYPH_RECORDING = "\uE061";
    static final String GLYPH_CUSTOM = "\uE429";
    static final String GLYPH_PREVIEW = "\uE8F4";
    static final String GLYPH_ALL = "\uE896";
    static final String GLYPH_CLIPS = "\uE02C";
    static final String GLYPH_SESSIONS = "\uE9E4";
    static final String GLYPH_ENVIRONMENT = "\uE30A";
    static final String GLYPH_ACTIVE = "\uE061";
    static final String GLYPH_SAVING = "\uE161";
    static final String GLYPH_FAILED = "\uE000";
    static final String GLYPH_DONE = "\uE86C";
    static final String GLYPH_REGISTRY = "\uE896";
    static final String GLYPH_AUTOMATION = "\uE863";
    static final String GLYPH_PLAY = "\uE037";
    static final String GLYPH_HELP = "\uE8FD";
    static final String GLYPH_MORE = "\uE5D3";        // the row's kebab
    static final String GLYPH_DRAG = "\uE945";        // reorder handle

    /**
     * Age limit for the cached catalog index in currentIndex. For example, if the index is loaded
     * at 10_000 ms, frames up to 10_999 ms reuse it and the first frame at 11_000 ms or later
     * reloads it.
     */
    private static final long REFRESH_MS = 1_000L;

    /** The tabbed surface; {@link #legacyTabFor(String)} maps legacy window ids onto it. */
    enum HubTab {
        /**
         * Declaration order is the order of the tab row in full mode. CLIPS is also the only tab
         * in SIMPLE mode, and it is the fallback in legacyTabFor.
         */
        CLIPS,
        SESSIONS,
        ENVIRONMENT
    }

    // ── state ──
    private static HubTab activeTab = HubTab.CLIPS;
    /**
     * Cross-thread tab request, consumed on the render thread at the top of
     * {@link #renderTabSurface()}.
     */
    @Nullable private static volatile HubTab requestedTab;

    /**
     * Static buffer bound to the search input, so the search text survives closing and reopening
     * the window. It is read each frame through ImGuiHelper.getString and applied with withSearch.
     */
    private static final ImString clipSearch = ImGuiHelper.createResizableImString("");
    /**
     * A null value means "All": the pill built with a null type renders engaged exactly when this
     * is null.
     */
    @Nullable private static CaptureClipRecord.ClipType clipTypeFilter;
    /**
     * Set by a left or right click on a row, by the name selectable and by the menu's preview
     * item, and cleared when that clip's delete succeeds. The preview section looks it up in the
     * unfiltered list, so a clip hidden by the filters still shows its details.
     */
    @Nullable private static UUID previewClipId;
    /** Set by the row menu's Delete; the row opens the confirmation under its own id once the menu has ended. */
    private static boolean pendingClipDeletePopup;

    /**
     * A null value shows every bucket; otherwise filteredSortedSessionRows keeps only rows in this
     * bucket.
     */
    @Nullable private static CaptureSessionsDashboardModel.StatusBucket sessionFilter;
    /**
     * Stored by id rather than by row, so the selection survives re-sorting and refreshed
     * snapshots. The details section resolves it through model.rowOrNull every frame.
     */
    @Nullable private static CaptureSessionId selectedSessionId;
    /**
     * Column index taken from the first table sort spec. Index 0, index 5 and any unknown index
     * fall through to the source-label comparator; sessionSortAscending decides whether the
     * comparator is reversed.
     */
    private static int sessionSortColumn;
    private static boolean sessionSortAscending = true;

    /**
     * The three cache fields are updated together in currentIndex. cachedDataRoot also serves as
     * the data root for the clip rows and the compat check, so it is the root of the most recent
     * load.
     */
    @Nullable private static Path cachedDataRoot;
    /**
     * Setting this to null after a successful delete, reorder or promotion forces currentIndex to
     * reload on the next call, whatever the age.
     */
    @Nullable private static CaptureClipCatalogIndex cachedIndex;
    private static long cachedAtMs;

    /**
     * Single-flight guard for drag-and-drop reordering. Drops that arrive while a reorder is still
     * running are ignored rather than queued.
     */
    private static volatile boolean clipReorderRunning;
    /**
     * Single-flight guard for the Clips-tab delete. Set on the render thread and cleared
     * from the {@link net.minecraft.client.Minecraft#execute execute} completion callback.
     */
    private static volatile boolean clipDeleteRunning;
    /**
     * Shared by the drag source and the drop target in renderClipRow, so a row accepts only
     * payloads dragged from another clip row.
     */
    private static final String CLIP_ROW_DND_TYPE = "flashreplay/clip-row";
    /**
     * Opened with openPopup inside each row's pushID scope, so only the row that opened it matches
     * beginPopup.
     */
    private static final String CLIP_DELETE_POPUP = "ClipDeleteConfirm";
    /**
     * Layout constants are unscaled pixels and are multiplied by the UI scale. The backoffs are
     * measured leftwards from the start of the action gutter. For example, with scale 1 and an 800
     * px row starting at x=0, the actions start at 510, the badge at 350, the duration at 418 and
     * the age at 468.
     */
    private static final float CLIP_ROW_HEIGHT_PX = 36.0F;
    private static final float CLIP_ROW_GAP_PX = 2.0F;
    private static final float CLIP_ACTION_GUTTER_PX = 290.0F;
    private static final float CLIP_BADGE_BACKOFF_PX = 160.0F;
    private static final float CLIP_DURATION_BACKOFF_PX = 92.0F;
    private static final float CLIP_AGE_BACKOFF_PX = 42.0F;
    private static final float CLIP_DRAG_INDENT_PX = 10.0F;
    private static final float CLIP_NAME_INDENT_PX = 28.0F;
    private static final float CLIP_ACTION_TOP_PAD_PX = 8.0F;

    /** Session source of the Sessions tab; {@link #install} wires the live runtime, tests may replace it. */
    private static Supplier<List<CaptureSessionSupervisor.SessionSnapshot>>
            sessionSource = List::of;
    /**
     * The no-op default lets the menu items call commands without a null check before install
     * runs.
     */
    private static SessionCommands commands = SessionCommands.noop();

    /** Sessions command sink; {@link #install} wires the live runtime. */
    interface SessionCommands {
        void pause(CaptureSessionId id);

        void resume(CaptureSessionId id);

        void finish(CaptureSessionId id);

        void recover(CaptureSessionId id);

        /**
         * Unlike the other commands, open takes the row's output reference string rather than the
         * session id.
         */
        void open(String outputRef);

        /**
         * Inert sink used as the default and restored by resetTestHooks; every method ignores its
         * argument.
         */
        static SessionCommands noop() {
            return new SessionCommands() {
                @Override public void pause(CaptureSessionId id) { /* no-op */ }

                @Override public void resume(CaptureSessionId id) { /* no-op */ }

                @Override public void finish(CaptureSessionId id) { /* no-op */ }

                @Override public void recover(CaptureSessionId id) { /* no-op */ }

                @Override public void open(String outputRef) { /* no-op */ }
            };
        }
    }

    // Environment tab state: runtime snapshot once per open, clip picker, async compat outcome.
    @Nullable private static ReplayEnvironmentSnapshot cachedRuntime;
    /**
     * Remembered choice of the compat-check combo. If it is null or no longer in the catalog,
     * renderCompatCheckBody falls back to the first clip and writes that id back here.
     */
    @Nullable private static UUID compatClipId;
    /**
     * Written by the compat worker thread and read by the render thread. Being volatile, the new
     * record is fully visible to the render thread once it reads the new reference.
     */
    @Nullable private static volatile CompatCheckOutcome compatOutcome;
    /**
     * Set on the render thread before the worker starts and cleared by the worker after it has
     * stored compatOutcome.
     */
    private static volatile boolean compatCheckRunning;

    /**
     * Not volatile: it is set by requestRuntimeSmokeTabCycle and requestRuntimeSmokeClipsTab and
     * cleared by nextRuntimeSmokeTab once every reachable tab has rendered.
     */
    private static boolean runtimeSmokeCycleTabs;
    /**
     * When true, the Clips tab lists runtimeSmokeDesignClips instead of the catalog, and row
     * playability and the preview tick range follow the fixed sample data.
     */
    private static volatile boolean runtimeSmokeUseDesignCatalog;
    /**
     * Each rendered flag is set just before its tab's body renders. The flags are cleared only by
     * resetRuntimeSmokeTabRender.
     */
    private static volatile boolean runtimeSmokeRenderedClipsTab;
    private static volatile boolean runtimeSmokeRenderedSessionsTab;
    private static volatile boolean runtimeSmokeRenderedEnvironmentTab;
    /**
     * A value of -1 means no export has been started since the last reset. exportClipFromHub
     * overwrites both ticks.
     */
    private static volatile int runtimeSmokeLastExportStartTick = -1;
    private static volatile int runtimeSmokeLastExportEndTick = -1;

    /**
     * Static-only holder; never instantiated.
     */
    private CaptureHubWindow() {
    }

    /**
     * Folds a persisted layout's legacy capture-window ids into {@link #WINDOW_ID}
     * and focuses the tab the first migrated one used to open.
     *
     * @return {@code true} when the set was modified
     */
    public static boolean migrateLegacyOpenedWindows(@Nullable Set<String> openedWindows) {
        // A null set is treated as nothing to migrate.
        if (openedWindows == null) {
            return false;
        }
        boolean migrated = false;
        HubTab target = null;
        // The fixed order decides the focused tab when several legacy ids are present. A set
        // holding both the sessions and compat-preflight ids focuses SESSIONS, because the
        // sessions id is checked first and target is only set once.
        for (String legacyId : new String[]{
                LEGACY_CLIP_BROWSER_ID,
                LEGACY_SESSIONS_ID,
                LEGACY_COMPAT_PREFLIGHT_ID,
                LEGACY_RECORDING_AUTOMATION_ID
        }) {
            // remove returns true only when the id was present, so absent ids neither flag a
            // migration nor pick the tab.
            if (openedWindows.remove(legacyId)) {
                migrated = true;
                if (target == null) {
                    target = legacyTabFor(legacyId);
                }
            }
        }
        // The hub id is added once, however many legacy ids were removed. requestedTab is
        // volatile, so this call may come from another thread; the request is consumed at the next
        // renderTabSurface.
        if (migrated) {
            openedWindows.add(WINDOW_ID);
            requestedTab = target;
        }
        return migrated;
    }

    /** Legacy id -> the tab its content now lives under. */
    static HubTab legacyTabFor(String legacyWindowId) {
        // Any string that is not one of the sessions, compat-preflight or recording-automation
        // ids, including the clip browser id, maps to CLIPS.
        return switch (legacyWindowId) {
            case LEGACY_SESSIONS_ID -> HubTab.SESSIONS;
            case LEGACY_COMPAT_PREFLIGHT_ID, LEGACY_RECORDING_AUTOMATION_ID -> HubTab.ENVIRONMENT;
            default -> HubTab.CLIPS; // LEGACY_CLIP_BROWSER_ID
        };
    }

    /**
     * Wires the Sessions tab to the live capture-session runtime and its real
     * pause/resume/finish/recover commands.
     */
    public static void install(CaptureSessionsRuntime runtime) {
        // A null runtime fails here, before any static field changes, so the previous source and
        // commands stay in place.
        Objects.requireNonNull(runtime, "runtime");
        // A method reference, so each sessionSource.get() in renderSessionsTab asks the runtime
        // for fresh snapshots every frame.
        sessionSource = runtime::snapshots;
        // Each command forwards unchanged to the same-named method on the runtime.
        commands = new SessionCommands() {
            @Override
            public void pause(CaptureSessionId id) {
                runtime.pause(id);
            }

            @Override
            public void resume(CaptureSessionId id) {
                runtime.resume(id);
            }

            @Override
            public void finish(CaptureSessionId id) {
                runtime.finish(id);
            }

            @Override
            public void recover(CaptureSessionId id) {
                runtime.recover(id);
            }

            @Override
            public void open(String outputRef) {
                runtime.open(outputRef);
            }
        };
    }

    /** @VisibleForTesting */
    static void setSessionSourceForTests(
            Supplier<List<CaptureSessionSupervisor.SessionSnapshot>> source) {
        // Rejects null so renderSessionsTab can call get() without checking.
        sessionSource = Objects.requireNonNull(source, "source");
    }

    /** @VisibleForTesting */
    static void setCommandsForTests(SessionCommands commandSink) {
        // Rejects null so the session menu can call commands without checking.
        commands = Objects.requireNonNull(commandSink, "commandSink");
    }

    /** @VisibleForTesting Restores the inert production defaults. */
    static void resetTestHooks() {
        // Restores the same defaults the fields are initialised with.
        sessionSource = List::of;
        commands = SessionCommands.noop();
    }

    static Supplier<List<CaptureSessionSupervisor.SessionSnapshot>>
            sessionSourceForTests() {
        return sessionSource;
    }

    static SessionCommands commandsForTests() {
        return commands;
    }

    /**
     * When newlyOpened is true, the environment snapshot is refreshed once and the default
     * geometry is set with ImGuiCond.Appearing, so a window the user has already moved or resized
     * keeps its geometry.
     */
    public static void render(ImBoolean open, boolean newlyOpened) {
        if (newlyOpened) {
            cachedRuntime = ReplayEnvironmentSnapshots.fromCurrentRuntime();
            placeCentredDefault(ImGui.getMainViewport());
        }

        // NoFocusOnAppearing keeps the window from taking focus when it opens.
        int flags = ImGuiWindowFlags.NoFocusOnAppearing;
        // Zero window padding is pushed before begin so it applies to this window itself. The
        // style var and colour are popped after end, in the reverse order of pushing.
        ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
        ImGui.pushStyleColor(ImGuiCol.WindowBg, ReplayUIPalette.PANEL_DEEP);
        // The "###CaptureHub" suffix keeps the window id fixed while the translated title changes.
        if (ImGui.begin(I18n.get("flashreplay.capture_hub") + "###CaptureHub", open, flags)) {
            renderInner();
        }
        // end is called whether or not begin returned true, as ImGui requires.
        ImGui.end();
        ImGui.popStyleColor();
        ImGui.popStyleVar();
    }

    private static void placeCentredDefault(ImGuiViewport viewport) {
        // Width is capped at 1080 scaled px and at 82% of the viewport width; height is always 82%
        // of the viewport height. With a 1920x1080 viewport at scale 1: width 1080, height 885.6,
        // x 420, y 97.2, so the window is centred.
        float width = Math.min(1080f * ReplayUI.getUiScale(), viewport.getSizeX() * 0.82f);
        float height = viewport.getSizeY() * 0.82f;
        float x = viewport.getPosX() + (viewport.getSizeX() - width) * 0.5f;
        float y = viewport.getPosY() + (viewport.getSizeY() - height) * 0.5f;
        ImGui.setNextWindowPos(x, y, ImGuiCond.Appearing, 0f, 0f);
        ImGui.setNextWindowSize(width, height, ImGuiCond.Appearing);
    }

    private static void renderInner() {
        // The cursor Y is captured before anything is drawn, so the page body is placed relative
        // to the top of the content.
        float headerTop = ImGui.getCursorPosY();
        // Fills the whole window rectangle on the window draw list in the same colour pushed as
        // WindowBg.
        drawFullscreenBackground();
        float scale = ReplayUI.getUiScale();
        // Page width is the window width minus a 24 scaled px margin, at least 320 and at most
        // 1080 scaled px. For example, a 900 px window at scale 1 gives min(1080, max(320, 876)) =
        // 876, and startX = 12 centres it.
        float pageWidth = Math.min(1080f * scale,
                Math.max(320f, ImGui.getWindowWidth() - 24f * scale));
        float startX = (ImGui.getWindowWidth() - pageWidth) * 0.5f;
        ImGui.setCursorPos(startX, headerTop + 8f * scale);
        // A height of 0 makes the child fill the remaining height. endChild is called after it
        // whether or not beginChild returned true.
        if (ImGui.beginChild("##CaptureHubPageBody", pageWidth, 0f, false, ImGuiWindowFlags.NoSavedSettings)) {
            renderTabSurface();
        }
        ImGui.endChild();
    }

    private static void renderTabSurface() {
        // At SIMPLE mode only the Clips tab exists, so the tab row collapses to
        // this single label and the other tabs are unreachable from the UI.
        boolean fullMode = FlashReplay.getConfig().interfaceOptions.studioMode() != StudioMode.SIMPLE;
        // Evaluated before the request is applied, so the smoke cycle overrides a pending request.
        // SIMPLE mode then overrides both and forces CLIPS.
        HubTab smokeTab = nextRuntimeSmokeTab(fullMode);
        // The request is cleared as soon as it is applied, so it moves the tab only once and later
        // user picks are not overridden.
        if (requestedTab != null) {
            activeTab = requestedTab;
            requestedTab = null;
        }
        if (smokeTab != null) {
            activeTab = smokeTab;
        }
        if (!fullMode) {
            activeTab = HubTab.CLIPS;
        }

        // In SIMPLE mode only CLIPS is offered, so the smoke cycle and legacy requests cannot land
        // on the other tabs.
        HubTab[] visible = fullMode
                ? new HubTab[]{HubTab.CLIPS, HubTab.SESSIONS, HubTab.ENVIRONMENT}
                : new HubTab[]{HubTab.CLIPS};
        String[] labels = new String[visible.length];
        String[] icons = new String[visible.length];
        // Stays 0 when activeTab is not in the visible list.
        int activeIndex = 0;
        for (int i = 0; i < visible.length; i++) {
            labels[i] = tabLabel(visible[i]);
            icons[i] = tabGlyph(visible[i]);
            if (visible[i] == activeTab) {
                activeIndex = i;
            }
        }
        int picked = ReplayUITabs.render("##CaptureHubTabs", labels, icons, activeIndex);
        // Clamps the returned index into the visible range. For example, a picked value of 2 with
        // only the Clips tab visible selects index 0.
        activeTab = visible[Math.max(0, Math.min(picked, visible.length - 1))];

        float scale = ReplayUI.getUiScale();
        // The inset adds a gap below the tab row and shrinks the body by the same amount on both
        // sides; bodyWidth is at least 1 px.
        float inset = 8f * scale;
        ImGui.dummy(0f, inset);
        float bodyWidth = Math.max(1f, ImGui.getContentRegionAvailX() - inset * 2f);
        ImGui.setCursorPosX(ImGui.getCursorPosX() + inset);
        if (ImGui.beginChild("##CaptureHubTabBody", bodyWidth, 0f, false,
                ImGuiWindowFlags.NoSavedSettings)) {
            // Each branch sets its smoke flag before rendering, so the flag records that the tab
            // was reached even if its body later fails.
            switch (activeTab) {
                case CLIPS -> {
                    runtimeSmokeRenderedClipsTab = true;
                    renderClipsTab();
                }
                case SESSIONS -> {
                    runtimeSmokeRenderedSessionsTab = true;
                    renderSessionsTab();
                }
                case ENVIRONMENT -> {
                    runtimeSmokeRenderedEnvironmentTab = true;
                    renderEnvironmentTab();
                }
            }
            // The help card sits below whichever tab is active.
            renderHelpSection();
        }
        ImGui.endChild();
    }

    /**
     * Paints the full window bounds rather than just the content region, so the background covers
     * the area left bare by the zero padding.
     */
    private static void drawFullscreenBackground() {
        float x = ImGui.getWindowPosX();
        float y = ImGui.getWindowPosY();
        float width = ImGui.getWindowWidth();
        float height = ImGui.getWindowHeight();
        ImDrawList drawList = ImGui.getWindowDrawList();
        drawList.addRectFilled(x, y, x + width, y + height, ReplayUIPalette.PANEL_DEEP);
    }

    // ── tab row ──

    private static String tabLabel(HubTab tab) {
        // Labels are looked up every frame, so a language change shows on the next frame.
        return switch (tab) {
            case CLIPS -> I18n.get("flashreplay.capture_hub.tab.clips");
            case SESSIONS -> I18n.get("flashreplay.capture_hub.tab.sessions");
            case ENVIRONMENT -> I18n.get("flashreplay.capture_hub.tab.environment");
        };
    }

    private static String tabGlyph(HubTab tab) {
        return switch (tab) {
            case CLIPS -> GLYPH_CLIPS;
            case SESSIONS -> GLYPH_SESSIONS;
            case ENVIRONMENT -> GLYPH_ENVIRONMENT;
        };
    }

    // ── Clips tab ──

    private static void renderClipsTab() {
        // Filters are drawn first, so an edit to the search text or a pill click takes effect in
        // this frame's list.
        renderClipFilters();
        // Loaded even in design mode; this call also refreshes cachedDataRoot, which the rows read
        // a few lines below.
        CaptureClipCatalogIndex index = currentIndex();
        String search = ImGuiHelper.getString(clipSearch);
        CaptureClipQuery query = (clipTypeFilter == null
                ? CaptureClipQuery.all()
                : CaptureClipQuery.ofType(clipTypeFilter)).withSearch(search);
        // all is the unfiltered list: the real index with an all-clips query, or the sample
        // catalog. Type and search filtering happen in memory below.
        List<CaptureClipRecord> all = runtimeSmokeUseDesignCatalog
                ? runtimeSmokeDesignClips(System.currentTimeMillis())
                : index.browse(CaptureClipQuery.all());
        // The query combines the type filter (or all types) with the search text; only clips it
        // matches become rows.
        List<CaptureClipRecord> clips = all.stream().filter(query::matches).toList();
        Path dataRoot = cachedDataRoot;
        if (clips.isEmpty()) {
            // An empty unfiltered list means the catalog has no clips at all; otherwise the
            // filters hid everything, and a different title and hint are shown.
            boolean unfiltered = all.isEmpty();
            ReplayUIEmptyState.render(
                    GLYPH_RECORDING,
                    I18n.get(unfiltered
                                    ? "flashreplay.capture_hub.clips.empty"
                                    : "flashreplay.capture_hub.clips.empty_filtered_title"),
                    I18n.get(unfiltered
                            ? "flashreplay.capture_hub.clips.empty_hint"
                            : "flashreplay.capture_hub.clips.empty_filtered")
            );
        } else {
            // The editor is looked up once per frame and is null when no cinematic backend is
            // active; the row menu then disables the link-to-project item.
            CinematicRuntimeEditor editor = EditorStateManager
                    .<CinematicRuntimeEditor>currentBackend(CinematicRuntimeEditor.class)
                    .orElse(null);
            // One timestamp is shared by all rows, so their ages are computed against the same
            // instant.
            long nowMs = System.currentTimeMillis();
            for (CaptureClipRecord clip : clips) {
                renderClipRow(clip, dataRoot, editor, nowMs);
            }
        }
        // Gets the unfiltered list, so a selected clip stays previewable even when filters hide
        // its row.
        renderClipPreviewSection(index, all);
    }

    private static void renderClipFilters() {
        // The search input shares a line with the "All" pill through the sameLine below. Later
        // pills use sameLineIfFits and may wrap.
        ImGui.setNextItemWidth(ReplayUI.scaleUi(200));
        ReplayUIInput.render(
                "##CaptureHubClipSearch",
                I18n.get("flashreplay.capture_hub.clips.search_hint"),
                clipSearch
        );
        ImGui.sameLine();
        // "All" is passed first=true, so renderTogglePill does not call sameLineIfFits for it; the
        // explicit sameLine above already places it.
        renderClipTypePill(null, GLYPH_ALL, I18n.get("flashreplay.dvr_browser.filter_all"), true);
        for (CaptureClipRecord.ClipType type : CaptureClipRecord.ClipType.values()) {
            renderClipTypePill(type, clipTypeGlyph(type), clipTypeLabel(type), false);
        }
    }

    private static void renderClipTypePill(
            @Nullable CaptureClipRecord.ClipType type, String glyph, String label, boolean first
    ) {
        // The "###" id is built from the type name, so the pill keeps its id when the glyph or
        // translation changes.
        String pillLabel = iconLabel(glyph, label) + "###CaptureHubClipFilter_"
                + (type == null ? "ALL" : type.name());
        // Compares by identity, which is right for enum constants and for null. An activeTextColor
        // of 0 means the pill text is not tinted.
        renderTogglePill(pillLabel, clipTypeFilter == type, first, 0, () -> clipTypeFilter = type);
    }

    private static void renderClipRow(
            CaptureClipRecord clip,
            Path dataRoot,
            @Nullable CinematicRuntimeEditor editor,
            long nowMs
    ) {
        // Scopes "ClipMenu", the delete popup, the frame button and the action buttons to this
        // clip, so identical labels on different rows do not clash.
        ImGui.pushID("CaptureHubClip_" + clip.clipId());
        // file is null when there is no data root; Copy path then falls back to the stored
        // relative outputPath.
        Path file = dataRoot == null ? null : dataRoot.resolve(clip.outputPath());
        // Real rows are playable only if the resolved path is a regular file; this check hits the
        // filesystem for every row on every frame. In design mode every sample except
        // "crowd_test_old" counts as playable, so the missing badge has a sample to show.
        boolean playable = runtimeSmokeUseDesignCatalog
                ? !"crowd_test_old".equals(clip.name())
                : file != null && Files.isRegularFile(file);
        boolean selected = clip.clipId().equals(previewClipId);
        float scale = ReplayUI.getUiScale();
        float rowX = ImGui.getCursorScreenPosX();
        float rowY = ImGui.getCursorScreenPosY();
        float rowWidth = Math.max(1f, ImGui.getContentRegionAvailX());
        float rowHeight = CLIP_ROW_HEIGHT_PX * scale;
        float gap = CLIP_ROW_GAP_PX * scale;

        // Allows the widgets drawn later on top of the invisible frame (name selectable, buttons)
        // to receive their own hover and clicks.
        ImGui.setNextItemAllowOverlap();
        // The invisible button spans the whole row, giving a hover state and a click target for
        // the empty parts of the row.
        ImGui.invisibleButton("##ClipRowFrame", rowWidth, rowHeight);
        boolean hovered = ImGui.isItemHovered();
        // The local selected flag is also updated, so this frame's fill already shows the new
        // selection.
        if (ImGui.isItemClicked()) {
            previewClipId = clip.clipId();
            selected = true;
        }
        // A right click selects the clip and opens the row menu; the popup id is resolved inside
        // this row's pushID scope.
        if (ImGui.isItemClicked(ImGuiMouseButton.Right)) {
            previewClipId = clip.clipId();
            selected = true;
            ImGui.openPopup("ClipMenu");
        }

        // Fill precedence is selected, then hovered, then default. withAlpha 255 makes the hovered
        // and default colours fully opaque over the page background.
        int rowFill = selected
                ? ReplayUIPalette.FRAME_BG_ACTIVE
                : hovered
                ? ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG_HOVERED, 255)
                : ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255);
        int rowBorder = selected ? ReplayUIPalette.ACCENT_DEEP : ReplayUIPalette.BORDER;
        ImDrawList rows = ImGui.getWindowDrawList();
        rows.addRectFilled(rowX, rowY, rowX + rowWidth, rowY + rowHeight, rowFill, 3f * scale);
        rows.addRect(rowX, rowY, rowX + rowWidth, rowY + rowHeight, rowBorder, 3f * scale);

        // Centres one text line vertically in the row. For example, a 36 px row and a 16 px line
        // give an offset of 10 px.
        float textY = rowY + (rowHeight - ImGui.getTextLineHeight()) * 0.5f;
        float actionsX = rowX + rowWidth - CLIP_ACTION_GUTTER_PX * scale;
        float badgeX = actionsX - CLIP_BADGE_BACKOFF_PX * scale;
        float durationX = actionsX - CLIP_DURATION_BACKOFF_PX * scale;
        float ageX = actionsX - CLIP_AGE_BACKOFF_PX * scale;

        // The drag glyph is only a visual hint with a tooltip; the actual drag source is the name
        // selectable below.
        ImGui.setCursorScreenPos(rowX + CLIP_DRAG_INDENT_PX * scale, textY);
        String dragGlyph = ImGuiHelper.iconOrEmpty(GLYPH_DRAG);
        if (!dragGlyph.isEmpty()) {
            ImGui.textDisabled(dragGlyph);
            ImGuiHelper.tooltip(I18n.get("flashreplay.capture_hub.clips.drag_to_reorder"));
            ImGui.sameLine();
        }

        ImGui.setCursorScreenPos(rowX + CLIP_NAME_INDENT_PX * scale, textY);
        String nameLabel = iconLabel(clipTypeGlyph(clip.type()), clip.name());
        // The name stretches from its indent up to the badge column, with a minimum of 1 px.
        float nameWidth = Math.max(1f, (badgeX - (rowX + CLIP_NAME_INDENT_PX * scale)));
        if (ImGui.selectable(nameLabel + "##cliprowname", selected, 0, nameWidth, ImGui.getTextLineHeight())) {
            previewClipId = clip.clipId();
        }
        // The name selectable sits over the frame button and receives clicks there, so the
        // right-click handling is repeated for it.
        if (ImGui.isItemClicked(ImGuiMouseButton.Right)) {
            previewClipId = clip.clipId();
            ImGui.openPopup("ClipMenu");
        }
        // Attached to the name selectable (the last item). The payload is the clip UUID and the
        // drag preview shows the name label.
        if (ImGui.beginDragDropSource()) {
            ImGui.setDragDropPayload(CLIP_ROW_DND_TYPE, clip.clipId());
            ImGui.textUnformatted(nameLabel);
            ImGui.endDragDropSource();
        }
        // Dropping onto a row asks for the dragged clip to be moved before this row's clip. Drops
        // onto the same clip, or with no data root, are ignored.
        if (ImGui.beginDragDropTarget()) {
            UUID draggedClipId = ImGui.acceptDragDropPayload(CLIP_ROW_DND_TYPE, UUID.class);
            if (draggedClipId != null
                    && !draggedClipId.equals(clip.clipId())
                    && dataRoot != null) {
                reorderClipFromHub(dataRoot, draggedClipId, clip.clipId());
            }
            ImGui.endDragDropTarget();
        }

        // A clip counts as linked when it has a cinematic project id or shot id; either one is
        // enough for the badge.
        boolean promoted = clip.cinematicProjectId() != null || clip.cinematicShotId() != null;
        if (promoted) {
            ImGui.setCursorScreenPos(badgeX, textY - 1f * scale);
            ReplayUIStatusBadge.draw(
                    ReplayUIStatusBadge.Kind.INFO,
                    I18n.get("flashreplay.capture_hub.clips.linked_badge"),
                    I18n.get("flashreplay.capture_hub.clips.linked_tooltip")
            );
        }
        // The missing badge is drawn 4 scaled px left of the badge column, the spot the linked
        // badge uses when present.
        if (!playable) {
            ImGui.setCursorScreenPos(badgeX - 4f * scale, textY - 1f * scale);
            ReplayUIStatusBadge.draw(
                    ReplayUIStatusBadge.Kind.ERROR,
                    I18n.get("flashreplay.capture_hub.clips.health_missing"),
                    I18n.get("flashreplay.dvr_browser.missing_tooltip")
            );
        }

        ImGui.setCursorScreenPos(durationX, textY);
        // Duration comes from the actual tick range via formatDurationMmSs, for example 0 to 3000
        // ticks shows "02:30".
        ImGui.textDisabled(formatDurationMmSs(clip.actualStartTick(), clip.actualEndTick()));
        ImGui.setCursorScreenPos(ageX, textY);
        ImGui.textDisabled(humanizedAge(nowMs, clip.createdAtEpochMs()));

        // The buttons use a fixed top padding rather than textY, because small buttons are taller
        // than a text line.
        ImGui.setCursorScreenPos(actionsX, rowY + CLIP_ACTION_TOP_PAD_PX * scale);
        String openLabel = I18n.get("flashreplay.dvr_browser.open") + "##Open";
        String exportLabel = I18n.get("flashreplay.capture_hub.clips.export") + "##Export";
        String copyPathLabel = I18n.get("flashreplay.capture_hub.clips.copy_path") + "##CopyPath";
        // Open and Export are drawn disabled for unplayable clips and never fire; Copy path stays
        // enabled so a missing file's location can still be copied.
        if (gatedSmallButton(openLabel, playable)) {
            FlashReplay.openReplayWorld(file);
        }
        // sameLineIfFits keeps each button on the same line only if it fits, otherwise it wraps.
        ReplayUIButtons.sameLineIfFits(exportLabel);
        if (gatedSmallButton(exportLabel, playable)) {
            exportClipFromHub(clip);
        }
        ReplayUIButtons.sameLineIfFits(copyPathLabel);
        if (ReplayUIButtons.secondarySmallButton(copyPathLabel)) {
            // Copies the resolved path when a data root is known, otherwise the catalog's stored
            // outputPath.
            ImGui.setClipboardText(file == null ? clip.outputPath() : file.toString());
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.clips.copied_path"));
        }
        // The kebab label carries only the glyph, so if the glyph is unavailable its visible text
        // is empty and only the "##More" id remains.
        String moreLabel = iconLabel(GLYPH_MORE, "") + "##More";
        ReplayUIButtons.sameLineIfFits(moreLabel);
        if (ReplayUIButtons.secondarySmallButton(moreLabel)) {
            ImGui.openPopup("ClipMenu");
        }
        // The tooltip attaches to the More button, the last item drawn.
        ImGuiHelper.tooltip(I18n.get("flashreplay.capture_hub.clips.more"));
        // The frame right-click, the name right-click and the More button all open this same id
        // within this row's scope.
        if (ImGui.beginPopup("ClipMenu")) {
            renderClipMenu(clip, editor);
            ImGui.endPopup();
        }
        // Clearing the flag at once means only one row acts on it. The Delete item ran in this
        // row's ClipMenu popup earlier in this same call, so this row is the one that opens the
        // confirmation.
        if (pendingClipDeletePopup) {
            pendingClipDeletePopup = false;
            ImGui.openPopup(CLIP_DELETE_POPUP);
        }

        // Called for every row, but beginPopup succeeds only in the row whose ID scope opened the
        // confirmation.
        renderClipDeletePopup(clip, dataRoot);

        // Widgets above moved the cursor freely, so it is reset to below this row plus the gap
        // before the next row.
        ImGui.setCursorScreenPos(rowX, rowY + rowHeight + gap);
        ImGui.popID();
    }

    /**
     * The disabled variant is still drawn, so the layout does not shift. Its click result is
     * discarded and the method returns false.
     */
    private static boolean gatedSmallButton(String label, boolean enabled) {
        if (enabled) {
            return ReplayUIButtons.secondarySmallButton(label);
        }
        ImGui.beginDisabled();
        ReplayUIButtons.secondarySmallButton(label);
        ImGui.endDisabled();
        return false;
    }

    private static void renderClipMenu(
            CaptureClipRecord clip,
            @Nullable CinematicRuntimeEditor editor
    ) {
        // The preview item only sets previewClipId; the preview card shows it on the next draw.
        if (ImGui.menuItem(iconLabel(GLYPH_PREVIEW,
                I18n.get("flashreplay.capture_hub.clips.select_preview")))) {
            previewClipId = clip.clipId();
        }
        String promoteLabel = I18n.get("flashreplay.capture_hub.clips.link_to_project");
        // Promotability is decided by whether CinematicShotPromotion.fromClip yields a value for
        // this clip.
        boolean promotable = CinematicShotPromotion.fromClip(clip).isPresent();
        // The no-project case is checked first, so with no editor the item explains that reason
        // even when the clip could be promoted. Both disabled cases show a localized reason.
        if (editor == null) {
            ImGuiHelper.disabledMenuItem(
                    promoteLabel,
                    I18n.get("flashreplay.capture_hub.clips.link_disabled_no_project")
            );
        } else if (!promotable) {
            ImGuiHelper.disabledMenuItem(
                    promoteLabel,
                    I18n.get("flashreplay.capture_hub.clips.link_disabled_not_promotable")
            );
        } else if (ImGui.menuItem(promoteLabel)) {
            // The overlay reports success or failure from the boolean result of
            // promoteClipToShotFromHub, with the clip name as the format argument.
            if (promoteClipToShotFromHub(editor, clip)) {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.clips.promoted", clip.name()));
            } else {
                ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.clips.promote_failed", clip.name()));
            }
        }
        ImGui.separator();
        // This only raises the flag; renderClipRow opens the confirmation after this menu has
        // ended.
        if (ImGui.menuItem(I18n.get("flashreplay.capture_hub.clips.delete"))) {
            pendingClipDeletePopup = true;
        }
    }

    /**
     * Row-menu "Delete" confirmation. Confirm runs {@link CaptureClipCatalog#delete(java.util.UUID)}
     * off-thread, and the index behind the row list is only refreshed once the delete
     * has actually succeeded.
     *
     * <p>Deleting the row currently targeted by the preview panel also drops that
     * selection.</p>
     */
    private static void renderClipDeletePopup(CaptureClipRecord clip, @Nullable Path dataRoot) {
        if (ImGuiHelper.beginPopup(CLIP_DELETE_POPUP)) {
            // Wraps the confirmation text at 320 scaled px from the current cursor X.
            ImGui.pushTextWrapPos(ImGui.getCursorPosX() + ReplayUI.scaleUi(320));
            ImGui.textWrapped(I18n.get("flashreplay.capture_hub.clips.delete_confirm", clip.name()));
            ImGui.popTextWrapPos();
            ImGui.dummy(0f, 8f);
            if (ReplayUIButtons.dangerSmallButton(I18n.get("flashreplay.capture_hub.clips.delete_yes"))) {
                // Without a data root, confirming closes the popup and deletes nothing.
                if (dataRoot != null) {
                    deleteClipFromHub(dataRoot, clip.clipId());
                }
                // The popup closes straight away; the result of the delete arrives later as an
                // overlay message and a reloaded list.
                ImGui.closeCurrentPopup();
            }
            ImGui.sameLine();
            if (ReplayUIButtons.secondarySmallButton(I18n.get("gui.cancel"))) {
                ImGui.closeCurrentPopup();
            }
            ImGui.endPopup();
        }
    }

    private static void deleteClipFromHub(Path dataRoot, UUID clipId) {
        // A second confirmation while a delete is running is dropped, not queued.
        if (clipDeleteRunning) {
            return;
        }
        clipDeleteRunning = true;
        // The catalog file is resolved on the render thread, so the worker receives only a path
        // and an id.
        Path catalogFile = FlashReplayDataDirectories.captureCatalogFile(dataRoot);
        FlashReplayThreads.startVirtual("flashreplay-capture-hub-clip-delete", () -> {
            boolean deleted;
            // Each delete builds its own CaptureClipCatalog over the file.
            try {
                deleted = new CaptureClipCatalog(catalogFile).delete(clipId);
            } catch (IOException | RuntimeException e) {
                FlashReplay.LOGGER.error("Failed to delete clip from catalog", e);
                deleted = false;
            }
            // Copied into an effectively final variable so the lambda passed to execute can
            // capture it.
            final boolean result = deleted;
            // Minecraft.execute moves the follow-up onto the client thread, where the static UI
            // state is read and written.
            Minecraft.getInstance().execute(() -> {
                if (result) {
                    // Dropping the cached index forces currentIndex to reload, so the deleted row
                    // disappears on the next frame.
                    cachedIndex = null;
                    if (clipId.equals(previewClipId)) {
                        previewClipId = null;
                    }
                    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.clips.deleted"));
                }
                // Cleared on success and on failure alike, so later deletes are allowed either
                // way.
                clipDeleteRunning = false;
            });
        });
    }

    /**
     * Routes a Hub clip promotion through {@link CinematicProjectWindow}'s shared
     * promotion path and invalidates the clip index on success.
     */
    public static boolean promoteClipToShotFromHub(
            CinematicRuntimeEditor editor,
            CaptureClipRecord clip
    ) {
        // Passes the public data directory to the shared promotion path. A null result or one that
        // is not promoted returns false and leaves the cache as it is.
        CinematicProjectWindow.ClipPromotionTraceResult result = CinematicProjectWindow
                .promoteClipToShotAndRecordTrace(editor, clip, FlashReplay.getPublicDataDirectory());
        if (result != null && result.promoted()) {
            // Invalidated so the linked badge on the row reflects the new project or shot link
            // after the next reload.
            cachedIndex = null;
            return true;
        }
        return false;
    }

    private static void reorderClipFromHub(
            Path dataRoot,
            UUID draggedClipId,
            UUID beforeClipId
    ) {
        // Same single-flight rule as delete: a drop while a reorder is running is ignored.
        if (clipReorderRunning) {
            return;
        }
        clipReorderRunning = true;
        Path catalogFile = FlashReplayDataDirectories.captureCatalogFile(dataRoot);
        FlashReplayThreads.startVirtual("flashreplay-capture-hub-clip-reorder", () -> {
            boolean reordered;
            try {
                // reorder receives the dragged id and the id of the clip it should go before;
                // exceptions are logged and count as not reordered.
                reordered = new CaptureClipCatalog(catalogFile).reorder(draggedClipId, beforeClipId);
            } catch (IOException | RuntimeException e) {
                FlashReplay.LOGGER.error("Failed to persist clip reorder", e);
                reordered = false;
            }
            final boolean result = reordered;
            // The follow-up runs on the client thread; the flag is cleared on every outcome.
            Minecraft.getInstance().execute(() -> {
                if (result) {
                    cachedIndex = null; // lands on the next frame's currentIndex()
                    ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.clips.reordered"));
                }
                clipReorderRunning = false;
            });
        });
    }

    public static void exportClipFromHub(CaptureClipRecord clip) {
        // Records the tick range for the smoke check before the export window opens.
        runtimeSmokeLastExportStartTick = clip.actualStartTick();
        runtimeSmokeLastExportEndTick = clip.actualEndTick();
        // Opens the export window with the clip's actual start and end ticks.
        StartExportWindow.openWithTickRange(clip.actualStartTick(), clip.actualEndTick());
    }

    private static void renderClipPreviewSection(
            CaptureClipCatalogIndex index,
            List<CaptureClipRecord> allClips
    ) {
        // The fourth argument is the design-catalog flag here; the returned flag decides whether
        // the default body is drawn. endBrandedSection is called whether or not the body is shown.
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_ClipPreview",
                I18n.get("flashreplay.capture_hub.section.clip_preview"),
                ImGuiHelper.iconOrEmpty(GLYPH_PREVIEW),
                runtimeSmokeUseDesignCatalog
        );
        if (showDefault) {
            // Searches the full list passed in, so a null id or an id that no longer exists shows
            // the "none" text.
            CaptureClipRecord selected = previewClipId == null
                    ? null
                    : allClips.stream()
                    .filter(candidate -> candidate.clipId().equals(previewClipId))
                    .findFirst()
                    .orElse(null);
            if (selected == null) {
                ImGui.textWrapped(I18n.get("flashreplay.capture_hub.preview.none"));
            } else {
                ImGui.textUnformatted(iconLabel(clipTypeGlyph(selected.type()), selected.name()));
                if (selected.cinematicProjectId() != null || selected.cinematicShotId() != null) {
                    ImGui.sameLine();
                    ReplayUIStatusBadge.draw(
                            ReplayUIStatusBadge.Kind.INFO,
                            I18n.get("flashreplay.capture_hub.clips.linked_badge"),
                            I18n.get("flashreplay.capture_hub.clips.linked_tooltip")
                    );
                }
                if (ReplayUIPropertyGrid.begin("##CaptureHubClipDetails")) {
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.preview.type_label"),
                            () -> ImGui.textUnformatted(clipTypeLabel(selected.type())));
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.preview.duration_label"),
                            () -> ImGui.textUnformatted(
                                    formatDurationMmSs(selected.actualStartTick(), selected.actualEndTick())));
                    // In design mode the tick range for "market_take_3" comes from
                    // formatPreviewTickRange's fixed text, not its stored ticks.
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.preview.tick_range_label"),
                            () -> ImGui.textUnformatted(formatPreviewTickRange(selected)));
                    // The age in the preview reads the current time when the row is drawn, not the
                    // timestamp shared by the list rows.
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.preview.age_label"),
                            () -> ImGui.textUnformatted(humanizedAge(
                                    System.currentTimeMillis(), selected.createdAtEpochMs())));
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.preview.path_label"),
                            () -> ImGui.textDisabled(selected.outputPath()));
                    ReplayUIPropertyGrid.end();
                }
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    // ── Sessions tab ──

    private static void renderSessionsTab() {
        // The model is rebuilt from a fresh supplier call every frame, so the table follows live
        // session state.
        CaptureSessionsDashboardModel model =
                CaptureSessionsDashboardModel.from(sessionSource.get());
        // Only the ACTIVE bucket is counted; the badge is drawn only when that count is above
        // zero.
        long attention = model.rows().stream()
                .filter(row -> row.bucket() == CaptureSessionsDashboardModel.StatusBucket.ACTIVE)
                .count();
        if (attention > 0L) {
            ReplayUIStatusBadge.draw(
                    ReplayUIStatusBadge.Kind.ERROR,
                    I18n.get("flashreplay.capture_hub.topbar.active_sessions", attention),
                    null
            );
        }
        renderSessionFilterPills();

        // An empty model and an empty filter result show different messages, and both still draw
        // the details card below.
        if (model.empty()) {
            ReplayUIEmptyState.render(
                    GLYPH_SESSIONS,
                    I18n.get("flashreplay.capture_sessions.empty"),
                    I18n.get("flashreplay.capture_hub.sessions.empty_hint")
            );
            renderSessionDetailsSection(model);
            return;
        }

        // Filtering and sorting use the sort state from earlier frames, because the sort specs are
        // read only once the table is open.
        List<CaptureSessionsDashboardModel.SessionRow> filtered = filteredSortedSessionRows(model);
        if (filtered.isEmpty()) {
            ReplayUIEmptyState.render(
                    GLYPH_SESSIONS,
                    I18n.get("flashreplay.capture_hub.sessions.empty_filtered_title"),
                    I18n.get("flashreplay.capture_hub.sessions.empty_filtered")
            );
            renderSessionDetailsSection(model);
            return;
        }

        // SizingStretchProp | BordersInnerH | RowBg | NoSavedSettings | Sortable
        int tableFlags = 24792;
        // Six columns; their order defines the indexes that sessionComparator maps to sort keys.
        if (ImGui.beginTable("##CaptureHubSessionsTable", 6, tableFlags)) {
            // Column flags: 528 = NoSort | WidthFixed
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.source"),
                    ImGuiTableColumnFlags.WidthStretch);
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.profile"),
                    ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(84));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.status"),
                    ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(84));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.health"),
                    ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(96));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.progress"),
                    ImGuiTableColumnFlags.WidthFixed, ReplayUI.scaleUi(96));
            // The actions column uses the flags given in the comment above, so clicking its header
            // does not sort; its index would fall to the default comparator anyway.
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_sessions.actions"),
                    528,
                    ReplayUI.scaleUi(48));
            ImGui.tableHeadersRow();
            // Read after the header row. A header click in this frame updates the sort fields, and
            // rows sorted with the new order appear on the next frame.
            readSessionSortSpecs();
            for (CaptureSessionsDashboardModel.SessionRow row : filtered) {
                renderSessionRow(row);
            }
            ImGui.endTable();
        }
        renderSessionDetailsSection(model);
    }

    private static void renderSessionFilterPills() {
        renderSessionFilterPill(null, GLYPH_ALL,
                I18n.get("flashreplay.capture_hub.sessions.filter_all"),
                ReplayUIPalette.TEXT_PRIMARY, true);
        renderSessionFilterPill(CaptureSessionsDashboardModel.StatusBucket.ACTIVE,
                GLYPH_ACTIVE, I18n.get("flashreplay.capture_sessions.status.active"),
                ReplayUIPalette.ACCENT, false);
        renderSessionFilterPill(CaptureSessionsDashboardModel.StatusBucket.SAVING,
                GLYPH_SAVING, I18n.get("flashreplay.capture_sessions.status.saving"),
                ReplayUIPalette.STATUS_INFO, false);
        renderSessionFilterPill(CaptureSessionsDashboardModel.StatusBucket.FAILED,
                GLYPH_FAILED, I18n.get("flashreplay.capture_sessions.status.failed"),
                ReplayUIPalette.STATUS_ERROR, false);
        renderSessionFilterPill(CaptureSessionsDashboardModel.StatusBucket.COMPLETED,
                GLYPH_DONE, I18n.get("flashreplay.capture_sessions.status.completed"),
                ReplayUIPalette.STATUS_OK, false);
    }

    private static void renderSessionFilterPill(
            @Nullable CaptureSessionsDashboardModel.StatusBucket bucket,
            String glyph,
            String label,
            int activeTextColor,
            boolean first
    ) {
        String pillLabel = iconLabel(glyph, label) + "###CaptureHubSessionFilter_"
                + (bucket == null ? "ALL" : bucket.name());
        renderTogglePill(pillLabel, sessionFilter == bucket, first, activeTextColor,
                () -> sessionFilter = bucket);
    }

    /**
     * Any non-zero activeTextColor tints the pill text whether or not the pill is active; 0 means
     * no tint. try/finally keeps the colour push and pop balanced if drawing throws, and the
     * select callback runs after the pop.
     */
    private static void renderTogglePill(
            String pillLabel, boolean active, boolean first, int activeTextColor, Runnable select
    ) {
        if (!first) {
            ReplayUIButtons.sameLineIfFits(pillLabel);
        }
        boolean tinted = activeTextColor != 0;
        if (tinted) {
            ImGuiHelper.pushStyleColor(ImGuiCol.Text, activeTextColor);
        }
        boolean clicked;
        try {
            // Active pills use PlayerListRow's engaged button style; inactive ones use the
            // secondary small button.
            clicked = active
                    ? PlayerListRow.engagedSmallButton(pillLabel)
                    : ReplayUIButtons.secondarySmallButton(pillLabel);
        } finally {
            if (tinted) {
                ImGuiHelper.popStyleColor();
            }
        }
        if (clicked) {
            select.run();
        }
    }

    /**
     * Returns early when there are no sort specs or they have not changed. Only the first spec is
     * used, so sorting is always on a single column.
     */
    private static void readSessionSortSpecs() {
        ImGuiTableSortSpecs sortSpecs = ImGui.tableGetSortSpecs();
        if (sortSpecs == null || !sortSpecs.getSpecsDirty()) {
            return;
        }
        if (sortSpecs.getSpecsCount() > 0) {
            ImGuiTableColumnSortSpecs[] specs = sortSpecs.getSpecs();
            if (specs != null && specs.length > 0) {
                sessionSortColumn = specs[0].getColumnIndex();
                sessionSortAscending = specs[0].getSortDirection() != ImGuiSortDirection.Descending;
            }
            // The dirty flag is cleared only when at least one spec exists.
            sortSpecs.setSpecsDirty(false);
        }
    }

    static List<CaptureSessionsDashboardModel.SessionRow> filteredSortedSessionRows(
            CaptureSessionsDashboardModel model
    ) {
        // Works on a copy, so the model's own row list is not modified by filtering or sorting.
        List<CaptureSessionsDashboardModel.SessionRow> rows = new ArrayList<>(model.rows());
        if (sessionFilter != null) {
            rows.removeIf(row -> row.bucket() != sessionFilter);
        }
        Comparator<CaptureSessionsDashboardModel.SessionRow> comparator = sessionComparator(sessionSortColumn);
        // Descending order reverses the whole comparator. For example, column 2 descending puts
        // the higher bucket ordinals first.
        if (!sessionSortAscending) {
            comparator = comparator.reversed();
        }
        // List.sort is stable, so rows with equal keys keep the model's order.
        rows.sort(comparator);
        return rows;
    }

    /**
     * Maps table columns to keys: 1 profile, 2 bucket ordinal, 3 health ordinal, 4 progress, with
     * string columns compared case-insensitively. Column 0, column 5 and any other value sort by
     * source label.
     */
    private static Comparator<CaptureSessionsDashboardModel.SessionRow> sessionComparator(int column) {
        return switch (column) {
            case 1 -> Comparator.comparing(CaptureSessionsDashboardModel.SessionRow::profileLabel,
                    String.CASE_INSENSITIVE_ORDER);
            case 2 -> Comparator.comparing(row -> row.bucket().ordinal());
            case 3 -> Comparator.comparing(row -> row.health().ordinal());
            case 4 -> Comparator.comparing(CaptureSessionsDashboardModel.SessionRow::progressLabel,
                    String.CASE_INSENSITIVE_ORDER);
            default -> Comparator.comparing(CaptureSessionsDashboardModel.SessionRow::sourceLabel,
                    String.CASE_INSENSITIVE_ORDER);
        };
    }

    private static void renderSessionRow(CaptureSessionsDashboardModel.SessionRow row) {
        ImGui.tableNextRow();
        // DEGRADED and CRITICAL rows get a tint in the RowBg1 slot; HEALTHY rows keep the table's
        // default background.
        switch (row.health()) {
            case DEGRADED -> ImGui.tableSetBgColor(ImGuiTableBgTarget.RowBg1, ReplayUIPalette.SESSION_WARN_TINT);
            case CRITICAL -> ImGui.tableSetBgColor(ImGuiTableBgTarget.RowBg1, ReplayUIPalette.SESSION_ERROR_TINT);
            case HEALTHY -> {
            }
        }

        ImGui.tableNextColumn();
        // Compares by id, so the highlight follows the session when rows are re-sorted or
        // refreshed.
        boolean selected = selectedSessionId != null && selectedSessionId.equals(row.id());
        // SpanAllColumns makes the whole row clickable through this first cell. The "###" id uses
        // the session id value, so label changes do not break selection.
        if (ImGui.selectable(row.sourceKindLabel() + "  " + row.sourceLabel()
                + "###CaptureHubSessionRow_" + row.id().value(), selected, ImGuiSelectableFlags.SpanAllColumns)) {
            selectedSessionId = row.id();
        }

        ImGui.tableNextColumn();
        ImGui.textUnformatted(row.profileLabel());

        ImGui.tableNextColumn();
        ImGui.textUnformatted(iconLabel(bucketGlyph(row.bucket()), bucketLabel(row.bucket())));

        ImGui.tableNextColumn();
        ReplayUIStatusBadge.draw(healthBadgeKind(row.health()), healthLabel(row.health()), null);

        ImGui.tableNextColumn();
        ImGui.textUnformatted(row.progressLabel());

        ImGui.tableNextColumn();
        renderSessionActionsMenu(row);
    }

    private static void renderSessionActionsMenu(CaptureSessionsDashboardModel.SessionRow row) {
        CaptureSessionId id = row.id();
        // The button id and popup id both include the session id value, so every row has its own
        // menu.
        String rowMenuLabel = iconLabel(GLYPH_MORE, "") + "##CaptureHubSessionMore_" + id.value();
        if (ReplayUIButtons.secondarySmallButton(rowMenuLabel)) {
            ImGui.openPopup("SessionMenu_" + id.value());
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.capture_hub.sessions.row_actions"));
        if (ImGui.beginPopup("SessionMenu_" + id.value())) {
            // Each item is enabled by the row's action flags. The lambdas capture this row's id,
            // so a command targets the session that was clicked even if the list order changes.
            renderSessionMenuItem(I18n.get("flashreplay.capture_sessions.pause"),
                    row.actions().pauseEnabled(), "flashreplay.capture_sessions.pause_disabled",
                    () -> commands.pause(id));
            renderSessionMenuItem(I18n.get("flashreplay.capture_sessions.resume"),
                    row.actions().resumeEnabled(), "flashreplay.capture_sessions.resume_disabled",
                    () -> commands.resume(id));
            renderSessionMenuItem(I18n.get("flashreplay.capture_sessions.finish"),
                    row.actions().finishEnabled(), "flashreplay.capture_sessions.finish_disabled",
                    () -> commands.finish(id));
            renderSessionMenuItem(I18n.get("flashreplay.capture_sessions.recover"),
                    row.actions().recoverEnabled(), "flashreplay.capture_sessions.recover_disabled",
                    () -> commands.recover(id));
            renderSessionMenuItem(I18n.get("flashreplay.capture_sessions.open"),
                    row.actions().openEnabled(), "flashreplay.capture_sessions.open_disabled",
                    () -> commands.open(row.outputRef()));
            ImGui.endPopup();
        }
    }

    private static void renderSessionMenuItem(
            String label, boolean available, String disabledHintKey, Runnable action
    ) {
        // Unavailable actions render as disabled items carrying a localized reason looked up from
        // the given key.
        if (!available) {
            ImGuiHelper.disabledMenuItem(label, I18n.get(disabledHintKey));
        } else if (ImGui.menuItem(label)) {
            action.run();
        }
    }

    private static void renderSessionDetailsSection(CaptureSessionsDashboardModel model) {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_SessionDetails",
                I18n.get("flashreplay.capture_hub.section.session_details"),
                ImGuiHelper.iconOrEmpty(GLYPH_SESSIONS),
                false
        );
        if (showDefault) {
            CaptureSessionsDashboardModel.SessionRow selected = selectedSessionRow(model);
            if (selected == null) {
                ImGui.textWrapped(I18n.get("flashreplay.capture_hub.sessions.details_none"));
            } else if (ReplayUIPropertyGrid.begin("##CaptureHubSessionDetails")) {
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.source"),
                        () -> ImGui.textUnformatted(selected.sourceKindLabel() + "  " + selected.sourceLabel()));
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.profile"),
                        () -> ImGui.textUnformatted(selected.profileLabel()));
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.status"),
                        () -> ImGui.textUnformatted(bucketLabel(selected.bucket())));
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.progress"),
                        () -> ImGui.textUnformatted(selected.progressLabel()));
                ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.health"),
                        () -> ReplayUIStatusBadge.draw(healthBadgeKind(selected.health()),
                                healthLabel(selected.health()), null));
                // The output row appears only when the output reference is non-null and not blank.
                if (selected.outputRef() != null && !selected.outputRef().isBlank()) {
                    ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_sessions.output"),
                            () -> ImGui.textDisabled(selected.outputRef()));
                }
                ReplayUIPropertyGrid.end();
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    @Nullable
    private static CaptureSessionsDashboardModel.SessionRow selectedSessionRow(
            CaptureSessionsDashboardModel model
    ) {
        // Resolved through the model each frame; when rowOrNull returns null the card shows the
        // "none" text.
        return model.rowOrNull(selectedSessionId);
    }

    // ── Environment tab ──

    private static void renderEnvironmentTab() {
        // The four sections always render in this fixed order inside the Environment tab.
        renderRuntimeSummarySection();
        renderRegistryParitySection();
        renderAutomationSection();
        renderCompatCheckSection();
    }

    /**
     * Read-only summary of the current runtime environment: mod, resource pack and
     * registry namespace counts plus the data and protocol versions.
     */
    private static void renderRuntimeSummarySection() {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_RuntimeSummary",
                I18n.get("flashreplay.capture_hub.section.runtime_summary"),
                ImGuiHelper.iconOrEmpty(GLYPH_ENVIRONMENT),
                true
        );
        if (showDefault) {
            // The snapshot is built lazily if render has not cached one; otherwise the copy taken
            // when the window opened is reused until it next opens.
            ReplayEnvironmentSnapshot snapshot = cachedRuntime;
            if (snapshot == null) {
                snapshot = ReplayEnvironmentSnapshots.fromCurrentRuntime();
                cachedRuntime = snapshot;
            }
            String[] labels = {
                    I18n.get("flashreplay.capture_hub.runtime_summary.mods"),
                    I18n.get("flashreplay.capture_hub.runtime_summary.packs"),
                    I18n.get("flashreplay.capture_hub.runtime_summary.namespaces"),
                    I18n.get("flashreplay.capture_hub.runtime_summary.data_version"),
                    I18n.get("flashreplay.capture_hub.runtime_summary.protocol")
            };
            // Values are shown as bare numbers, for example 42 mods shows "42".
            String[] values = {
                    Integer.toString(snapshot.modVersions().size()),
                    Integer.toString(snapshot.resourcePacks().size()),
                    Integer.toString(snapshot.registryNamespaces().size()),
                    Integer.toString(snapshot.dataVersion()),
                    Integer.toString(snapshot.protocolVersion())
            };
            renderSummaryGrid(labels, values);
        }
        ImGuiHelper.endBrandedSection();
    }

    /**
     * The summary numbers as a single row of equal-width cards drawn on the window
     * draw list: a centred value over a centred uppercase label.
     */
    private static void renderSummaryGrid(String[] labels, String[] values) {
        // With no labels nothing is drawn and no space is reserved.
        int cells = labels.length;
        if (cells == 0) {
            return;
        }
        ImDrawList drawList = ImGui.getWindowDrawList();
        ImFont font = ImGui.getFont();
        float gap = ReplayUI.scaleUi(8);
        float pad = ReplayUI.scaleUi(10);
        float rounding = ReplayUI.scaleUi(3);
        int valuePx = ReplayUI.scaleUi(17);
        int labelPx = ReplayUI.scaleUi(10);
        float lineGap = ReplayUI.scaleUi(2);
        // Tile height is padding, value line, gap, label line and padding. Where scaleUi returns
        // its argument this is 10 + 17 + 2 + 10 + 10 = 49 px.
        float tileHeight = pad + valuePx + lineGap + labelPx + pad;
        float startX = ImGui.getCursorScreenPosX();
        float startY = ImGui.getCursorScreenPosY();
        float totalWidth = ImGui.getContentRegionAvailX();
        // Splits the width into equal tiles after subtracting one gap between each pair. For
        // example, 800 px and 5 cells give (800 - 32) / 5 = 153.6 px per tile.
        float tileWidth = (totalWidth - gap * (cells - 1)) / cells;
        for (int i = 0; i < cells; i++) {
            float tx = startX + i * (tileWidth + gap);
            float txEnd = tx + tileWidth;
            drawList.addRectFilled(tx, startY, txEnd, startY + tileHeight,
                    ReplayUIPalette.PANEL_DEEP, rounding);
            drawList.addRect(tx, startY, txEnd, startY + tileHeight,
                    ReplayUIPalette.BORDER, rounding);
            float centerX = (tx + txEnd) / 2f;
            String value = values[i];
            // Text is measured at the same pixel size it is drawn with, so the centring matches
            // what is drawn.
            float valueWidth = font.calcTextSizeAX(valuePx, Float.MAX_VALUE, -1f, value);
            drawList.addText(font, valuePx, centerX - valueWidth / 2f, startY + pad,
                    ReplayUIPalette.TEXT_PRIMARY, value);
            // Locale.ROOT gives the same uppercase mapping whatever the player's locale.
            String label = labels[i].toUpperCase(Locale.ROOT);
            float labelWidth = font.calcTextSizeAX(labelPx, Float.MAX_VALUE, -1f, label);
            drawList.addText(font, labelPx, centerX - labelWidth / 2f,
                    startY + pad + valuePx + lineGap, ReplayUIPalette.TEXT_DISABLED, label);
        }
        // Draw-list calls do not move the cursor, so the dummy reserves the grid's area for the
        // layout that follows.
        ImGui.dummy(totalWidth, tileHeight);
    }

    private static void renderRegistryParitySection() {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_RegistryParity",
                I18n.get("flashreplay.capture_hub.section.registry_parity"),
                ImGuiHelper.iconOrEmpty(GLYPH_REGISTRY),
                true
        );
        if (showDefault) {
            renderRegistryParityBody();
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderRegistryParityBody() {
        // Rows are fetched on every frame; an empty list shows only a message, with no table and
        // no copy button.
        List<RegistryParityReport.Row> rows = RegistryParityReport.rows();
        if (rows.isEmpty()) {
            ImGui.textWrapped(I18n.get("flashreplay.capture_hub.registry_parity.empty"));
            return;
        }
        // Totals across all registries decide the header: a warning badge when any missing holes
        // exist, otherwise the OK line with the shifted total.
        int shifted = 0;
        int missing = 0;
        for (RegistryParityReport.Row row : rows) {
            shifted += row.shifted();
            missing += row.missingHoles();
        }
        if (missing > 0) {
            ReplayUIStatusBadge.draw(
                    ReplayUIStatusBadge.Kind.WARN,
                    I18n.get("flashreplay.capture_hub.registry_parity.missing_note", missing),
                    null
            );
        } else {
            ImGui.textUnformatted(
                    I18n.get("flashreplay.capture_hub.registry_parity.ok", shifted));
        }
        if (ImGui.beginTable("##RegistryParity", 5)) {
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_hub.registry_parity.col_registry"));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_hub.registry_parity.col_captured"));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_hub.registry_parity.col_shifted"));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_hub.registry_parity.col_missing"));
            ImGui.tableSetupColumn(I18n.get("flashreplay.capture_hub.registry_parity.col_local_only"));
            ImGui.tableHeadersRow();
            for (RegistryParityReport.Row row : rows) {
                ImGui.tableNextRow();
                ImGui.tableNextColumn();
                ImGui.textUnformatted(row.registry());
                ImGui.tableNextColumn();
                ImGui.textUnformatted(Integer.toString(row.captured()));
                ImGui.tableNextColumn();
                ImGui.textUnformatted(Integer.toString(row.shifted()));
                ImGui.tableNextColumn();
                // The colour push and pop use the same condition, so they stay balanced for every
                // row.
                if (row.missingHoles() > 0) {
                    ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.STATUS_WARNING);
                }
                ImGui.textUnformatted(Integer.toString(row.missingHoles()));
                if (row.missingHoles() > 0) {
                    ImGuiHelper.popStyleColor();
                }
                ImGui.tableNextColumn();
                ImGui.textUnformatted(Integer.toString(row.appendedLocalOnly()));
            }
            ImGui.endTable();
        }
        if (ReplayUIButtons.secondarySmallButton(
                I18n.get("flashreplay.capture_hub.registry_parity.copy"))) {
            // Copies the report text built by RegistryParityReport rather than the on-screen table
            // cells.
            ImGui.setClipboardText(RegistryParityReport.toReportText());
            ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.capture_hub.registry_parity.copied"));
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.capture_hub.registry_parity.tooltip"));
    }

    private static void renderAutomationSection() {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_Automation",
                I18n.get("flashreplay.capture_hub.section.automation"),
                ImGuiHelper.iconOrEmpty(GLYPH_AUTOMATION),
                true
        );
        if (showDefault) {
            renderAutomationBody();
        }
        ImGuiHelper.endBrandedSection();
    }

    private static void renderAutomationBody() {
        FlashReplayConfigV1 config = FlashReplay.getConfig();
        // With no config, only the unavailable text is shown and the edit button is skipped.
        if (config == null) {
            ImGui.textWrapped(I18n.get("flashreplay.recording_automation.unavailable"));
            return;
        }
        FlashReplayConfigV1.SubcategoryRecording rec = config.recording;
        // A null profile is shown as OFF, and its rules list drives the rules row.
        RecordingAutomationProfile profile = rec.automationProfile == null
                ? RecordingAutomationProfile.OFF
                : rec.automationProfile;
        if (ReplayUIPropertyGrid.begin("##CaptureHubAutomation")) {
            // Enabled shows an OK badge; disabled shows plain dimmed text.
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.automation.enabled_label"),
                    () -> {
                if (rec.automationEnabled) {
                    ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.OK,
                            I18n.get("flashreplay.capture_hub.automation.on"), null);
                } else {
                    ImGui.textDisabled(I18n.get("flashreplay.capture_hub.automation.off"));
                }
            });
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.automation.profile_label"),
                    () -> ImGui.textUnformatted(profile.name()));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.automation.max_duration_label"),
                    () -> ImGui.textUnformatted(I18n.get(
                            "flashreplay.capture_hub.automation.max_duration_value",
                            rec.automationMaxDurationSeconds)));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.capture_hub.automation.feedback_label"),
                    () -> ImGui.textUnformatted(
                            rec.automationFeedback == null ? "-" : rec.automationFeedback.name()));
            ReplayUIPropertyGrid.row(I18n.get("flashreplay.recording_automation.rules"),
                    () -> {
                if (profile.rules().isEmpty()) {
                    ImGui.textDisabled(I18n.get("flashreplay.recording_automation.no_rules"));
                } else {
                    // Cooldown ticks are shown in whole seconds using integer division by 20, for
                    // example 50 ticks gives "cd 2s".
                    for (RecordingAutomationRule rule : profile.rules()) {
                        ImGui.textUnformatted(iconLabel("",
                                String.format(Locale.ROOT, "%s -> %s (cd %ds)",
                                        rule.eventType().name(), rule.action().name(),
                                        rule.cooldownTicks() / 20)));
                    }
                }
            });
            ReplayUIPropertyGrid.end();
        }
        // The section is read-only; the button below opens the preferences window to edit these
        // settings.
        ImGui.textDisabled(I18n.get("flashreplay.capture_hub.automation.read_only_hint"));
        if (ReplayUIButtons.secondaryButton(
                I18n.get("flashreplay.capture_hub.automation.edit_in_preferences")
                        + "##EditInPreferences")) {
            PreferencesWindow.openWithRecordingCaptureExpanded();
        }
        ImGuiHelper.tooltip(
                I18n.get("flashreplay.capture_hub.automation.edit_in_preferences.tooltip"));
    }

    private static void renderCompatCheckSection() {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_CompatCheck",
                I18n.get("flashreplay.capture_hub.section.compat_check"),
                ImGuiHelper.iconOrEmpty(GLYPH_DONE),
                false
        );
        if (showDefault) {
            renderCompatCheckBody();
        }
        ImGuiHelper.endBrandedSection();
    }

    /**
     * Compatibility preflight UI: pick a clip from the catalog and run
     * {@link #runCompatCheck} for it off-thread; shows the last outcome as a badge.
     */
    private static void renderCompatCheckBody() {
        // Always reads the real catalog index; the design sample catalog does not apply here.
        CaptureClipCatalogIndex index = currentIndex();
        List<CaptureClipRecord> clips = index.browse(CaptureClipQuery.all());
        if (clips.isEmpty()) {
            ImGui.textDisabled(I18n.get("flashreplay.capture_hub.compat.no_clips"));
            return;
        }
        // Falls back to the first clip when the remembered id is null or missing. For example,
        // after the remembered clip is deleted, index 0 is selected and stored.
        int idx = 0;
        for (int i = 0; i < clips.size(); i++) {
            if (clips.get(i).clipId().equals(compatClipId)) {
                idx = i;
                break;
            }
        }
        CaptureClipRecord selected = clips.get(idx);
        compatClipId = selected.clipId();

        ImGui.textUnformatted(I18n.get("flashreplay.capture_hub.compat.clip"));
        String[] names = new String[clips.size()];
        for (int i = 0; i < clips.size(); i++) {
            names[i] = clips.get(i).name();
        }
        ImGui.setNextItemWidth(ReplayUI.scaleUi(240));
        // ReplayUICombo.render returns the chosen index; the bounds check ignores out-of-range
        // results.
        int picked = ReplayUICombo.render("##CaptureHubCompatClip", names, idx);
        if (picked != idx && picked >= 0 && picked < clips.size()) {
            compatClipId = clips.get(picked).clipId();
            selected = clips.get(picked);
        }

        // The volatile flag is read once, so beginDisabled and endDisabled stay paired even if the
        // worker clears it mid-frame.
        boolean running = compatCheckRunning;
        ImGui.sameLine();
        if (running) {
            ImGui.beginDisabled();
        }
        String checkLabel = iconLabel(GLYPH_PLAY, I18n.get("flashreplay.capture_hub.compat.check"))
                + "##CaptureHubCompatCheck";
        // The extra !running check keeps a click from starting a second check while one is
        // running.
        if (ReplayUIButtons.primarySmallButton(checkLabel) && !running) {
            startCompatCheck(selected);
        }
        if (running) {
            ImGui.endDisabled();
            ImGuiHelper.tooltip(
                    I18n.get("flashreplay.capture_hub.compat.checking"),
                    ImGuiHoveredFlags.AllowWhenDisabled);
        }

        // Read once into a local so the badge uses a single consistent record; while running, the
        // old outcome is hidden behind the checking text.
        CompatCheckOutcome outcome = compatOutcome;
        if (running) {
            ImGui.textDisabled(I18n.get("flashreplay.capture_hub.compat.checking"));
        } else if (outcome != null) {
            ReplayUIStatusBadge.draw(
                    outcome.badgeKind(),
                    I18n.get(outcome.labelKey(), outcome.clipName()),
                    outcome.detail()
            );
        }
    }

    private static void startCompatCheck(CaptureClipRecord clip) {
        // Falls back to the public data directory when no index has been loaded yet.
        Path dataRoot = cachedDataRoot == null ? FlashReplay.getPublicDataDirectory() : cachedDataRoot;
        Path file = dataRoot.resolve(clip.outputPath());
        // Falls back to a fresh snapshot when none is cached; it is captured here so the worker
        // does not touch static state while reading.
        ReplayEnvironmentSnapshot runtime = cachedRuntime == null
                ? ReplayEnvironmentSnapshots.fromCurrentRuntime() : cachedRuntime;
        // Set before the thread starts, so the next frame already shows the disabled button.
        compatCheckRunning = true;
        FlashReplayThreads.startVirtual("flashreplay-capture-hub-compat-check", () -> {
            CompatCheckOutcome result;
            try {
                result = runCompatCheck(clip.name(), file, runtime);
            } catch (Throwable throwable) {
                result = CompatCheckOutcome.unreadable(clip.name());
            }
            // The outcome is written before the running flag is cleared. Both are volatile, so
            // once the render thread sees running as false it also sees this outcome.
            compatOutcome = result;
            compatCheckRunning = false;
        });
    }

    /**
     * The preflight itself: classifies the replay file and diffs its recorded
     * environment snapshot against the given runtime snapshot. Returns an unreadable
     * outcome when the file is missing or its metadata cannot be read.
     */
    static CompatCheckOutcome runCompatCheck(
            String clipName, Path file, ReplayEnvironmentSnapshot runtime
    ) {
        // A missing path or one that is not a regular file is unreadable without classifying.
        if (!Files.isRegularFile(file)) {
            return CompatCheckOutcome.unreadable(clipName);
        }
        ReplayHealthReport report = ReplayHealthClassifier.classify(file);
        ReplayMetadata metadata = report.metadata();
        // Metadata the classifier could not read also gives an unreadable outcome.
        if (metadata == null) {
            return CompatCheckOutcome.unreadable(clipName);
        }
        // Builds the recorded side of the comparison from the replay's stored environment,
        // registry namespaces, data version and protocol version.
        ReplayEnvironmentSnapshot recorded = ReplayEnvironmentSnapshots.fromRecordedMetadata(
                metadata.environment,
                metadata.namespacesForRegistries,
                metadata.dataVersion,
                metadata.protocolVersion
        );
        ReplayEnvironmentDriftReport drift =
                ReplayEnvironmentDriftReport.compare(recorded, runtime);
        // Detail is one line per drift entry, written as the entry kind's name, a colon and a
        // space, then the subject, joined with newlines. With no entries it becomes null, so the
        // badge has no detail tooltip.
        StringBuilder detail = new StringBuilder();
        for (ReplayEnvironmentDriftReport.Entry entry : drift.entries()) {
            if (detail.length() > 0) {
                detail.append('\n');
            }
            detail.append(entry.kind().name()).append(": ").append(entry.subject());
        }
        return new CompatCheckOutcome(
                clipName, drift.state(), detail.length() == 0 ? null : detail.toString(), false);
    }

    /**
     * Result of one compat check. unreadable outcomes carry no state or detail; badgeKind and
     * labelKey map the state to the badge colour and the message key, with the clip name used as
     * the format argument.
     */
    record CompatCheckOutcome(
            String clipName,
            @Nullable ReplayCompatibilityState state,
            @Nullable String detail,
            boolean unreadable
    ) {
        static CompatCheckOutcome unreadable(String clipName) {
            return new CompatCheckOutcome(clipName, null, null, true);
        }

        /**
         * An unreadable outcome or a null state is shown as an error, the same as BLOCKED.
         */
        ReplayUIStatusBadge.Kind badgeKind() {
            if (unreadable || state == null) {
                return ReplayUIStatusBadge.Kind.ERROR;
            }
            return switch (state) {
                case OK -> ReplayUIStatusBadge.Kind.OK;
                case WARNINGS -> ReplayUIStatusBadge.Kind.WARN;
                case BLOCKED -> ReplayUIStatusBadge.Kind.ERROR;
            };
        }

        String labelKey() {
            if (unreadable || state == null) {
                return "flashreplay.capture_hub.compat.unreadable";
            }
            return switch (state) {
                case OK -> "flashreplay.capture_hub.compat.ok";
                case WARNINGS -> "flashreplay.capture_hub.compat.warnings";
                case BLOCKED -> "flashreplay.capture_hub.compat.blocked";
            };
        }
    }

    // ── shared sections ──

    private static void renderHelpSection() {
        boolean showDefault = ImGuiHelper.beginBrandedSectionCard(
                "CaptureHub_Help",
                I18n.get("flashreplay.capture_hub.section.help"),
                ImGuiHelper.iconOrEmpty(GLYPH_HELP),
                false
        );
        if (showDefault) {
            ImGui.textWrapped(I18n.get("flashreplay.capture_hub.help.body"));
            ImGui.bulletText(I18n.get("flashreplay.capture_hub.topbar.start_stop_hint"));
            // One bullet per clip type; each pairs the type label with its help text.
            ImGui.bulletText(clipTypeLabel(CaptureClipRecord.ClipType.SAVE_LAST)
                    + " \u2014 " + I18n.get("flashreplay.capture_hub.help.type_save_last"));
            ImGui.bulletText(clipTypeLabel(CaptureClipRecord.ClipType.HIGHLIGHT)
                    + " \u2014 " + I18n.get("flashreplay.capture_hub.help.type_highlight"));
            ImGui.bulletText(clipTypeLabel(CaptureClipRecord.ClipType.TAKE)
                    + " \u2014 " + I18n.get("flashreplay.capture_hub.help.type_recording"));
            ImGui.bulletText(clipTypeLabel(CaptureClipRecord.ClipType.CUSTOM)
                    + " \u2014 " + I18n.get("flashreplay.capture_hub.help.type_custom"));
            if (ReplayUIButtons.secondarySmallButton(
                    I18n.get("flashreplay.capture_hub.help.open_preferences")
                            + "##CaptureHubHelpPreferences")) {
                PreferencesWindow.openWithRecordingCaptureExpanded();
            }
        }
        ImGuiHelper.endBrandedSection();
    }

    // ── labels ──

    static String clipTypeLabel(CaptureClipRecord.ClipType type) {
        // Switch expressions over the enum have no default, so adding a ClipType constant makes
        // this and clipTypeGlyph fail to compile until a case is added.
        return switch (type) {
            case SAVE_LAST -> I18n.get("flashreplay.dvr_browser.type_save_last");
            case HIGHLIGHT -> I18n.get("flashreplay.dvr_browser.type_highlight");
            case TAKE -> I18n.get("flashreplay.dvr_browser.type_recording");
            case CUSTOM -> I18n.get("flashreplay.dvr_browser.type_custom");
        };
    }

    static String clipTypeGlyph(CaptureClipRecord.ClipType type) {
        return switch (type) {
            case SAVE_LAST -> GLYPH_SAVE_LAST;
            case HIGHLIGHT -> GLYPH_HIGHLIGHT;
            case TAKE -> GLYPH_RECORDING;
            case CUSTOM -> GLYPH_CUSTOM;
        };
    }

    private static String bucketLabel(CaptureSessionsDashboardModel.StatusBucket bucket) {
        return switch (bucket) {
            case ACTIVE -> I18n.get("flashreplay.capture_sessions.status.active");
            case SAVING -> I18n.get("flashreplay.capture_sessions.status.saving");
            case FAILED -> I18n.get("flashreplay.capture_sessions.status.failed");
            case COMPLETED -> I18n.get("flashreplay.capture_sessions.status.completed");
        };
    }

    private static String bucketGlyph(CaptureSessionsDashboardModel.StatusBucket bucket) {
        return switch (bucket) {
            case ACTIVE -> GLYPH_ACTIVE;
            case SAVING -> GLYPH_SAVING;
            case FAILED -> GLYPH_FAILED;
            case COMPLETED -> GLYPH_DONE;
        };
    }

    private static String healthLabel(CaptureSessionHealth health) {
        return switch (health) {
            case HEALTHY -> I18n.get("flashreplay.capture_sessions.health.healthy");
            case DEGRADED -> I18n.get("flashreplay.capture_sessions.health.degraded");
            case CRITICAL -> I18n.get("flashreplay.capture_sessions.health.critical");
        };
    }

    private static ReplayUIStatusBadge.Kind healthBadgeKind(
            CaptureSessionHealth health
    ) {
        return switch (health) {
            case HEALTHY -> ReplayUIStatusBadge.Kind.OK;
            case DEGRADED -> ReplayUIStatusBadge.Kind.WARN;
            case CRITICAL -> ReplayUIStatusBadge.Kind.ERROR;
        };
    }

    /**
     * Assumes 20 ticks per second, and a negative range counts as zero. For example, 0 to 3000
     * ticks is 150 s, shown as "02:30". Minutes are not capped, so 6000 s shows "100:00".
     */
    static String formatDurationMmSs(int startTick, int endTick) {
        int seconds = Math.max(0, endTick - startTick) / 20;
        return String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private static String formatPreviewTickRange(CaptureClipRecord clip) {
        // Design mode shows a fixed range for this sample clip in place of its stored ticks.
        if (runtimeSmokeUseDesignCatalog && "market_take_3".equals(clip.name())) {
            return "0 \u2013 3600";
        }
        return clip.actualStartTick() + " \u2013 " + clip.actualEndTick();
    }

    /**
     * Humanized age: seconds are never shown (values under a minute read
     * "Just now"); from there minutes, hours and whole days step upward.
     */
    static String humanizedAge(long nowEpochMs, long createdAtEpochMs) {
        AgeBucket bucket = ageBucket(nowEpochMs, createdAtEpochMs);
        // A negative amount selects the key with no format argument; any other amount is passed to
        // I18n.get.
        return bucket.amount() < 0L
                ? I18n.get(bucket.key())
                : I18n.get(bucket.key(), bucket.amount());
    }

    /**
     * Age as a (lang key, amount) pair so the step boundaries stay unit-testable
     * without asserting English strings. An amount of {@code -1} marks the
     * parameterless "Just now" bucket.
     *
     * <p>From one minute the age is measured in whole minutes, from one hour in
     * whole hours, and from one day in whole days.</p>
     */
    static AgeBucket ageBucket(long nowEpochMs, long createdAtEpochMs) {
        // A creation time in the future clamps to zero and reads as just now.
        long deltaMs = Math.max(0L, nowEpochMs - createdAtEpochMs);
        long totalMinutes = deltaMs / 60_000L;
        // For example, 59_999 ms is 0 minutes and reads as just now; 90 minutes gives 1 hour; 47
        // hours gives 1 day. Each step truncates toward zero.
        if (totalMinutes < 1L) {
            return new AgeBucket("flashreplay.capture_hub.time.just_now", -1L);
        }
        if (totalMinutes < 60L) {
            return new AgeBucket("flashreplay.capture_hub.time.minutes_ago", totalMinutes);
        }
        long totalHours = totalMinutes / 60L;
        if (totalHours < 24L) {
            return new AgeBucket("flashreplay.capture_hub.time.hours_ago", totalHours);
        }
        return new AgeBucket("flashreplay.capture_hub.time.days_ago", totalHours / 24L);
    }

    /**
     * Language key plus amount, with -1 meaning the key takes no argument.
     */
    record AgeBucket(String key, long amount) {
    }

    /**
     * Joins glyph and text with two spaces. Empty text gives the glyph alone, and an unavailable
     * glyph gives the text alone.
     */
    private static String iconLabel(String icon, String text) {
        String glyph = ImGuiHelper.iconOrEmpty(icon);
        if (glyph.isEmpty()) {
            return text;
        }
        return text.isEmpty() ? glyph : glyph + "  " + text;
    }

    // ── clip catalog index (1s cache, keyed by data root) ──

    private static CaptureClipCatalogIndex currentIndex() {
        // Re-read on every call, so a change of data directory reloads the index even within the
        // refresh window.
        Path dataRoot = FlashReplay.getPublicDataDirectory();
        long now = System.currentTimeMillis();
        // Reloads when there is no cache, the data root changed, or REFRESH_MS has passed. Setting
        // cachedIndex to null elsewhere is how an immediate reload is forced.
        if (cachedIndex == null || !dataRoot.equals(cachedDataRoot) || now - cachedAtMs >= REFRESH_MS) {
            cachedDataRoot = dataRoot;
            cachedAtMs = now;
            cachedIndex = CaptureClipCatalogIndex.load(
                    FlashReplayDataDirectories.captureCatalogFile(dataRoot),
                    dataRoot
            );
        }
        return cachedIndex;
    }

    // ── runtime smoke accessors ──

    public static void requestRuntimeSmokeTabCycle() {
        // Picked up by nextRuntimeSmokeTab at the next renderTabSurface.
        runtimeSmokeCycleTabs = true;
    }

    public static void requestRuntimeSmokeClipsTab() {
        // Asks for the Clips tab through the normal request path and stops any running tab cycle.
        requestedTab = HubTab.CLIPS;
        runtimeSmokeCycleTabs = false;
    }

    public static void requestRuntimeSmokeDesignCatalog() {
        runtimeSmokeUseDesignCatalog = true;
        // Preselects the id of the first sample clip, so the preview card has details to show.
        previewClipId = UUID.fromString("00000000-0000-0000-0000-00000000c101");
    }

    /**
     * Clears the design flag, the rendered flags and the export range, but leaves
     * runtimeSmokeCycleTabs, requestedTab and previewClipId as they are.
     */
    public static void resetRuntimeSmokeTabRender() {
        runtimeSmokeUseDesignCatalog = false;
        runtimeSmokeRenderedClipsTab = false;
        runtimeSmokeRenderedSessionsTab = false;
        runtimeSmokeRenderedEnvironmentTab = false;
        runtimeSmokeLastExportStartTick = -1;
        runtimeSmokeLastExportEndTick = -1;
    }

    /**
     * True only once all three tab bodies have rendered since the last reset; in SIMPLE mode only
     * the Clips flag can be set.
     */
    public static boolean hasRuntimeSmokeRenderedAllTabs() {
        return runtimeSmokeRenderedClipsTab
                && runtimeSmokeRenderedSessionsTab
                && runtimeSmokeRenderedEnvironmentTab;
    }

    public static boolean hasRuntimeSmokeRenderedClipsTab() {
        return runtimeSmokeRenderedClipsTab;
    }

    public static String runtimeSmokeTabDiagnostics() {
        return "clips=" + runtimeSmokeRenderedClipsTab
                + ", sessions=" + runtimeSmokeRenderedSessionsTab
                + ", environment=" + runtimeSmokeRenderedEnvironmentTab;
    }

    /**
     * Returns a new array each call holding start and end ticks, both -1 when no export has been
     * recorded.
     */
    public static int[] runtimeSmokeLastExportRange() {
        return new int[]{runtimeSmokeLastExportStartTick, runtimeSmokeLastExportEndTick};
    }

    /** Fixed sample catalog with stable ids, used instead of the real catalog during runtime smoke. */
    private static List<CaptureClipRecord> runtimeSmokeDesignClips(long now) {
        // Fixed ids keep the preview selection and the linked badges stable across frames.
        // Timestamps are relative to now, so the ages always read about 12 minutes, 38 minutes, 2
        // hours, 3 days and 5 days.
        UUID projectId = UUID.fromString("00000000-0000-0000-0000-00000000d001");
        UUID sceneId = UUID.fromString("00000000-0000-0000-0000-00000000d002");
        UUID shotId = UUID.fromString("00000000-0000-0000-0000-00000000d003");
        UUID takeId = UUID.fromString("00000000-0000-0000-0000-00000000d004");
        // Manual order values run 0 to 4, matching the list order.
        return List.of(
                new CaptureClipRecord(
                        UUID.fromString("00000000-0000-0000-0000-00000000c101"),
                        CaptureClipRecord.ClipType.TAKE,
                        "market_take_3",
                        "replays/clips/market_take_3.fr",
                        0,
                        3_000,
                        0,
                        3_000,
                        now - 12L * 60L * 1_000L,
                        projectId,
                        sceneId,
                        shotId,
                        takeId
                ).withManualOrder(0),
                new CaptureClipRecord(
                        UUID.fromString("00000000-0000-0000-0000-00000000c102"),
                        CaptureClipRecord.ClipType.SAVE_LAST,
                        "golem_entrance_savelast",
                        "replays/clips/golem_entrance_savelast.fr",
                        0,
                        1_200,
                        0,
                        1_200,
                        now - 38L * 60L * 1_000L
                ).withManualOrder(1),
                new CaptureClipRecord(
                        UUID.fromString("00000000-0000-0000-0000-00000000c103"),
                        CaptureClipRecord.ClipType.HIGHLIGHT,
                        "sunset_highlight_04",
                        "replays/clips/sunset_highlight_04.fr",
                        0,
                        400,
                        0,
                        400,
                        now - 2L * 60L * 60L * 1_000L,
                        projectId,
                        sceneId,
                        shotId,
                        null
                ).withManualOrder(2),
                new CaptureClipRecord(
                        UUID.fromString("00000000-0000-0000-0000-00000000c104"),
                        CaptureClipRecord.ClipType.TAKE,
                        "crowd_test_old",
                        "replays/clips/crowd_test_old.fr",
                        0,
                        5_040,
                        0,
                        5_040,
                        now - 3L * 24L * 60L * 60L * 1_000L
                ).withManualOrder(3),
                new CaptureClipRecord(
                        UUID.fromString("00000000-0000-0000-0000-00000000c105"),
                        CaptureClipRecord.ClipType.CUSTOM,
                        "stall_closeup_custom",
                        "replays/clips/stall_closeup_custom.fr",
                        0,
                        900,
                        0,
                        900,
                        now - 5L * 24L * 60L * 60L * 1_000L
                ).withManualOrder(4)
        );
    }

    @Nullable
    private static HubTab nextRuntimeSmokeTab(boolean fullMode) {
        // Returns the first tab whose rendered flag is still false: Clips, then Sessions and
        // Environment in full mode only. Once every reachable tab has rendered, cycling is
        // switched off and null is returned.
        if (!runtimeSmokeCycleTabs) {
            return null;
        }
        if (!runtimeSmokeRenderedClipsTab) {
            return HubTab.CLIPS;
        }
        if (fullMode && !runtimeSmokeRenderedSessionsTab) {
            return HubTab.SESSIONS;
        }
        if (fullMode && !runtimeSmokeRenderedEnvironmentTab) {
            return HubTab.ENVIRONMENT;
        }
        runtimeSmokeCycleTabs = false;
        return null;
    }
}
