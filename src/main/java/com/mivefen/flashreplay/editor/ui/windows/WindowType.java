package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;

import imgui.lordbanana.type.ImBoolean;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The workspace windows that are opened and closed through their ids in
 * {@code config.internal.openedWindows}, and the loop that draws the open ones each frame.
 */
public enum WindowType {
	PLAYER_LIST("player_list", PlayerListWindow::render),
	MOVEMENT("movement", MovementWindow::render),
	RENDER_FILTER("render_filter", RenderFilterWindow::render),
	DIALOGUE("dialogue", DialoguePanelWindow::render),
	CINEMATIC_PROJECT("cinematic_project", CinematicProjectWindow::render),
	CINEMATIC_PROJECT_SELECTOR("cinematic_project_selector", CinematicProjectSelectorWindow::render),
	CINEMATIC_CURVE_EDITOR("cinematic_curve_editor", CinematicCurveEditorWindow::render),
	CINEMATIC_METRICS("cinematic_metrics", CinematicMetricsWindow::render),
	ACTORS("actors", ActorPanelWindow::render),
	CAPTURE_HUB(CaptureHubWindow.WINDOW_ID, CaptureHubWindow::render);

	private final String windowId;
	private final ImGuiWindowRenderer renderer;

	WindowType(String windowId, ImGuiWindowRenderer renderer) {
		this.windowId = windowId;
		this.renderer = renderer;
	}

	public String windowId() {
		return windowId;
	}

	// One visibility flag per window, bound to its close button.
	private static final Map<WindowType, ImBoolean> OPEN_FLAGS = new EnumMap<>(WindowType.class);
	// Windows drawn by the last pass of the loop; a window missing here is newly opened.
	private static final Set<WindowType> RENDERED_LAST_PASS = EnumSet.noneOf(WindowType.class);
	private static final Set<String> RUNTIME_SMOKE_RENDERED_IDS = new LinkedHashSet<>();

	/**
	 * Draws every window that is open and rendered in the current studio mode. A window closed
	 * through its close button is removed from the opened set and the config is saved.
	 */
	public static void renderOpenWindows() {
		FlashReplayConfigV1 config = FlashReplay.getConfig();
		StudioMode mode = config.interfaceOptions.studioMode();
		Set<String> openedWindows = config.internal.openedWindows;
		boolean closedAny = false;
		for (WindowType type : values()) {
			if (!type.rendersIn(mode, openedWindows)) {
				RENDERED_LAST_PASS.remove(type);
				continue;
			}
			boolean newlyOpened = RENDERED_LAST_PASS.add(type);
			if (StudioModeLayout.closesTimelineOnInitialWindowOpen(type, newlyOpened)) {
				TimelineWindow.open().set(false);
			}
			ImBoolean open = OPEN_FLAGS.computeIfAbsent(type, t -> new ImBoolean(true));
			open.set(true);
			type.renderer.render(open, newlyOpened);
			RUNTIME_SMOKE_RENDERED_IDS.add(type.windowId);
			if (!open.get()) {
				openedWindows.remove(type.windowId);
				RENDERED_LAST_PASS.remove(type);
				closedAny = true;
			}
		}
		if (closedAny) config.delayedSaveToDefaultFolder();
	}

	private boolean rendersIn(StudioMode mode, Set<String> openedWindows) {
		return openedWindows.contains(windowId) && rendersIn(mode);
	}

	/**
	 * Whether the window draws in the mode once opened; the menu bar offers only these. The curve
	 * editor and the metrics plot are pro tools: besides the studio layout rules they only draw
	 * where the mode shows the curve editor.
	 */
	public boolean rendersIn(StudioMode mode) {
		if (!StudioModeLayout.rendersWindow(mode, this)) return false;
		if (this == CINEMATIC_CURVE_EDITOR || this == CINEMATIC_METRICS) return StudioModeLayout.showsCurveEditor(mode);
		return true;
	}

	public static boolean hasRuntimeSmokeRenderedWindows(Set<String> windowIds) {
		return RUNTIME_SMOKE_RENDERED_IDS.containsAll(windowIds);
	}

	public static boolean hasRuntimeSmokeRenderedWindow(String windowId) {
		return RUNTIME_SMOKE_RENDERED_IDS.contains(windowId);
	}

	public static void clearRuntimeSmokeRenderedWindows() {
		RUNTIME_SMOKE_RENDERED_IDS.clear();
	}

	public static String runtimeSmokeRenderedWindowDiagnostics() {
		return RUNTIME_SMOKE_RENDERED_IDS.toString();
	}
}
