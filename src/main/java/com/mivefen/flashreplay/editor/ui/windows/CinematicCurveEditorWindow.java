/*
 * Draws a dockable ImGui window that plots each curve channel of the current editor scene as its
 * own stacked ImPlot and lets the user edit keyframe values on those plots. Each frame, render
 * resets stale selection, then renderInner gets the projected series from a cache keyed on the
 * editor state. It drops hidden channels, orders the plots by the user's drag order, draws them,
 * and then runs the delete and nudge keyboard handlers. Drags, clicks, popups and key presses call
 * CinematicCurveEdit to change the scene. All selection, drag, visibility, ordering and ImPlot
 * context state is static and carries over between frames, and it is cleared when the editor state
 * object changes.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.InterpolationPicker;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.interpolation.InterpolationType;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.ImVec4;
import imgui.lordbanana.extension.implot.ImPlot;
import imgui.lordbanana.extension.implot.ImPlotContext;
import imgui.lordbanana.extension.implot.ImPlotPoint;
import imgui.lordbanana.extension.implot.flag.ImPlotAxisFlags;
import imgui.lordbanana.extension.implot.flag.ImPlotCond;
import imgui.lordbanana.extension.implot.flag.ImPlotDragToolFlags;
import imgui.lordbanana.extension.implot.flag.ImPlotFlags;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiKey;
import imgui.lordbanana.flag.ImGuiMouseButton;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;
import imgui.lordbanana.type.ImDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.language.I18n;

public final class CinematicCurveEditorWindow {
    /**
     * Vertical pixels between stacked plots; plotHeightFor also subtracts (n - 1) of these gaps
     * from the height shared by the plots.
     */
    private static final float PLOT_GAP = 4f;
    /**
     * Hit radius in screen pixels given to nearestPointIndex; points are projected to pixels
     * first, so the radius does not change with plot zoom.
     */
    private static final float POINT_HIT_RADIUS_PX = 10f;
    /**
     * Pixel width of the interpolation combo in the point popup.
     */
    private static final int COMBO_WIDTH = 160;
    /** Orange handle color for draggable points. */
    private static final ImVec4 DRAG_POINT_COLOR = new ImVec4(0.98f, 0.54f, 0.26f, 1f);
    /**
     * Converted once when the class loads from the palette's packed ABGR int into an ImPlot
     * colour.
     */
    private static final ImVec4 SELECTED_POINT_COLOR = abgrToVec4(ReplayUIPalette.ACCENT);
    /** Point pinned against a plotted editing limit — a legal value, flagged not blocked. */
    private static final ImVec4 CLAMPED_POINT_COLOR = abgrToVec4(ReplayUIPalette.STATUS_WARNING);
    /**
     * Screen-pixel offset of the drag readout annotation: 12 right and 12 up, since ImGui screen y
     * grows downward.
     */
    private static final ImVec2 READOUT_OFFSET = new ImVec2(12f, -12f);

    /**
     * Icon-font glyphs for the toolbar, empty states and popup buttons; see
     * {@link ImGuiHelper#iconOrEmpty} for the fallback when the glyphs are unavailable.
     */
    private static final String GLYPH_HELP = "\uE8FD";        // help
    private static final String GLYPH_ZOOM_FIT = "";
    private static final String GLYPH_GRID = "";
    private static final String GLYPH_DRAG = "\uE945";        // drag_indicator
    private static final String GLYPH_PLANNED = "";
    private static final String GLYPH_EMPTY_NO_REPLAY = "\uE02C";  // videocam_off
    private static final String GLYPH_EMPTY_NO_KEYS = "\uE429";    // query_stats
    private static final String GLYPH_EMPTY_HIDDEN = "\uE8F5";     // filter_list_off
    private static final String GLYPH_REMOVE = "\uE872";      // delete

    /**
     * Created on the first frame that reaches the plots and reused after that; only
     * disposeImPlotContext destroys it.
     */
    private static ImPlotContext imPlotContext;
    /**
     * Set when a plot body and the toolbar were drawn, cleared by resetRuntimeSmokeRenderedPlot
     * and read together by hasRuntimeSmokeRenderedPlot.
     */
    private static boolean runtimeSmokeRenderedPlot;
    private static boolean runtimeSmokeRenderedToolbar;
    /** id -> visible override; absent means {@link #channelDefaultShown}. */
    private static final Map<String, Boolean> seriesVisible = new HashMap<>();
    /** User plot order by series id (drag-to-reorder). */
    private static final List<String> plotDisplayOrder = new ArrayList<>();

    /** ImGui drag-drop payload tag for plot reordering. */
    private static final String PLOT_DND_TYPE = "flashreplay/curve-plot";
    /**
     * Set by the toolbar button, read by every plot in the same frame, and cleared in renderInner
     * after the plot loop, so each plot fits exactly once.
     */
    private static boolean zoomFitRequested;
    /**
     * Toggled by the grid button; when false, both axes get ImPlotAxisFlags.NoGridLines.
     */
    private static boolean gridEnabled = true;
    /**
     * Identifies the keyframe being dragged, but only while dragStartSnapshot is non-null;
     * isDragging checks all three fields together.
     */
    private static int dragTrack = -1;
    private static int dragTick = -1;
    /**
     * Keyframe as it was before the current drag started, handed to commitValueDrag so the whole
     * drag becomes one change. While it is non-null, the Delete and arrow-key handlers do nothing
     * and point tooltips are hidden.
     */
    private static Keyframe dragStartSnapshot;
    /**
     * Scratch values reused for every drag handle. Each is reloaded from the point before
     * dragPoint is called, so its contents only mean something within one loop iteration.
     */
    private static final ImDouble DRAG_SCRATCH_X = new ImDouble();
    private static final ImDouble DRAG_SCRATCH_Y = new ImDouble();
    /** Last clicked keyframe (track/tick); -1 means no selection. Keyed by track because ticks repeat across tracks. */
    private static int selectedTrack = -1;
    /**
     * Together with selectedTrack this names one keyframe; both must match, because the same tick
     * can exist on several tracks.
     */
    private static int selectedTick = -1;
    /**
     * Identity of the editor state seen on the previous frame; render compares it by reference to
     * detect a switch.
     */
    private static Object lastSeenState;

    // Cache of the projected series so a long scene isn't re-projected every
    // frame; keyed on the editor state, the scene and its modification count.
    private static EditorState cachedSeriesState;
    /**
     * Starts as a sentinel value, but the null check on cachedSeries already forces the first
     * rebuild.
     */
    private static int cachedSeriesModCount = Integer.MIN_VALUE;
    private static Object cachedSeriesScene;
    private static List<CinematicCurveModel.Series> cachedSeries;

    private CinematicCurveEditorWindow() {
    }

    /**
     * Rebuilds the series only when the editor state, its modCount or the current scene object
     * (compared by reference) differs from the cached one. The read stamp is held across both
     * reads so modCount and scene come from the same state. The finally block releases the stamp
     * even if the projection throws. Callers get the shared cached list.
     */
    private static List<CinematicCurveModel.Series> cachedSeriesFor(final EditorState editorState) {
        final long stamp = editorState.acquireRead();
        try {
            final int modCount = editorState.modCount;
            final Object scene = editorState.getCurrentScene(stamp);
            if (cachedSeries == null
                                || cachedSeriesState != editorState
                                || cachedSeriesModCount != modCount
                                || cachedSeriesScene != scene) {
                cachedSeries = CinematicCurveModel.fromScene(editorState.getCurrentScene(stamp));
                cachedSeriesState = editorState;
                cachedSeriesModCount = modCount;
                cachedSeriesScene = scene;
            }
        } finally {
            editorState.release(stamp);
        }
        return cachedSeries;
    }

    /**
     * Must be called every frame while the window is open; newlyOpened places and sizes the
     * window, and ImGuiCond.Appearing limits that to frames where the window appears.
     */
    public static void render(final ImBoolean open, final boolean newlyOpened) {
        final Object current = EditorStateManager.getCurrent();
        // Tracks and ticks from one editor state mean nothing in another, so a new state drops the
        // selection and any drag in progress.
        if (current != lastSeenState) {
            clearSelection();
            clearDragState();
            lastSeenState = current;
        }

        if (newlyOpened) {
            final ImGuiViewport viewport = ImGui.getMainViewport();
            final FloatingWorkbenchLayout.Viewport workbenchViewport = FloatingWorkbenchLayout.from(viewport);
            // Uses the compact stacked layout when the actors, metrics or dialogue window is also
            // shown; otherwise the window takes the standalone rectangle.
            final FloatingWorkbenchLayout.Rect rect = useCompactStack()
                    ? FloatingWorkbenchLayout.cinematicCurveEditor(workbenchViewport, ReplayUI.getUiScale())
                    : FloatingWorkbenchLayout.cinematicCurveEditorStandalone(workbenchViewport, ReplayUI.getUiScale());
            ImGui.setNextWindowPos(rect.x(), rect.y(), imgui.lordbanana.flag.ImGuiCond.Appearing, 0f, 0f);
            ImGui.setNextWindowSize(rect.width(), rect.height(), imgui.lordbanana.flag.ImGuiCond.Appearing);
        }
        // A modest minimum keeps at least one curve legible.
        ImGui.setNextWindowSizeConstraints(420.0f, 170.0f, 5000.0f, 5000.0f);

        // The ### suffix gives ImGui a window id that does not depend on the translated title, so
        // the window keeps its place when the language changes.
        final String title = I18n.get("flashreplay.cinematic_curve_editor")
                + "###CinematicCurveEditor";
        // ImGui requires end after every begin, even when begin returns false because the window
        // is collapsed or clipped.
        if (ImGui.begin(title, open, ImGuiWindowFlags.NoFocusOnAppearing)) {
            renderInner();
        }
        ImGui.end();
    }

    /**
     * Checks three empty cases in order: no editor state, no series in the scene, and every series
     * hidden. Each shows its own empty state and returns before any ImPlot work.
     */
    private static void renderInner() {
        final EditorState editorState = EditorStateManager.getCurrent();
        if (editorState == null) {
            ReplayUIEmptyState.render(
                    ImGuiHelper.iconOrEmpty(GLYPH_EMPTY_NO_REPLAY),
                    I18n.get("flashreplay.cinematic_curve_editor_empty_no_replay_title"),
                    I18n.get("flashreplay.cinematic_curve_editor_no_scene"));
            return;
        }

        // The plotted series are cached until the scene object or its
        // modification count changes.
        List<CinematicCurveModel.Series> series = cachedSeriesFor(editorState);
        // The header lists every projected series and offers every channel toggle, so it is drawn
        // before hidden channels are filtered out.
        renderHeaderAndToolbar(series);
        if (series.isEmpty()) {
            ReplayUIEmptyState.render(
                    ImGuiHelper.iconOrEmpty(GLYPH_EMPTY_NO_KEYS),
                    I18n.get("flashreplay.cinematic_curve_editor_empty"),
                    I18n.get("flashreplay.cinematic_curve_editor_empty_hint"));
            return;
        }
        // Hidden channels are dropped before plotting, hit-testing, keyboard
        // edits and the status row.
        {
            // Filtering into a new list means the sort below reorders this copy and leaves the
            // cached list in model order.
            List<CinematicCurveModel.Series> visible = new ArrayList<>();
            for (CinematicCurveModel.Series candidate : series) {
                if (seriesVisible(candidate.id())) {
                    visible.add(candidate);
                }
            }
            if (visible.isEmpty()) {
                ReplayUIEmptyState.render(
                        ImGuiHelper.iconOrEmpty(GLYPH_EMPTY_HIDDEN),
                        I18n.get("flashreplay.cinematic_curve_editor_all_hidden_title"),
                        I18n.get("flashreplay.cinematic_curve_editor_all_hidden"));
                return;
            }
            series = visible;
        }
        // The ImPlot context is made current only here, after all the empty-state returns, so no
        // context is created until a plot will actually draw.
        ensureImPlotContext();

        final int plotFlags = ImPlotFlags.NoTitle | ImPlotFlags.NoLegend | ImPlotFlags.NoMouseText
                | ImPlotFlags.NoMenus;
        // Zones are sized in measured text lines plus real frame heights — a
        // fixed pixel reserve drifts with both font scale and ImGui scale.
        float availableY = Math.max(1f, ImGui.getContentRegionAvailY() - bottomZoneReserve());

        // Ranked series sort by their position in plotDisplayOrder. Unranked ones all get
        // Integer.MAX_VALUE and, because List.sort is stable, keep their model order after the
        // ranked ones.
        series.sort((a, b) -> Integer.compare(plotOrderRank(a.id()), plotOrderRank(b.id())));
        // Ids not yet ranked are appended in their displayed order, so a later swap starts from
        // what is shown.
        for (final CinematicCurveModel.Series shown : series) {
            if (!plotDisplayOrder.contains(shown.id())) {
                plotDisplayOrder.add(shown.id());
            }
        }
        // Each reorder handle takes one text line, and handles are only drawn when there is more
        // than one plot. For example, 3 series, 600 px available and a 17 px line leave 549 px;
        // plotHeightFor then gives (549 - 8) / 3 ≈ 180 px per plot.
        if (series.size() > 1) {
            availableY = Math.max(1f, availableY - series.size() * ImGui.getTextLineHeightWithSpacing());
        }
        final float plotHeight = plotHeightFor(series.size(), availableY);
        for (int i = 0; i < series.size(); i++) {
            final CinematicCurveModel.Series curve = series.get(i);
            renderPlotOrderHandle(curve, series.size() > 1);
            renderSeriesPlot(editorState, curve, plotHeight, plotFlags);
            if (i + 1 < series.size()) {
                ImGui.dummy(0f, PLOT_GAP);
            }
        }

        // Zoom-to-fit is a one-frame request, so manual pan/zoom keeps
        // working afterward.
        zoomFitRequested = false;
        // The status row and keyboard handlers run after all plots, so they see the selection and
        // drag state left by this frame's clicks and drags.
        renderBottomZones(series);
        handleDeleteKey(editorState, series);
        handleArrowNudge(editorState, series);
    }

    /**
     * Position in the user order; ids not in the list sort last.
     */
    private static int plotOrderRank(final String id) {
        final int idx = plotDisplayOrder.indexOf(id);
        return idx >= 0 ? idx : Integer.MAX_VALUE;
    }

    /**
     * Drag-to-reorder handle above each stacked plot; the grip glyph carries
     * the affordance so the text itself stays quiet.
     */
    private static void renderPlotOrderHandle(final CinematicCurveModel.Series curve, final boolean draggable) {
        // With a single plot there is nothing to reorder; this matches the line-height reserve
        // that renderInner subtracts only when there are several series.
        if (!draggable) {
            return;
        }
        // The pushed id keeps each plot's drag-drop source and target separate from the others.
        ImGui.pushID("plotHandle_" + curve.id());
        final String seriesName = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());
        final String grip = ImGuiHelper.iconOrEmpty(GLYPH_DRAG);
        ImGui.textDisabled((grip.isEmpty() ? "" : grip + "  ") + seriesName);
        // The drag source and target attach to the label just drawn, so dragging one label and
        // dropping it on another swaps those two plots.
        if (ImGui.beginDragDropSource()) {
            ImGui.setDragDropPayload(PLOT_DND_TYPE, curve.id());
            ImGui.textUnformatted(seriesName);
            ImGui.endDragDropSource();
        }
        if (ImGui.beginDragDropTarget()) {
            // The payload is only returned on the frame of the drop; dropping a label on itself is
            // ignored.
            final String draggedId = ImGui.acceptDragDropPayload(PLOT_DND_TYPE, String.class);
            if (draggedId != null && !draggedId.equals(curve.id())) {
                swapPlotOrder(draggedId, curve.id());
            }
            ImGui.endDragDropTarget();
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_curve_editor_reorder_tooltip"));
        ImGui.sameLine();
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_curve_editor_range_" + curve.id()));
        ImGui.popID();
    }

    /**
     * Adds either id if missing so indexOf never returns -1, which would make Collections.swap
     * throw. It swaps rather than moves: dropping c onto a in [a, b, c] gives [c, b, a].
     */
    private static void swapPlotOrder(final String a, final String b) {
        if (!plotDisplayOrder.contains(a)) {
            plotDisplayOrder.add(a);
        }
        if (!plotDisplayOrder.contains(b)) {
            plotDisplayOrder.add(b);
        }
        Collections.swap(plotDisplayOrder,
                plotDisplayOrder.indexOf(a), plotDisplayOrder.indexOf(b));
    }

    private static void renderHeaderAndToolbar(final List<CinematicCurveModel.Series> series) {
        final StringBuilder summary = new StringBuilder();
        for (final CinematicCurveModel.Series curve : series) {
            // Separates names with " | "; the check on an empty builder keeps the separator from
            // leading the string.
            if (!summary.isEmpty()) {
                summary.append(" | ");
            }
            summary.append(I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id()));
        }
        if (!summary.isEmpty()) {
            ImGui.text(summary.toString());
            ImGui.sameLine();
        }
        ImGuiHelper.helpMarker(I18n.get("flashreplay.cinematic_curve_editor_help"));

        toolbarDivider();
        // Loops over every channel, not only the ones with keyframes, so a channel can be toggled
        // before it has data.
        for (final CinematicCurveModel.CurveChannel channel : CinematicCurveModel.CHANNELS) {
            ImGui.sameLine();
            if (ReplayUICheckbox.render("##CurveShow_" + channel.id(),
                    I18n.get("flashreplay.cinematic_curve_editor_series_" + channel.id()),
                    seriesVisible(channel.id()))) {
                // Writes an explicit override, so after the first click the channel no longer
                // follows channelDefaultShown.
                setSeriesVisible(channel.id(), !seriesVisible(channel.id()));
            }
        }

        toolbarDivider();
        ImGui.sameLine();
        if (ReplayUIButtons.secondarySmallButton(
                iconLabel(GLYPH_ZOOM_FIT, "flashreplay.cinematic_curve_editor_zoom_fit") + "##CurveZoomFit")) {
            zoomFitRequested = true;
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_curve_editor_zoom_fit_tooltip"));
        ImGui.sameLine();
        final String gridLabel = iconLabel(GLYPH_GRID, "flashreplay.cinematic_curve_editor_grid") + "##CurveGrid";
        // The button's style reflects the current state: the accent-engaged look while the grid is
        // on and the secondary look while it is off.
        final boolean gridClicked = gridEnabled
                ? ReplayUIButtons.engagedSmallButton(gridLabel, ReplayUIPalette.ACCENT)
                : ReplayUIButtons.secondarySmallButton(gridLabel);
        if (gridClicked) {
            gridEnabled = !gridEnabled;
        }
        ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_curve_editor_grid_tooltip"));

        // The planned-channel hint is hidden in SIMPLE studio mode.
        if (FlashReplay.getConfig().interfaceOptions.studioMode()
                != StudioMode.SIMPLE) {
            renderPlannedChannelsHint();
        }
        runtimeSmokeRenderedToolbar = true;
    }

    private static void toolbarDivider() {
        ImGui.sameLine();
        ImGui.textDisabled("\u00b7");
    }

    /**
     * Falls back to the bare translated label when iconOrEmpty returns an empty string; otherwise
     * the icon and label are joined by two spaces.
     */
    private static String iconLabel(final String glyph, final String labelKey) {
        final String icon = ImGuiHelper.iconOrEmpty(glyph);
        final String label = I18n.get(labelKey);
        return icon.isEmpty() ? label : icon + "  " + label;
    }

    /** Planned-channels hint parked at the toolbar's right edge. */
    private static void renderPlannedChannelsHint() {
        final String label = iconLabel(GLYPH_PLANNED, "flashreplay.cinematic_curve_editor_planned_channels");
        // Reserves the text width plus 8 scaled pixels from the right edge. Math.max keeps the
        // hint from moving left of the cursor, so on a narrow window it follows the last toolbar
        // item instead of overlapping it. With a 500 px window and a 100 px label it starts near x
        // = 392 when the unscaled padding is used.
        final float reserve = ImGuiHelper.calcTextWidth(label) + ReplayUI.scaleUi(8);
        ImGui.sameLine(Math.max(ImGui.getCursorPosX(), ImGui.getWindowWidth() - reserve));
        ImGui.textDisabled(label);
        ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_curve_editor_planned_tooltip"));
    }

    /**
     * Vertical space the non-plot zones need, recomputed per frame so font
     * and ImGui scale changes cannot clip them.
     */
    private static float bottomZoneReserve() {
        // For example, a 20 px header line, 4 px item spacing and a 22 px frame height reserve 20
        // + 8 + 22 = 50 px.
        final float spacing = ImGui.getStyle().getItemSpacingY();
        return ImGui.getTextLineHeightWithSpacing() // section header
                + spacing * 2f                      // below header + status rows
                + ImGui.getFrameHeight();           // pills / checkboxes
    }

    /**
     * Draws the collapsible help section, then the status row: the limits text, the current
     * selection's series, tick and value, and the right-aligned keyboard hint.
     */
    private static void renderBottomZones(final List<CinematicCurveModel.Series> series) {
        if (ImGuiHelper.beginBrandedSection(
                "CurveEditor_Help",
                I18n.get("flashreplay.cinematic_curve_editor_help_section"),
                ImGuiHelper.iconOrEmpty(GLYPH_HELP),
                false)) {
            ImGui.textWrapped(I18n.get("flashreplay.cinematic_curve_editor_help_semantics"));
            ImGui.textWrapped(I18n.get("flashreplay.cinematic_curve_editor_help_families"));
            ImGui.textWrapped(I18n.get("flashreplay.cinematic_curve_editor_help_shortcuts"));
        }

        // The selection is looked up only among visible series, so a selected key on a hidden
        // channel shows no selection info.
        final CinematicCurveModel.Series owner = seriesContaining(series, selectedTrack, selectedTick);
        CinematicCurveModel.Point selected = null;
        boolean selectionClamped = false;
        String selectionInfo = "";
        if (owner != null) {
            selected = findPoint(owner, selectedTrack, selectedTick);
            if (selected != null) {
                selectionClamped = CinematicCurveInteraction.isAtBoundary(owner.id(), selected.value());
                selectionInfo = I18n.get("flashreplay.cinematic_curve_editor_status_selection",
                        I18n.get("flashreplay.cinematic_curve_editor_series_" + owner.id()),
                        selected.tick(), CinematicCurveInteraction.formatValue(selected.value()));
            }
        }
        // Clamped selection turns the whole limits line warning-colored so the
        // eye is drawn to "these values are editable AND plot-limited".
        ImGuiHelper.pushStyleColor(ImGuiCol.Text,
                selectionClamped ? ReplayUIPalette.STATUS_WARNING : ReplayUIPalette.TEXT_MUTED);
        ImGui.text(I18n.get("flashreplay.cinematic_curve_editor_status_limits"));
        ImGuiHelper.popStyleColor();
        if (!selectionInfo.isEmpty()) {
            ImGui.sameLine();
            ImGui.textDisabled("\u00b7  " + selectionInfo);
        }
        // Right-aligned keyboard hint on the limits row.
        final String hints = I18n.get("flashreplay.cinematic_curve_editor_status_keys");
        final float hintReserve = ImGuiHelper.calcTextWidth(hints) + ReplayUI.scaleUi(8);
        ImGui.sameLine(Math.max(ImGui.getCursorPosX(), ImGui.getWindowWidth() - hintReserve));
        ImGui.textDisabled(hints);
    }

    /**
     * Arrow keys nudge the selected keyframe by one plotted-range percent (ten
     * with Ctrl), committed as a single undoable value change.
     */
    private static void handleArrowNudge(
            final EditorState editorState, final List<CinematicCurveModel.Series> series) {
        // Does nothing without a selection, during a mouse drag, or when another window has focus.
        if (selectedTrack < 0 || selectedTick < 0 || dragStartSnapshot != null
                || !ImGui.isWindowFocused()) {
            return;
        }
        final int direction;
        // Repeat is enabled, so holding a key keeps nudging; when both keys are down, Up is
        // checked first and wins.
        if (ImGui.isKeyPressed(ImGuiKey.UpArrow, true)) {
            direction = 1;
        } else if (ImGui.isKeyPressed(ImGuiKey.DownArrow, true)) {
            direction = -1;
        } else {
            return;
        }
        final CinematicCurveModel.Series owner = seriesContaining(series, selectedTrack, selectedTick);
        if (owner == null) {
            return;
        }
        final CinematicCurveModel.Point selected = findPoint(owner, selectedTrack, selectedTick);
        if (selected == null) {
            return;
        }
        final double min = CinematicCurveInteraction.plottedMin(owner.id());
        final double max = CinematicCurveInteraction.plottedMax(owner.id());
        // The step is a share of the channel's plotted range. For min 0 and max 2 it is 0.02, or
        // 0.2 with Ctrl. Nudging 1.99 up clamps to 2.0, and a nudge at 2.0 returns early at the
        // equality check, so no empty change is committed.
        final double step = (max - min) * (ImGui.getIO().getKeyCtrl() ? 0.10 : 0.01);
        final double target = Math.max(min, Math.min(max, selected.value() + direction * step));
        if (target == selected.value()) {
            return;
        }
        // The snapshot is taken before the live value is written, so commitValueDrag gets the
        // keyframe as it was before the nudge; the commit only happens if the live write
        // succeeded.
        final Keyframe before =
                CinematicCurveEdit.snapshot(editorState, selectedTrack, selectedTick);
        if (CinematicCurveEdit.applyLiveValue(editorState, selectedTrack, selectedTick, target)) {
            CinematicCurveEdit.commitValueDrag(editorState, selectedTrack, selectedTick, before,
                    I18n.get("flashreplay.cinematic_curve_editor_nudged",
                            I18n.get("flashreplay.cinematic_curve_editor_series_" + owner.id()),
                            selectedTick));
        }
    }

    /**
     * Draws one series as a line plus scatter markers inside its own ImPlot. For editable channels
     * it adds drag handles and mouse input, then opens and draws the per-series point popup
     * outside the plot.
     */
    private static void renderSeriesPlot(
            final EditorState editorState,
            final CinematicCurveModel.Series curve,
            final float plotHeight,
            final int plotFlags) {
        final String title = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());
        final String plotId = "##CinematicCurveEditorPlot_" + curve.id();
        boolean openPointPopup = false;

        // Zoom-to-fit is a discrete command, not a state that must stay armed:
        // request one auto-fit frame and let the normal manual controls keep
        // control afterward.
        if (zoomFitRequested) {
            // Must come before beginPlot so that it applies to the plot begun next.
            ImPlot.setNextAxesToFit();
        }

        // endPlot is in a finally block because ImPlot requires it after every beginPlot that
        // returned true, even if drawing throws.
        if (ImPlot.beginPlot(plotId, ImGui.getContentRegionAvailX(), plotHeight, plotFlags)) {
            try {
                final double maxTick = maxTick(curve);
                final double minValue = minValue(curve);
                final double maxValue = maxValue(curve);
                // Horizontal room past the last keyframe.
                final double padding = Math.max(1.0, maxTick * 0.05);
                final int gridFlag = gridEnabled ? ImPlotAxisFlags.None : ImPlotAxisFlags.NoGridLines;
                // The plot has no title, so each axis carries its label:
                // "Tick" on x, the series name on y.
                ImPlot.setupAxes(
                        I18n.get("flashreplay.cinematic_curve_editor_tick_axis"),
                        title,
                        ImPlotAxisFlags.NoMenus | gridFlag,
                        ImPlotAxisFlags.NoMenus | gridFlag);
                // Y limits pad the value range; non-negative curves start at zero.
                final double yLow = yLowerBound(minValue, maxValue);
                final double yHigh = yUpperBound(minValue, maxValue);
                // ImPlotCond.Once applies these limits only the first time this plot id is set up.
                // Later pans, zooms and data changes keep the user's view until a zoom-to-fit is
                // requested.
                ImPlot.setupAxesLimits(0.0, Math.max(1.0, maxTick + padding), yLow, yHigh, ImPlotCond.Once);

                // Parallel arrays for the line and scatter; each index is one keyframe.
                final double[] x = curve.xValues();
                final double[] y = curve.yValues();
                ImPlot.plotLine(title + "##line", x, y);
                ImPlot.plotScatter(title + "##points", x, y);

                // Only editable channels get drag handles and point input.
                if (channelEditable(curve.id())) {
                    renderDragPoints(editorState, title, curve);
                    // Returns true only on a right click over a point, which asks for the point
                    // popup.
                    openPointPopup = handlePlotInput(editorState, curve);
                }
                runtimeSmokeRenderedPlot = true;
            } finally {
                ImPlot.endPlot();
            }
        }

        // The popup is opened after endPlot, and renderPointPopup runs every frame so an open
        // popup keeps drawing on later frames.
        if (openPointPopup) {
            ImGui.openPopup(pointPopupId(curve));
        }
        renderPointPopup(editorState, curve);
    }

    /**
     * A single plot takes all the space. Otherwise the gaps are removed first and the rest is
     * shared equally; for example, 2 plots in 400 px get (400 - 4) / 2 = 198 px each, floored at
     * 1.
     */
    private static float plotHeightFor(final int seriesCount, final float availableY) {
        if (seriesCount <= 1) {
            return availableY;
        }

        final float gapBudget = (seriesCount - 1) * PLOT_GAP;
        return Math.max(1f, (availableY - gapBudget) / seriesCount);
    }

    private static void renderDragPoints(
            final EditorState editorState,
            final String title,
            final CinematicCurveModel.Series curve) {
        for (final CinematicCurveModel.Point point : curve.points()) {
            final ImDouble x = DRAG_SCRATCH_X;
            final ImDouble y = DRAG_SCRATCH_Y;
            x.set(point.tick());
            y.set(point.value());

            // A handle counts as selected only when both its track and tick match the selection.
            final boolean selected = point.trackIndex() == selectedTrack && point.tick() == selectedTick;
            // A point resting on a plotted limit is still a legal value, so it
            // is flagged with the warning color rather than blocked.
            final boolean clamped = CinematicCurveInteraction.isAtBoundary(curve.id(), point.value());
            // The clamped warning colour takes priority over the selected colour, and both take
            // priority over the default orange.
            final ImVec4 handleColor = clamped ? CLAMPED_POINT_COLOR
                    : selected ? SELECTED_POINT_COLOR : DRAG_POINT_COLOR;
            // NoFit keeps the handles out of ImPlot's auto-fit. The selected handle is drawn one
            // pixel larger, and moved is true on frames where the user changed the value.
            final boolean moved = ImPlot.dragPoint(
                    dragPointId(curve, point), x, y, handleColor, selected ? 7f : 6f, ImPlotDragToolFlags.NoFit);

            if (moved) {
                // Only the first moving frame records the snapshot and selects the point; later
                // frames of the same drag keep the original snapshot.
                beginDragIfNeeded(point);
                // Only the dragged y value is written back; the tick stays fixed, so a drag
                // changes the value and never the keyframe's time.
                CinematicCurveEdit.applyLiveValue(editorState, point.trackIndex(), point.tick(), y.get());
            }
            // The readout shows the live y, so it tracks the cursor even though the drawn curve
            // comes from the projected series.
            if (isDragging(point)) {
                ImPlot.annotation(point.tick(), y.get(), DRAG_POINT_COLOR, READOUT_OFFSET, true,
                        I18n.get("flashreplay.cinematic_curve_editor_drag_readout",
                                point.tick(), CinematicCurveInteraction.formatValue(y.get())));
            }

            // This refers to the dragPoint item just drawn. On release after an edit, the whole
            // drag is committed once against the snapshot and the drag state is cleared.
            if (ImGui.isItemDeactivatedAfterEdit() && isDragging(point)) {
                CinematicCurveEdit.commitValueDrag(editorState, point.trackIndex(), point.tick(), dragStartSnapshot,
                        "Curve editor " + title);
                clearDragState();
            }
        }
    }

    /**
     * With no point under the cursor, Shift plus left click adds a keyframe at the mouse position.
     * With a point hovered, a tooltip is shown unless a drag is running, and a left or right click
     * selects that point.
     */
    private static boolean handlePlotInput(
            final EditorState editorState,
            final CinematicCurveModel.Series curve) {
        final int hoveredIndex = hoveredPointIndex(curve);
        if (hoveredIndex < 0) {
            if (ImPlot.isPlotHovered() && ImGui.getIO().getKeyShift() && ImGui.isMouseClicked(ImGuiMouseButton.Left)) {
                final ImPlotPoint mouse = ImPlot.getPlotMousePos();
                addKeyframeFromPlot(editorState, curve, mouse.x, mouse.y);
            }
            return false;
        }

        final CinematicCurveModel.Point point = curve.points().get(hoveredIndex);
        if (dragStartSnapshot == null) {
            renderPointTooltip(curve, point);
        }

        if (ImGui.isMouseClicked(ImGuiMouseButton.Left) || ImGui.isMouseClicked(ImGuiMouseButton.Right)) {
            selectedTrack = point.trackIndex();
            selectedTick = point.tick();
        }
        return ImGui.isMouseClicked(ImGuiMouseButton.Right);
    }

    /**
     * Projects every point to screen pixels with the current plot transform and returns the
     * nearest index within the hit radius, or -1 when the plot is not hovered.
     */
    private static int hoveredPointIndex(final CinematicCurveModel.Series curve) {
        if (!ImPlot.isPlotHovered()) {
            return -1;
        }

        final List<CinematicCurveModel.Point> points = curve.points();
        final float[] pixelX = new float[points.size()];
        final float[] pixelY = new float[points.size()];
        for (int i = 0; i < points.size(); i++) {
            final CinematicCurveModel.Point point = points.get(i);
            final ImVec2 pixel = ImPlot.plotToPixels(point.tick(), point.value());
            pixelX[i] = pixel.x;
            pixelY[i] = pixel.y;
        }
        return CinematicCurveInteraction.nearestPointIndex(
                pixelX, pixelY, ImGui.getMousePosX(), ImGui.getMousePosY(), POINT_HIT_RADIUS_PX);
    }

    private static void renderPointTooltip(
            final CinematicCurveModel.Series curve,
            final CinematicCurveModel.Point point) {
        final String seriesLabel = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());
        ImGui.beginTooltip();
        ImGui.text(I18n.get(
                "flashreplay.cinematic_curve_editor_point_tooltip",
                seriesLabel,
                point.tick(),
                CinematicCurveInteraction.formatValue(point.value())));
        ImGui.textDisabled(I18n.get("flashreplay.cinematic_curve_editor_point_actions"));
        if (CinematicCurveInteraction.isAtBoundary(curve.id(), point.value())) {
            ImGuiHelper.pushStyleColor(ImGuiCol.Text, ReplayUIPalette.STATUS_WARNING);
            ImGui.text(I18n.get("flashreplay.cinematic_curve_editor_point_clamped",
                    CinematicCurveInteraction.formatValue(CinematicCurveInteraction.plottedMin(curve.id())),
                    CinematicCurveInteraction.formatValue(CinematicCurveInteraction.plottedMax(curve.id()))));
            ImGuiHelper.popStyleColor();
        }
        ImGui.endTooltip();
    }

    /**
     * Converts the mouse x to a tick and adds the key to the series' primary track. If any point
     * in this series already sits on that tick, whatever its track, the user gets an overlay
     * message and nothing is added. On success the new key becomes the selection.
     */
    private static void addKeyframeFromPlot(
            final EditorState editorState,
            final CinematicCurveModel.Series curve,
            final double plotX,
            final double plotY) {
        final int tick = CinematicCurveInteraction.tickFromPlotX(plotX);
        final int trackIndex = curve.primaryTrackIndex();
        final String seriesLabel = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());

        final CinematicCurveModel.Point existing = findPointAtTick(curve, tick);
        if (existing != null) {
            ReplayUI.setInfoOverlayShort(I18n.get(
                    "flashreplay.cinematic_curve_editor_keyframe_exists",
                    tick, seriesLabel));
            return;
        }

        final String description = I18n.get("flashreplay.cinematic_curve_editor_added_keyframe", seriesLabel, tick);
        if (CinematicCurveEdit.addKeyframe(editorState, trackIndex, tick, plotY, description)) {
            selectedTrack = trackIndex;
            selectedTick = tick;
            ReplayUI.setInfoOverlayShort(description);
        }
    }

    private static void renderPointPopup(
            final EditorState editorState,
            final CinematicCurveModel.Series curve) {
        // Checked every frame; beginPopup returns false unless the popup was opened.
        if (!ImGui.beginPopup(pointPopupId(curve))) {
            return;
        }

        try {
            // A null snapshot means the selected key no longer exists or nothing is selected, so
            // the popup closes itself instead of editing nothing.
            final Keyframe current = CinematicCurveEdit.snapshot(editorState, selectedTrack, selectedTick);
            if (current == null) {
                ImGui.closeCurrentPopup();
                return;
            }

            final String seriesLabel = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());
            ImGui.textDisabled(I18n.get(
                    "flashreplay.cinematic_curve_editor_point_label",
                    seriesLabel, selectedTick));

            // The interpolation combo appears only for keyframe types that allow changing it; a
            // change is applied only when the picked type differs from the current one.
            if (current.keyframeType().allowChangingInterpolationType()) {
                final InterpolationType currentType = current.interpolationType();
                ImGui.setNextItemWidth(COMBO_WIDTH);
                final InterpolationType chosen = InterpolationPicker.combo(
                        I18n.get("flashreplay.type"),
                        currentType);
                if (chosen != currentType) {
                    final String description = I18n.get("flashreplay.changed_interpolation_type_to", chosen.text());
                    if (CinematicCurveEdit.changeInterpolation(
                            editorState, selectedTrack, selectedTick, chosen, description)) {
                        ReplayUI.setInfoOverlayShort(description);
                    }
                }
            }

            ImGui.separator();
            if (ReplayUIButtons.dangerButton(iconLabel(GLYPH_REMOVE, "flashreplay.remove") + "##CurvePointRemove")) {
                deletePoint(editorState, curve, selectedTrack, selectedTick);
                ImGui.closeCurrentPopup();
            }
        } finally {
            // endPopup is in a finally block because it is needed on every path after a successful
            // beginPopup, including the early return for a missing keyframe.
            ImGui.endPopup();
        }
    }

    private static void handleDeleteKey(
            final EditorState editorState,
            final List<CinematicCurveModel.Series> series) {
        if (selectedTrack < 0 || selectedTick < 0 || dragStartSnapshot != null || !ImGui.isWindowFocused()) {
            return;
        }
        // Delete and Backspace both remove the selected keyframe.
        if (ImGui.isKeyPressed(ImGuiKey.Delete, false)
                || ImGui.isKeyPressed(ImGuiKey.Backspace, false)) {
            final CinematicCurveModel.Series owner = seriesContaining(series, selectedTrack, selectedTick);
            // A selection that is not on any visible series is cleared rather than deleted, so
            // keys on hidden channels cannot be removed from here.
            if (owner == null) {
                clearSelection();
                return;
            }
            deletePoint(editorState, owner, selectedTrack, selectedTick);
        }
    }

    /**
     * Shows an overlay only when removal succeeded, but always clears the selection so it never
     * points at a removed key.
     */
    private static void deletePoint(
            final EditorState editorState,
            final CinematicCurveModel.Series curve,
            final int trackIndex,
            final int tick) {
        final String seriesLabel = I18n.get("flashreplay.cinematic_curve_editor_series_" + curve.id());
        final String description = I18n.get("flashreplay.cinematic_curve_editor_removed_keyframe", seriesLabel, tick);
        if (CinematicCurveEdit.removeKeyframe(editorState, trackIndex, tick, description)) {
            ReplayUI.setInfoOverlayShort(description);
        }
        clearSelection();
    }

    /**
     * Returns the first series in list order that holds a point with this exact track and tick, or
     * null.
     */
    private static CinematicCurveModel.Series seriesContaining(
            final List<CinematicCurveModel.Series> series,
            final int trackIndex,
            final int tick) {
        for (final CinematicCurveModel.Series curve : series) {
            if (findPoint(curve, trackIndex, tick) != null) {
                return curve;
            }
        }
        return null;
    }

    private static CinematicCurveModel.Point findPoint(
            final CinematicCurveModel.Series curve,
            final int trackIndex,
            final int tick) {
        for (final CinematicCurveModel.Point point : curve.points()) {
            if (point.trackIndex() == trackIndex && point.tick() == tick) {
                return point;
            }
        }
        return null;
    }

    /**
     * Matches on tick alone across all tracks; addKeyframeFromPlot uses it to refuse a second key
     * on a tick already used in the series.
     */
    private static CinematicCurveModel.Point findPointAtTick(final CinematicCurveModel.Series curve, final int tick) {
        for (final CinematicCurveModel.Point point : curve.points()) {
            if (point.tick() == tick) {
                return point;
            }
        }
        return null;
    }

    /**
     * Records which point is being dragged, makes it the selection, and snapshots it from
     * EditorStateManager.getCurrent() before the first live write.
     */
    private static void beginDragIfNeeded(final CinematicCurveModel.Point point) {
        if (isDragging(point)) {
            return;
        }
        dragTrack = point.trackIndex();
        dragTick = point.tick();
        selectedTrack = point.trackIndex();
        selectedTick = point.tick();
        dragStartSnapshot = CinematicCurveEdit.snapshot(EditorStateManager.getCurrent(), dragTrack, dragTick);
    }

    private static boolean isDragging(final CinematicCurveModel.Point point) {
        return dragStartSnapshot != null && dragTrack == point.trackIndex() && dragTick == point.tick();
    }

    private static void clearDragState() {
        dragTrack = -1;
        dragTick = -1;
        dragStartSnapshot = null;
    }

    private static void clearSelection() {
        selectedTrack = -1;
        selectedTick = -1;
    }

    /**
     * An explicit toggle wins; with no entry, camera channels start hidden and the rest start
     * shown.
     */
    private static boolean seriesVisible(final String channelId) {
        final Boolean override = seriesVisible.get(channelId);
        return override != null ? override : channelDefaultShown(channelId);
    }

    private static void setSeriesVisible(final String channelId, final boolean visible) {
        seriesVisible.put(channelId, visible);
    }

    /** Camera channels start hidden; every other channel is shown by default. */
    private static boolean channelDefaultShown(final String channelId) {
        return !CinematicCurveModel.CAMERA_CHANNEL_IDS.contains(channelId);
    }

    /**
     * Channels outside EDITABLE_CHANNEL_IDS are still plotted but get no handles, clicks,
     * Shift-add or popup.
     */
    private static boolean channelEditable(final String channelId) {
        return CinematicCurveModel.EDITABLE_CHANNEL_IDS.contains(channelId);
    }

    /**
     * True when any of the actors, cinematic metrics or dialogue windows is both open and rendered
     * in the current studio mode.
     */
    private static boolean useCompactStack() {
        final FlashReplayConfigV1 config = FlashReplay.getConfig();
        final Set<String> openWindows = config.internal.openedWindows;
        final StudioMode mode = config.interfaceOptions.studioMode();
        return StudioModeLayout.isWindowOpenAndRendered(mode, openWindows, WindowType.ACTORS)
                || StudioModeLayout.isWindowOpenAndRendered(mode, openWindows, WindowType.CINEMATIC_METRICS)
                || StudioModeLayout.isWindowOpenAndRendered(mode, openWindows, WindowType.DIALOGUE);
    }

    /**
     * One popup id per series, so every plot has its own popup and the matching renderPointPopup
     * call is the one that draws it.
     */
    private static String pointPopupId(final CinematicCurveModel.Series curve) {
        return "##CinematicCurvePointPopup_" + curve.id();
    }

    private static int dragPointId(
            final CinematicCurveModel.Series curve,
            final CinematicCurveModel.Point point) {
        // Combines track and tick so keys with the same tick on different tracks get different
        // ids. For example, track 1 at tick 20 gives 1_000_023; int overflow wraps silently.
        final int withinSeries = point.trackIndex() * 1_000_003 + point.tick();
        // Mixes in the series id hash so equal track and tick pairs in different plots get
        // different drag ids.
        return (curve.id().hashCode() * 31) + withinSeries;
    }

    /**
     * Largest tick in the series, or 1.0 when the series has no points.
     */
    private static double maxTick(final CinematicCurveModel.Series curve) {
        int max = Integer.MIN_VALUE;
        for (final CinematicCurveModel.Point point : curve.points()) {
            if (point.tick() > max) {
                max = point.tick();
            }
        }
        return max == Integer.MIN_VALUE ? 1.0 : max;
    }

    /**
     * The any flag makes the first point set the maximum, so all-negative series work; with no
     * points it returns 1.0.
     */
    private static double maxValue(final CinematicCurveModel.Series curve) {
        boolean any = false;
        double max = 0.0;
        for (final CinematicCurveModel.Point point : curve.points()) {
            if (!any || point.value() > max) {
                max = point.value();
                any = true;
            }
        }
        return any ? max : 1.0;
    }

    /**
     * The any flag makes the first point set the minimum; with no points it returns 0.0.
     */
    private static double minValue(final CinematicCurveModel.Series curve) {
        boolean any = false;
        double min = 0.0;
        for (final CinematicCurveModel.Point point : curve.points()) {
            if (!any || point.value() < min) {
                min = point.value();
                any = true;
            }
        }
        return any ? min : 0.0;
    }

    /**
     * Non-negative data gets 15% headroom above the maximum with a floor of 1: a maximum of 2
     * gives 2.3, and 0.5 gives 1.0. Data with negatives pads by 15% of the span instead: min -3
     * and max 1 give span 4 and an upper bound of 1.6.
     */
    private static double yUpperBound(final double minValue, final double maxValue) {
        final double span = Math.max(1.0, maxValue - minValue);
        if (minValue >= 0.0) {
            return Math.max(1.0, maxValue * 1.15);
        }
        return maxValue + span * 0.15;
    }

    /**
     * Non-negative data is anchored at 0. Otherwise the bound sits 15% of the span below the
     * minimum, with the span at least 1: min -3 and max 1 give -3.6.
     */
    private static double yLowerBound(final double minValue, final double maxValue) {
        if (minValue >= 0.0) {
            return 0.0;
        }
        final double span = Math.max(1.0, maxValue - minValue);
        return minValue - span * 0.15;
    }

    /**
     * Unpacks ImGui's packed colour with red in the low byte and alpha in the high byte;
     * 0xFF0000FF becomes (1, 0, 0, 1). The unsigned shift keeps alpha from sign-extending.
     */
    private static ImVec4 abgrToVec4(final int abgr) {
        return new ImVec4(
                (abgr & 0xFF) / 255f,
                ((abgr >> 8) & 0xFF) / 255f,
                ((abgr >> 16) & 0xFF) / 255f,
                ((abgr >>> 24) & 0xFF) / 255f);
    }

    /**
     * Creates the context on first use and makes it current every frame.
     */
    private static void ensureImPlotContext() {
        if (imPlotContext == null) {
            imPlotContext = ImPlot.createContext();
        }
        ImPlot.setCurrentContext(imPlotContext);
    }

    /**
     * Destroys the context; the next render that reaches the plots creates a new one.
     */
    public static void disposeImPlotContext() {
        if (imPlotContext != null) {
            ImPlot.destroyContext(imPlotContext);
            imPlotContext = null;
        }
    }

    /**
     * Clears both flags, so the next check only passes if a later frame draws both the toolbar and
     * a plot again.
     */
    public static void resetRuntimeSmokeRenderedPlot() {
        runtimeSmokeRenderedPlot = false;
        runtimeSmokeRenderedToolbar = false;
    }

    /** True once the plot rendered and the header/toolbar controls were emitted. */
    public static boolean hasRuntimeSmokeRenderedPlot() {
        return runtimeSmokeRenderedPlot && runtimeSmokeRenderedToolbar;
    }
}
