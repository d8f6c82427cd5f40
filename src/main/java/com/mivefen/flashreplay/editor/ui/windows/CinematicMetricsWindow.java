/*
 * Renders a window of camera-motion diagnostics for the active shot of a cinematic project: a
 * speed-over-tick chart, four summary cards, and a button that jumps replay playback to the peak
 * tick. For live data, render calls renderInner, which calls renderDiagnosticsBody. That method
 * checks for the backend, editor state, shot and take, probes the camera path, and fetches cached
 * metrics under a read lock. It then plots them with ImPlot and draws the cards. A separate
 * design-surface mode, switched on by openDesignSurfaceForRuntimeSmoke, draws a fixed modal with a
 * synthetic curve painted by hand. Static flags and a diagnostic string record what the last frame
 * drew, and resetRuntimeSmokeRenderedPlot clears them; the lazily created ImPlot context must be
 * freed with disposeImPlotContext.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.cinematic.camera.CameraPose;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraEntityResolver;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSample;
import com.mivefen.flashreplay.cinematic.camera.sampling.CameraSamplingContext;
import com.mivefen.flashreplay.cinematic.camera.sampling.CinematicMetricsCache;
import com.mivefen.flashreplay.cinematic.camera.sampling.CinematicMetricsCalculator;
import com.mivefen.flashreplay.cinematic.camera.sampling.CinematicMetricsCalculator.CameraMotionMetrics;
import com.mivefen.flashreplay.cinematic.camera.sampling.KeyframeCameraPathSampler;
import com.mivefen.flashreplay.cinematic.project.CinematicShot;
import com.mivefen.flashreplay.cinematic.project.CinematicTake;
import com.mivefen.flashreplay.cinematic.runtime.CinematicRuntimeEditor;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.ImVec4;
import imgui.lordbanana.extension.implot.ImPlot;
import imgui.lordbanana.extension.implot.ImPlotContext;
import imgui.lordbanana.extension.implot.flag.ImPlotAxisFlags;
import imgui.lordbanana.extension.implot.flag.ImPlotCond;
import imgui.lordbanana.extension.implot.flag.ImPlotMarker;
import imgui.lordbanana.flag.ImDrawFlags;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import java.util.Locale;

import net.minecraft.client.resources.language.I18n;

import org.joml.Vector3d;

/**
 * The private constructor means the class is never instantiated, so every field here is static and
 * shared by all callers.
 */
public final class CinematicMetricsWindow {
	/**
	 * Eye height handed to every CameraSamplingContext built here, both for the path probe and for
	 * the metrics computation.
	 */
	private static final double DEFAULT_EYE_HEIGHT = 1.62d;
	/**
	 * Pose at the origin with zero angles and a null last argument, used as the fallback pose of
	 * every sampling context here.
	 */
	private static final CameraPose FALLBACK_POSE = new CameraPose(new Vector3d(), 0.0f, 0.0f, 0.0f, null);
	/**
	 * Number of samples requested from CinematicMetricsCalculator per computation; the plot line
	 * and the peak marker are both drawn from these samples.
	 */
	private static final int METRICS_SAMPLE_COUNT = 96;
	/**
	 * One cache shared by all frames, queried in computeMetrics with the editor, its modification
	 * count, the scene and the tick range.
	 */
	private static final CinematicMetricsCache METRICS_CACHE = new CinematicMetricsCache();
	/**
	 * Design-surface sizes in unscaled UI units; every use passes them through ReplayUI.scaleUi
	 * first.
	 */
	private static final int DESIGN_MODAL_WIDTH = 600;
	private static final int DESIGN_MODAL_HEIGHT = 508;
	private static final int DESIGN_MODAL_HEADER_HEIGHT = 32;
	private static final int DESIGN_MODAL_BODY_PAD = 8;
	private static final int DESIGN_CHART_HEIGHT = 180;
	private static final int DESIGN_CHART_PAD = 6;
	private static final int DESIGN_CHART_LABEL_HEIGHT = 18;
	private static final int DESIGN_CHART_AXIS_LEFT = 36;
	private static final int DESIGN_CHART_AXIS_RIGHT = 10;
	private static final int DESIGN_CHART_AXIS_TOP = 12;
	private static final int DESIGN_CHART_AXIS_BOTTOM = 20;
	/**
	 * Top of the design chart's speed axis; designChartY clamps speeds into 0..0.8, so the curve
	 * cannot leave the plot rectangle.
	 */
	private static final double DESIGN_CHART_MAX_SPEED = 0.8d;
	private static final int DESIGN_CHART_GRID_ALPHA = 0x66;
	/**
	 * Fixed values shown on the design summary cards; they are not derived from the synthetic
	 * curve.
	 */
	private static final int DESIGN_REFERENCE_DURATION_TICKS = 1140;
	private static final double DESIGN_REFERENCE_DISTANCE_BLOCKS = 286.4d;
	private static final double DESIGN_REFERENCE_AVG_SPEED = 0.25d;
	/**
	 * Tick span of the synthetic curve and of the design chart's x axis; designChartX maps tick 0
	 * to the left edge and 3600 to the right.
	 */
	private static final int DESIGN_REFERENCE_START_TICK = 0;
	private static final int DESIGN_REFERENCE_END_TICK = 3600;
	/**
	 * Grid values for the design chart; each must lie inside the axis ranges above, or its line
	 * lands at a clamped edge or outside the plot.
	 */
	private static final double[] DESIGN_CHART_SPEED_GRID = {0.0d, 0.2d, 0.4d, 0.6d, 0.8d};
	private static final int[] DESIGN_CHART_TICK_GRID = {0, 900, 1800, 2700, 3600};
	/**
	 * Colour and size of the peak marker in the live ImPlot chart; the design surface draws its
	 * peak with palette colours instead.
	 */
	private static final ImVec4 PEAK_MARKER_COLOR = new ImVec4(0.8784314f, 0.22352941f, 0.16862746f, 1f);
	private static final float PEAK_MARKER_SIZE = 4.0f;

	/**
	 * Icon glyph strings, always passed through ImGuiHelper.iconOrEmpty; when that returns empty,
	 * the drawing code skips the icon and its spacing.
	 */
	private static final String GLYPH_DRAG_INDICATOR = "\ue945";
	private static final String GLYPH_INSIGHTS = "\uf092";
	private static final String GLYPH_SCHEDULE = "\ue8b5";
	private static final String GLYPH_STRAIGHTEN = "\ue41c";
	private static final String GLYPH_SPEED = "\ue9e4";
	private static final String GLYPH_BOLT = "\uea0b";
	private static final String GLYPH_HELP = "\ue8fd";
	private static final String GLYPH_FOLDER_OFF = "\ue88e";
	private static final String GLYPH_VIDEOCAM_OFF = "\ue04b";
	private static final String GLYPH_VIDEO_LIBRARY = "\ue02c";

	/**
	 * Metric cell layout in unscaled units; metricCellHeight sums these, so every cell reserves
	 * room for an icon row.
	 */
	private static final int CELL_PAD_Y = 10;
	private static final int CELL_PAD_X = 6;
	private static final int GRID_GAP = 6;
	private static final int CELL_RADIUS = 3;
	private static final int CELL_STACK_GAP = 3;
	private static final int CELL_VALUE_PX = 15;
	private static final int CELL_LABEL_PX = 10;
	private static final int CELL_ICON_PX = 16;
	/**
	 * Extra space between letters of caps labels as a fraction of font size; at 10 px that is 0.7
	 * px per gap.
	 */
	private static final float CAPS_TRACKING_EM = 0.07f;

	/**
	 * Created on first need by ensureImPlotContext and kept until disposeImPlotContext destroys
	 * it.
	 */
	private static ImPlotContext imPlotContext;
	/**
	 * When true, render draws only the design surface; set by openDesignSurfaceForRuntimeSmoke and
	 * cleared only by resetRuntimeSmokeRenderedPlot.
	 */
	private static boolean designSurfaceRuntimeSmoke;
	/**
	 * Both flags must be true for hasRuntimeSmokeRenderedPlot to report success; they are set
	 * during drawing and never cleared except by reset.
	 */
	private static boolean runtimeSmokeRenderedPlot;
	private static boolean runtimeSmokeRenderedSummary;
	/**
	 * Outcome of the most recent render path, overwritten at each early return and after each
	 * successful chart.
	 */
	private static String runtimeSmokePlotDiagnostics = "not-rendered";

	private CinematicMetricsWindow() {

	}

	/**
	 * The open flag is handed to ImGui.begin for the window's close control, and newlyOpened
	 * triggers the initial placement below.
	 */
	public static void render(ImBoolean open, boolean newlyOpened) {
		if (designSurfaceRuntimeSmoke) {
			renderDesignSurface(open);
			return;
		}

		// Initial placement keeps the window inside the viewport. With a viewport at y 0 and
		// height 720, bounds.y 600 and height 300, y becomes min(600, 420) = 420. It is then
		// raised to at least the viewport's top. A height of 150 is treated as 200 for this clamp.
		if (newlyOpened) {
			ImGuiViewport viewport = ImGui.getMainViewport();
			FloatingWorkbenchLayout.Rect bounds = FloatingWorkbenchLayout.cinematicMetrics(
					FloatingWorkbenchLayout.from(viewport),
					ReplayUI.getUiScale());
			// Clamp against a readable minimum size so the initial window stays on screen.
			float initH = Math.max(bounds.height(), 200f);
			float initW = Math.max(bounds.width(), 400f);
			float y = Math.min(bounds.y(), viewport.getPosY() + viewport.getSizeY() - initH);
			float x = Math.min(bounds.x(), viewport.getPosX() + viewport.getSizeX() - initW);
			// ImGuiCond.Appearing applies position and size only when the window appears, so later
			// user moves and resizes are kept.
			ImGui.setNextWindowPos(Math.max(viewport.getPosX(), x), Math.max(viewport.getPosY(), y), ImGuiCond.Appearing, 0.0f, 0.0f);
			ImGui.setNextWindowSize(bounds.width(), bounds.height(), ImGuiCond.Appearing);
		}
		// Enforce a readable minimum and a generous cap so the window can never be
		// resized down to an unusable sliver, regardless of what imgui.ini stored.
		ImGui.setNextWindowSizeConstraints(400f, 200f, 5000f, 5000f);

		// NoFocusOnAppearing keeps the opening of this window from taking focus away from the
		// current one.
		int flags = ImGuiWindowFlags.NoFocusOnAppearing;
		// The "###" part fixes the window ID regardless of the translated title, so saved
		// placement survives a language change.
		if (ImGui.begin(I18n.get("flashreplay.cinematic_metrics") + "###CinematicMetrics", open, flags)) {
			renderInner();
		} else {
			// When begin reports the window collapsed or hidden, nothing is drawn, and the
			// diagnostics record that.
			runtimeSmokePlotDiagnostics = "window-begin-skipped";
		}
		// ImGui requires end after every begin, whether or not begin returned true.
		ImGui.end();
	}

	/**
	 * Each frame this method forces the modal to the viewport centre at a fixed scaled size
	 * (ImGuiCond.Always), so it cannot be moved or resized.
	 */
	private static void renderDesignSurface(ImBoolean open) {
		ImGuiViewport viewport = ImGui.getMainViewport();
		float uiScale = ReplayUI.getUiScale();
		float width = ReplayUI.scaleUi(DESIGN_MODAL_WIDTH);
		float height = ReplayUI.scaleUi(DESIGN_MODAL_HEIGHT);
		ImVec2 center = viewport.getCenter();

		ImGui.setNextWindowPos(center.x, center.y, ImGuiCond.Always, 0.5f, 0.5f);
		ImGui.setNextWindowSize(width, height, ImGuiCond.Always);
		// The style pushes must stay balanced with popDesignModalStyle, which runs after end.
		pushDesignModalStyle();
		// NoTitleBar | NoResize | NoMove | NoScrollbar | NoScrollWithMouse | NoCollapse | NoSavedSettings
		int flags = 319;
		if (ImGui.begin("###CinematicMetricsDesignSurface", open, flags)) {
			renderDesignModalHeader(width, uiScale);
			// The body starts 40 scaled units down, the 32-unit header plus 8 of padding; the
			// child's height subtracts 48, which adds another 8 at the bottom.
			ImGui.setCursorPos(ReplayUI.scaleUi(DESIGN_MODAL_BODY_PAD), ReplayUI.scaleUi(40));
			ImGui.beginChild(
					"##CinematicMetricsDesignBody",
					width - ReplayUI.scaleUi(DESIGN_MODAL_BODY_PAD * 2),
					height - ReplayUI.scaleUi(48),
					false,
					ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse);
			renderDesignReferenceDiagnostics();
			ImGui.endChild();
			renderDesignModalResizeGrip(width, height);
		} else {
			runtimeSmokePlotDiagnostics = "design-window-begin-skipped";
		}
		ImGui.end();
		// The pop counts, 2 colours and 4 vars, must match pushDesignModalStyle exactly.
		popDesignModalStyle();
	}

	private static void pushDesignModalStyle() {
		ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0.0f, 0.0f);
		ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 0.0f, ReplayUI.scaleUi(6));
		ImGui.pushStyleVar(ImGuiStyleVar.WindowRounding, ReplayUI.scaleUi(4));
		ImGui.pushStyleVar(ImGuiStyleVar.WindowBorderSize, 1.0f);
		ImGui.pushStyleColor(ImGuiCol.WindowBg, ReplayUIPalette.PANEL_BG);
		ImGui.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
	}

	private static void popDesignModalStyle() {
		ImGui.popStyleColor(2);
		ImGui.popStyleVar(4);
	}

	/**
	 * The header is painted straight onto the window draw list and adds no ImGui items, so it does
	 * not move the cursor; the caller positions the body with setCursorPos.
	 */
	private static void renderDesignModalHeader(float width, float uiScale) {
		float windowX = ImGui.getWindowPosX();
		float windowY = ImGui.getWindowPosY();
		float headerHeight = ReplayUI.scaleUi(DESIGN_MODAL_HEADER_HEIGHT);
		ImDrawList draw = ImGui.getWindowDrawList();
		draw.addRectFilled(windowX, windowY, windowX + width, windowY + headerHeight,
				ReplayUIPalette.PANEL_BG, ReplayUI.scaleUi(4), ImDrawFlags.RoundCornersTop);
		draw.addLine(windowX, windowY + headerHeight, windowX + width, windowY + headerHeight,
				ReplayUIPalette.BORDER, 1.0f);

		float gripX = windowX + ReplayUI.scaleUi(13);
		// Centres 11-unit text vertically: with a 32-unit header, the text starts (32 - 11) / 2 =
		// 10.5 scaled units down.
		float textY = windowY + Math.max(0.0f, (headerHeight - ReplayUI.scaleUi(11)) * 0.5f);
		String grip = ImGuiHelper.iconOrEmpty(GLYPH_DRAG_INDICATOR);
		if (!grip.isEmpty()) {
			draw.addText(ImGui.getFont(), ReplayUI.scaleUi(13), gripX, textY - ReplayUI.scaleUi(1),
					ReplayUIPalette.TEXT_DISABLED, grip);
		}

		float iconX = gripX + ReplayUI.scaleUi(21);
		String icon = ImGuiHelper.iconOrEmpty(GLYPH_INSIGHTS);
		if (!icon.isEmpty()) {
			draw.addText(ImGui.getFont(), ReplayUI.scaleUi(15), iconX, textY - ReplayUI.scaleUi(2),
					ReplayUIPalette.TEXT_MUTED, icon);
			// The title moves right past the icon only when an icon was drawn; otherwise it starts
			// where the icon would have been.
			iconX += ReplayUI.scaleUi(22);
		}

		drawCapsLabel(draw, ImGui.getFont(),
				I18n.get("flashreplay.cinematic_metrics_diagnostics_title").toUpperCase(Locale.ROOT),
				ReplayUI.scaleUi(11), iconX, textY, ReplayUIPalette.TEXT_PRIMARY, false);
	}

	/**
	 * Draws three diagonal strokes 4, 8 and 12 scaled units in from the bottom-right corner; these
	 * are decoration only, and no resize input is handled.
	 */
	private static void renderDesignModalResizeGrip(float width, float height) {
		float x = ImGui.getWindowPosX() + width;
		float y = ImGui.getWindowPosY() + height;
		ImDrawList draw = ImGui.getWindowDrawList();
		int color = ReplayUIPalette.BORDER;
		for (int offset : new int[] {4, 8, 12}) {
			float value = ReplayUI.scaleUi(offset);
			draw.addLine(x - value, y - ReplayUI.scaleUi(2), x - ReplayUI.scaleUi(2), y - value, color, 1.0f);
		}
	}

	/**
	 * Live-mode content: a breadcrumb, then the diagnostics section (its body only when the
	 * section is open), then the help section.
	 */
	private static void renderInner() {
		ImGui.textDisabled(I18n.get("flashreplay.cinematic_metrics_breadcrumb_prefix"));
		ImGui.sameLine();
		ReplayUIBreadcrumb.render();

		if (ImGuiHelper.beginBrandedSection("CinematicMetrics_Diagnostics",
				I18n.get("flashreplay.cinematic_metrics_diagnostics_title"),
				ImGuiHelper.iconOrEmpty(GLYPH_INSIGHTS), true)) {
			renderDiagnosticsBody();
		}
		renderHelpSection();
	}

	private static void renderDesignReferenceDiagnostics() {
		renderDesignReferenceChart();
		ImGui.dummy(0.0f, ReplayUI.scaleUi(6));
		renderDesignReferenceSummary();
		ImGui.dummy(0.0f, ReplayUI.scaleUi(2));
		renderHelpSection();
	}

	/**
	 * Paints a chart card by hand. The card height is 2 × pad + caption + chart, which is 6 + 6 +
	 * 18 + 180 = 210 unscaled units.
	 */
	private static void renderDesignReferenceChart() {
		float x = ImGui.getCursorScreenPosX();
		float y = ImGui.getCursorScreenPosY();
		float w = ImGui.getContentRegionAvailX();
		float pad = ReplayUI.scaleUi(DESIGN_CHART_PAD);
		float captionH = ReplayUI.scaleUi(DESIGN_CHART_LABEL_HEIGHT);
		float svgH = ReplayUI.scaleUi(DESIGN_CHART_HEIGHT);
		float cardH = pad * 2.0f + captionH + svgH;
		float r = ReplayUI.scaleUi(4);
		ImDrawList draw = ImGui.getWindowDrawList();
		ImFont font = ImGui.getFont();

		draw.addRectFilled(x, y, x + w, y + cardH, ReplayUIPalette.PANEL_DEEP, r);
		draw.addRect(x, y, x + w, y + cardH, ReplayUIPalette.BORDER, r, 0, 1.0f);

		float captionX = x + pad + ReplayUI.scaleUi(4);
		float captionY = y + pad + ReplayUI.scaleUi(2);
		drawCapsLabel(draw, font,
				I18n.get("flashreplay.cinematic_metrics_chart_caption").toUpperCase(Locale.ROOT),
				ReplayUI.scaleUi(10), captionX, captionY, ReplayUIPalette.TEXT_DISABLED, false);

		float svgX = x + pad;
		float svgY = y + pad + captionH;
		float svgW = w - pad * 2.0f;
		// The plot rectangle is the chart area inset by the axis margins, leaving room on the left
		// for speed labels and at the bottom for tick labels.
		float plotLeft = svgX + ReplayUI.scaleUi(DESIGN_CHART_AXIS_LEFT);
		float plotRight = svgX + svgW - ReplayUI.scaleUi(DESIGN_CHART_AXIS_RIGHT);
		float plotTop = svgY + ReplayUI.scaleUi(DESIGN_CHART_AXIS_TOP);
		float plotBottom = svgY + svgH - ReplayUI.scaleUi(DESIGN_CHART_AXIS_BOTTOM);
		int gridColor = ReplayUIPalette.withAlpha(ReplayUIPalette.TIMELINE_GRID_MINOR, DESIGN_CHART_GRID_ALPHA);

		for (double speed : DESIGN_CHART_SPEED_GRID) {
			float lineY = designChartY(speed, plotTop, plotBottom);
			draw.addLine(plotLeft, lineY, plotRight, lineY, gridColor, 1.0f);
			String label = String.format(Locale.ROOT, "%.1f", speed);
			float textW = font.calcTextSizeAX(ReplayUI.scaleUi(9), Float.MAX_VALUE, -1.0f, label);
			// Speed labels are right-aligned 6 scaled units left of the plot, using the measured
			// width of each string.
			draw.addText(font, ReplayUI.scaleUi(9), plotLeft - ReplayUI.scaleUi(6) - textW, lineY - ReplayUI.scaleUi(5),
					ReplayUIPalette.TIMELINE_LABEL_SECONDARY, label);
		}

		for (int tick : DESIGN_CHART_TICK_GRID) {
			float lineX = designChartX(tick, plotLeft, plotRight);
			draw.addLine(lineX, plotTop, lineX, plotBottom, gridColor, 1.0f);
			String label = "f" + tick;
			float textW = font.calcTextSizeAX(ReplayUI.scaleUi(9), Float.MAX_VALUE, -1.0f, label);
			draw.addText(font, ReplayUI.scaleUi(9), lineX - textW / 2.0f, svgY + svgH - ReplayUI.scaleUi(10),
					ReplayUIPalette.TIMELINE_LABEL_SECONDARY, label);
		}

		// Samples the synthetic curve every 40 ticks, giving 91 points from 0 to 3600. Because the
		// comparison is strictly greater, ties keep the earliest tick. The Gaussian bump centred
		// on 2400 wins, at about 0.59.
		draw.pathClear();
		double peakSpeed = 0.0d;
		int peakTick = 0;
		for (int tick = DESIGN_REFERENCE_START_TICK; tick <= DESIGN_REFERENCE_END_TICK; tick += 40) {
			double speed = designReferenceSpeed(tick);
			if (speed > peakSpeed) {
				peakSpeed = speed;
				peakTick = tick;
			}
			draw.pathLineTo(designChartX(tick, plotLeft, plotRight), designChartY(speed, plotTop, plotBottom));
		}
		draw.pathStroke(ReplayUIPalette.STATUS_INFO, 0, 1.5f);

		float markerX = designChartX(peakTick, plotLeft, plotRight);
		float markerY = designChartY(peakSpeed, plotTop, plotBottom);
		draw.addCircleFilled(markerX, markerY, ReplayUI.scaleUi(4), ReplayUIPalette.ACCENT, 24);
		draw.addCircle(markerX, markerY, ReplayUI.scaleUi(4), ReplayUIPalette.PANEL_DEEP, 24, 1.5f);

		// Reaching this point sets the plot flag and stores the chart size and peak in the
		// diagnostics string.
		runtimeSmokeRenderedPlot = true;
		runtimeSmokePlotDiagnostics = String.format(Locale.ROOT,
				"design-chart-rendered width=%.1f height=%.1f peak=%.2f@%d",
				w, cardH, peakSpeed, peakTick);
		// The draw-list calls above do not advance the layout, so this dummy reserves the card's
		// space for the items that follow.
		ImGui.dummy(w, cardH);
	}

	/**
	 * Linear map from tick to x; for example, tick 1800 is halfway across the 0..3600 span and
	 * lands midway between left and right.
	 */
	private static float designChartX(int tick, float left, float right) {
		double progress = (tick - DESIGN_REFERENCE_START_TICK)
				/ (double) (DESIGN_REFERENCE_END_TICK - DESIGN_REFERENCE_START_TICK);
		return left + (float) progress * (right - left);
	}

	/**
	 * Inverted linear map, because screen y grows downward. A speed of 0.4 lands halfway; 1.0 is
	 * clamped to 0.8 and lands on top.
	 */
	private static float designChartY(double speed, float top, float bottom) {
		double clamped = Math.max(0.0d, Math.min(DESIGN_CHART_MAX_SPEED, speed));
		return top + (float) (1.0d - clamped / DESIGN_CHART_MAX_SPEED) * (bottom - top);
	}

	/**
	 * Synthetic speed: a slow sine wave around 0.12 plus a bump of height 0.55 and width 220
	 * centred on tick 2400, floored at 0.01.
	 */
	private static double designReferenceSpeed(int tick) {
		double base = 0.12d + 0.08d * Math.sin(tick / 500.0d);
		double peak = 0.55d * Math.exp(-Math.pow((tick - 2400.0d) / 220.0d, 2.0d));
		return Math.max(0.01d, base + peak);
	}

	/**
	 * The duration value is formatted with "%,d" as "1,140", the comma becomes a space, and that
	 * text replaces "1140" inside the translated string. The peak card reuses the curve's value at
	 * 2400 and is the only accented card.
	 */
	private static void renderDesignReferenceSummary() {
		MetricCard[] cards = new MetricCard[] {
				new MetricCard(GLYPH_SCHEDULE,
						I18n.get("flashreplay.cinematic_metrics_duration_value", DESIGN_REFERENCE_DURATION_TICKS).replace(Integer.toString(DESIGN_REFERENCE_DURATION_TICKS),
								String.format(Locale.ROOT, "%,d", DESIGN_REFERENCE_DURATION_TICKS).replace(',', ' ')),
						I18n.get("flashreplay.cinematic_metrics_duration_label"), false),
				new MetricCard(GLYPH_STRAIGHTEN,
						I18n.get("flashreplay.cinematic_metrics_distance_value", String.format(Locale.ROOT, "%.1f", DESIGN_REFERENCE_DISTANCE_BLOCKS)),
						I18n.get("flashreplay.cinematic_metrics_distance_label"), false),
				new MetricCard(GLYPH_SPEED,
						I18n.get("flashreplay.cinematic_metrics_avg_speed_value", String.format(Locale.ROOT, "%.2f", DESIGN_REFERENCE_AVG_SPEED)),
						I18n.get("flashreplay.cinematic_metrics_avg_speed_label"), false),
				new MetricCard(GLYPH_BOLT,
						I18n.get("flashreplay.cinematic_metrics_peak_speed_value",
								String.format(Locale.ROOT, "%.2f", designReferenceSpeed(2400)), 2400),
						I18n.get("flashreplay.cinematic_metrics_peak_speed_label"), true) };
		// The design surface always uses two columns, with 2400 as the jump target.
		renderSummaryGridWithJump(cards, 2, 2400);
	}

	/**
	 * Each missing prerequisite (backend or editor state, then shot, then take) shows an empty
	 * state, records a reason in the diagnostics and stops. The first three states offer a button
	 * that opens the project window.
	 */
	private static void renderDiagnosticsBody() {
		CinematicRuntimeEditor cinematic = EditorStateManager.currentBackend(CinematicRuntimeEditor.class).orElse(null);
		EditorState editor = cinematic == null ? null : cinematic.current();
		if (cinematic == null || editor == null) {
			if (ReplayUIEmptyState.render(
					ImGuiHelper.iconOrEmpty(GLYPH_FOLDER_OFF),
					I18n.get("flashreplay.cinematic_metrics_no_project_title"),
					I18n.get("flashreplay.cinematic_metrics_no_project"),
					I18n.get("flashreplay.cinematic_metrics_open_project"))) {
				openCinematicProject();
			}
			runtimeSmokePlotDiagnostics = "missing-cinematic-project";
			return;
		}

		// The ImPlot context is made current once a project exists, before any plotting further
		// down.
		ensureImPlotContext();
		CinematicShot shot = cinematic.activeShot();
		if (shot == null) {
			if (ReplayUIEmptyState.render(
					ImGuiHelper.iconOrEmpty(GLYPH_VIDEOCAM_OFF),
					I18n.get("flashreplay.cinematic_metrics_no_shot_title"),
					I18n.get("flashreplay.cinematic_metrics_no_shot"),
					I18n.get("flashreplay.cinematic_metrics_open_project"))) {
				openCinematicProject();
			}
			runtimeSmokePlotDiagnostics = "missing-active-shot";
			return;
		}

		CinematicTake take = cinematic.activeTake();
		if (take == null) {
			if (ReplayUIEmptyState.render(
					ImGuiHelper.iconOrEmpty(GLYPH_VIDEO_LIBRARY),
					I18n.get("flashreplay.cinematic_metrics_no_take_title"),
					I18n.get("flashreplay.cinematic_metrics_no_take"),
					I18n.get("flashreplay.cinematic_metrics_open_project"))) {
				openCinematicProject();
			}
			runtimeSmokePlotDiagnostics = "missing-active-take";
			return;
		}

		// The end is forced to at least one tick past the start, so start 100 and end 100 become
		// 100..101 and the range is never empty or reversed.
		float startTick = shot.sourceStartTick;
		float endTick = (float) Math.max(shot.sourceStartTick + 1.0d, shot.sourceEndTick);
		// If no probe along the range yields a resolved camera, the metrics are skipped and a
		// non-interactive empty state is shown.
		if (!hasResolvableCameraPath(editor, startTick, endTick)) {
			ReplayUIEmptyState.render(
					ImGuiHelper.iconOrEmpty(GLYPH_VIDEOCAM_OFF),
					I18n.get("flashreplay.cinematic_metrics_motion_unavailable_title"),
					I18n.get("flashreplay.cinematic_metrics_motion_unavailable"));
			runtimeSmokePlotDiagnostics = "motion-unavailable-no-resolvable-camera";
			return;
		}

		CameraMotionMetrics metrics = computeMetrics(editor, startTick, endTick);
		renderSpeedPlot(metrics, startTick, endTick);
		ImGuiHelper.tooltip(I18n.get("flashreplay.cinematic_metrics_plot_tooltip"));
		ImGui.spacing();
		renderMotionSummary(metrics);
	}

	/**
	 * The peak tick shown on the card and used by the jump button comes from sampleTicks at
	 * peakSampleIndex, truncated to an int.
	 */
	private static void renderMotionSummary(CameraMotionMetrics metrics) {
		double[] speedPerTick = metrics.speedPerTick();
		int peakSampleIndex = peakSampleIndex(speedPerTick);
		int peakTick = (int) metrics.sampleTicks()[peakSampleIndex];
		MetricCard[] cards = new MetricCard[] {
				new MetricCard(GLYPH_SCHEDULE,
						I18n.get("flashreplay.cinematic_metrics_duration_value", (int) metrics.durationTicks()),
						I18n.get("flashreplay.cinematic_metrics_duration_label"), false),
				new MetricCard(GLYPH_STRAIGHTEN,
						I18n.get("flashreplay.cinematic_metrics_distance_value", String.format(Locale.ROOT, "%.1f", metrics.totalDistance())),
						I18n.get("flashreplay.cinematic_metrics_distance_label"), false),
				new MetricCard(GLYPH_SPEED,
						I18n.get("flashreplay.cinematic_metrics_avg_speed_value", String.format(Locale.ROOT, "%.2f", metrics.averageSpeedPerTick())),
						I18n.get("flashreplay.cinematic_metrics_avg_speed_label"), false),
				new MetricCard(GLYPH_BOLT,
						I18n.get("flashreplay.cinematic_metrics_peak_speed_value", String.format(Locale.ROOT, "%.2f", metrics.peakSpeedPerTick()), peakTick),
						I18n.get("flashreplay.cinematic_metrics_peak_speed_label"), true) };
		// Responsive: 2x2 grid at default width; a single column only when the
		// window is narrow.
		int columns = ImGui.getWindowWidth() < ReplayUI.scaleUi(500) ? 1 : 2;
		renderSummaryGridWithJump(cards, columns, peakTick);
	}

	/**
	 * While no replay server exists the button is disabled and cannot report a click, so
	 * goToReplayTick below is reached only with a server.
	 */
	private static void renderSummaryGridWithJump(MetricCard[] cards, int columns, int peakTick) {
		renderMetricGrid(cards, columns);
		ImGui.spacing();
		ReplayServer replayServer = FlashReplay.getReplayServer();
		String bolt = ImGuiHelper.iconOrEmpty(GLYPH_BOLT);
		String label = (bolt.isEmpty() ? "" : bolt + "  ") + I18n.get("flashreplay.cinematic_metrics_jump_peak");
		if (replayServer == null) {
			ImGui.beginDisabled();
		}
		if (ReplayUIButtons.secondaryButton(label)) {
			replayServer.goToReplayTick(peakTick);
			ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.cinematic_metrics_jump_peak_done", peakTick));
		}
		if (replayServer == null) {
			ImGui.endDisabled();
		}
		// The summary flag is set even when the jump button is disabled.
		runtimeSmokeRenderedSummary = true;
	}

	/**
	 * Splits the width evenly between columns: 400 px available, 2 columns and a 6 px gap give
	 * cells of (400 - 6) / 2 = 197 px. Rows are rounded up, so 4 cards in 2 columns take 2 rows.
	 * The dummy then reserves 2 × height + gap.
	 */
	private static void renderMetricGrid(MetricCard[] cards, int columns) {
		float gap = ReplayUI.scaleUi(GRID_GAP);
		float avail = ImGui.getContentRegionAvailX();
		float cellWidth = (avail - gap * (columns - 1)) / columns;
		float cellHeight = metricCellHeight();
		float startX = ImGui.getCursorScreenPosX();
		float startY = ImGui.getCursorScreenPosY();
		int columnIndex = 0;
		float y = startY;
		for (int i = 0; i < cards.length; i++) {
			float x = startX + columnIndex * (cellWidth + gap);
			drawMetricCell(cards[i], x, y, cellWidth, cellHeight);
			columnIndex++;
			if (columnIndex >= columns) {
				columnIndex = 0;
				y += cellHeight + gap;
			}
		}
		int rows = (cards.length + columns - 1) / columns;
		float totalHeight = rows * cellHeight + (rows - 1) * gap;
		ImGui.dummy(avail, totalHeight);
	}

	/**
	 * Accented cards swap the border, value and icon colours. The icon, value and label are
	 * stacked and centred vertically. With an icon, the stack fills the cell exactly and the
	 * offset is 0. Without one, it is shorter by icon plus gap and moves down by half of that.
	 */
	private static void drawMetricCell(MetricCard card, float x, float y, float w, float h) {
		ImDrawList draw = ImGui.getWindowDrawList();
		ImFont font = ImGui.getFont();
		float r = ReplayUI.scaleUi(CELL_RADIUS);
		float border = ReplayUI.scaleUi(1);
		int borderColor = card.accent() ? ReplayUIPalette.ACCENT_ACTIVE : ReplayUIPalette.BORDER;
		int valueColor = card.accent() ? ReplayUIPalette.ACCENT : ReplayUIPalette.TEXT_PRIMARY;
		int iconColor = card.accent() ? ReplayUIPalette.ACCENT : ReplayUIPalette.TEXT_MUTED;

		draw.addRectFilled(x, y, x + w, y + h, ReplayUIPalette.PANEL_DEEP, r);
		draw.addRect(x, y, x + w, y + h, borderColor, r, 0, border);

		int iconPx = ReplayUI.scaleUi(CELL_ICON_PX);
		int valuePx = ReplayUI.scaleUi(CELL_VALUE_PX);
		int labelPx = ReplayUI.scaleUi(CELL_LABEL_PX);
		float stackGap = ReplayUI.scaleUi(CELL_STACK_GAP);
		float padY = ReplayUI.scaleUi(CELL_PAD_Y);
		float centerX = x + w / 2.0f;

		String icon = ImGuiHelper.iconOrEmpty(card.icon());
		boolean hasIcon = !icon.isEmpty();

		float iconHeight = hasIcon ? iconPx : 0f;
		float valueHeight = valuePx;
		float labelHeight = labelPx;
		String label = card.label().toUpperCase(Locale.ROOT);

		int children = (hasIcon ? 1 : 0) + 2; // value + label, plus icon when present
		float stackHeight = iconHeight + valueHeight + labelHeight + stackGap * Math.max(0, children - 1);
		float available = h - padY * 2.0f;
		float cursorY = y + padY + Math.max(0.0f, (available - stackHeight) / 2.0f);

		if (hasIcon) {
			float iw = font.calcTextSizeAX(iconPx, Float.MAX_VALUE, -1.0f, icon);
			draw.addText(font, iconPx, centerX - iw / 2.0f, cursorY, iconColor, icon);
			cursorY += iconHeight + stackGap;
		}

		float vw = font.calcTextSizeAX(valuePx, Float.MAX_VALUE, -1.0f, card.value());
		draw.addText(font, valuePx, centerX - vw / 2.0f, cursorY, valueColor, card.value());
		cursorY += valueHeight + stackGap;

		drawCapsLabel(draw, font, label, labelPx, centerX, cursorY, ReplayUIPalette.TEXT_DISABLED);
	}

	/**
	 * Convenience overload that centres the label on the given x, as the metric cells need.
	 */
	private static void drawCapsLabel(ImDrawList draw, ImFont font, String text,
			int fontPx, float centerX, float y, int color) {
		drawCapsLabel(draw, font, text, fontPx, centerX, y, color, true);
	}

	// centered=true  -> xOrCentre is the horizontal centre of the string (stat-cell labels).
	// centered=false -> xOrCentre is the left start x (card header, where the icon sits left of text).
	private static void drawCapsLabel(ImDrawList draw, ImFont font, String text,
			int fontPx, float xOrCentre, float y, int color, boolean centered) {
		// Measures each character, then adds tracking between characters but not after the last;
		// "AB" at 10 px is width(A) + 0.7 + width(B). The second loop draws one character at a
		// time, so the tracking can sit between glyphs.
		float tracking = fontPx * CAPS_TRACKING_EM;
		int length = text.length();
		float totalWidth = 0f;
		for (int i = 0; i < length; i++) {
			totalWidth += font.calcTextSizeAX(fontPx, Float.MAX_VALUE, -1.0f, text.substring(i, i + 1));
			if (i < length - 1) {
				totalWidth += tracking;
			}
		}
		float x = centered ? xOrCentre - totalWidth / 2.0f : xOrCentre;
		for (int i = 0; i < length; i++) {
			String ch = text.substring(i, i + 1);
			draw.addText(font, fontPx, x, y, color, ch);
			x += font.calcTextSizeAX(fontPx, Float.MAX_VALUE, -1.0f, ch) + tracking;
		}
	}

	/**
	 * Always includes the icon row and two stack gaps, so cells with and without an icon share the
	 * same height across the grid.
	 */
	private static float metricCellHeight() {
		return ReplayUI.scaleUi(CELL_PAD_Y) * 2.0f
				+ ReplayUI.scaleUi(CELL_ICON_PX)
				+ ReplayUI.scaleUi(CELL_VALUE_PX)
				+ ReplayUI.scaleUi(CELL_LABEL_PX)
				+ ReplayUI.scaleUi(CELL_STACK_GAP) * 2.0f;
	}

	/**
	 * When beginBrandedSection returns false the help text is skipped; this holds in both the live
	 * and the design layouts.
	 */
	private static void renderHelpSection() {
		if (!ImGuiHelper.beginBrandedSection("CinematicMetrics_Help",
				I18n.get("flashreplay.cinematic_metrics_help"),
				ImGuiHelper.iconOrEmpty(GLYPH_HELP), false)) {
			return;
		}
		ImGui.textWrapped(I18n.get("flashreplay.cinematic_metrics_help_reading"));
		ImGui.textWrapped(I18n.get("flashreplay.cinematic_metrics_help_peak"));
		ImGui.textWrapped(I18n.get("flashreplay.cinematic_metrics_help_takes"));
	}

	/**
	 * Saves the config only when the window ID was newly added to the opened set, so repeated
	 * clicks do not schedule repeated saves; it then focuses the project window by its fixed ID.
	 */
	private static void openCinematicProject() {
		if (FlashReplay.getConfig().internal.openedWindows.add(WindowType.CINEMATIC_PROJECT.windowId())) {
			FlashReplay.getConfig().delayedSaveToDefaultFolder();
		}
		ImGui.setWindowFocus("###CinematicProject");
	}

	/**
	 * Holds the editor's read stamp for both the scene lookup and the cache call, and releases it
	 * in finally, even if computing throws. The modification count is read under the same lock and
	 * passed as the revision. The lambda builds a fresh sampler over the captured scene and
	 * requests METRICS_SAMPLE_COUNT samples.
	 */
	private static CameraMotionMetrics computeMetrics(EditorState editor, float startTick, float endTick) {
		long stamp = editor.acquireRead();
		try {
			EditorScene scene = editor.getCurrentScene(stamp);
			int revision = editor.modCount;
			return METRICS_CACHE.get(editor, revision, scene, startTick, endTick, () -> {
				KeyframeCameraPathSampler sampler = new KeyframeCameraPathSampler(scene);
				CameraSamplingContext context = new CameraSamplingContext(
						FALLBACK_POSE,
						DEFAULT_EYE_HEIGHT,
						CameraEntityResolver.unresolved());
				return CinematicMetricsCalculator.compute(sampler, startTick, endTick, METRICS_SAMPLE_COUNT, context);
			});
		} finally {
			editor.release(stamp);
		}
	}

	/**
	 * Probes 9 evenly spaced ticks including both ends; a range of 0..800 checks 0, 100, …, 800.
	 * It returns true at the first resolved sample. The result is not cached, so this runs under
	 * the read lock every frame.
	 */
	private static boolean hasResolvableCameraPath(EditorState editor, float startTick, float endTick) {
		long stamp = editor.acquireRead();
		try {
			EditorScene scene = editor.getCurrentScene(stamp);
			KeyframeCameraPathSampler sampler = new KeyframeCameraPathSampler(scene);
			CameraSamplingContext context = new CameraSamplingContext(
					FALLBACK_POSE,
					DEFAULT_EYE_HEIGHT,
					CameraEntityResolver.unresolved());
			int probes = 8;
			for (int i = 0; i <= probes; i++) {
				float tick = startTick + (endTick - startTick) * ((float) i / (float) probes);
				CameraSample sample = sampler.sample(tick, context);
				if (sample.cameraResolved()) {
					return true;
				}
			}
			return false;
		} finally {
			editor.release(stamp);
		}
	}

	/**
	 * The plot takes 65% of the remaining height, clamped to 48..220: 200 px available gives 130,
	 * 500 gives 220, 50 gives 48. When beginPlot fails, the layout numbers are recorded and
	 * endPlot is not called; after a successful begin, finally always ends the plot.
	 */
	private static void renderSpeedPlot(CameraMotionMetrics metrics, float startTick, float endTick) {
		ImGui.textDisabled(I18n.get("flashreplay.cinematic_metrics_chart_caption"));
		int plotFlags = 53; // NoTitle | NoMouseText | NoMenus | NoBoxSelect
		float availableWidth = ImGui.getContentRegionAvailX();
		float availableHeight = ImGui.getContentRegionAvailY();
		float plotHeight = Math.max(48.0f, Math.min(220.0f, availableHeight * 0.65f));
		if (!ImPlot.beginPlot("###CinematicMetricsPlot", availableWidth, plotHeight, plotFlags)) {
			runtimeSmokePlotDiagnostics = String.format(Locale.ROOT,
					"begin-plot-skipped width=%.1f availY=%.1f plotH=%.1f cursorY=%.1f winY=%.1f winH=%.1f scrollY=%.1f",
					availableWidth,
					availableHeight,
					plotHeight,
					ImGui.getCursorScreenPosY(),
					ImGui.getWindowPosY(),
					ImGui.getWindowHeight(),
					ImGui.getScrollY());
			return;
		}
		try {
			double duration = metrics.durationTicks();
			double minX = startTick;
			double maxX = endTick;
			// The x padding is 5% of the duration with a floor of 1, so 400 ticks gives 20 on each
			// side. The y floor keeps a motionless path from producing an empty range, and the top
			// sits 15% above the peak. ImPlotCond.Always reapplies these limits every frame.
			double xPadding = Math.max(1.0d, duration * 0.05d);
			double maxY = Math.max(metrics.peakSpeedPerTick(), 1.0E-6d);

			ImPlot.setupAxes(I18n.get("flashreplay.cinematic_metrics_tick_axis"), I18n.get("flashreplay.cinematic_metrics_speed_axis"), ImPlotAxisFlags.NoMenus, 49184);
			ImPlot.setupAxesLimits(minX - xPadding, maxX + xPadding, 0.0d, maxY * 1.15d, ImPlotCond.Always);
			double[] x = toDoubleArray(metrics.sampleTicks());
			double[] y = metrics.speedPerTick();
			ImPlot.plotLine(I18n.get("flashreplay.cinematic_metrics_speed_series"), x, y);
			// The peak is found with the same rule as the summary, so the marker and the card
			// point at the same sample.
			int peakIndex = peakSampleIndex(y);
			double[] peakX = new double[] {x[peakIndex]};
			double[] peakY = new double[] {y[peakIndex]};
			ImPlot.setNextMarkerStyle(ImPlotMarker.Circle, PEAK_MARKER_SIZE, PEAK_MARKER_COLOR);
			ImPlot.plotScatter(I18n.get("flashreplay.cinematic_metrics_peak"), peakX, peakY);
			runtimeSmokeRenderedPlot = true;
			runtimeSmokePlotDiagnostics = String.format(Locale.ROOT,
					"plot-rendered width=%.1f availY=%.1f plotH=%.1f",
					availableWidth,
					availableHeight,
					plotHeight);
		} finally {
			ImPlot.endPlot();
		}
	}

	/**
	 * Returns every runtime check flag and the diagnostics string to their starting state and
	 * leaves design-surface mode.
	 */
	public static void resetRuntimeSmokeRenderedPlot() {
		designSurfaceRuntimeSmoke = false;
		runtimeSmokeRenderedPlot = false;
		runtimeSmokeRenderedSummary = false;
		runtimeSmokePlotDiagnostics = "not-rendered";
	}

	public static void openDesignSurfaceForRuntimeSmoke() {
		designSurfaceRuntimeSmoke = true;
	}

	/**
	 * Reports success only when both a chart and the summary grid were drawn since the last reset.
	 */
	public static boolean hasRuntimeSmokeRenderedPlot() {
		return runtimeSmokeRenderedPlot && runtimeSmokeRenderedSummary;
	}

	public static String runtimeSmokePlotDiagnostics() {
		return runtimeSmokePlotDiagnostics;
	}

	/**
	 * Widens the float sample ticks to doubles so they match the double speed array passed to
	 * plotLine.
	 */
	private static double[] toDoubleArray(float[] values) {
		double[] out = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			out[i] = values[i];
		}
		return out;
	}

	/**
	 * Arrays of length 0 or 1 give 0. Otherwise the search starts at index 1, so index 0 is never
	 * chosen, and ties keep the earliest index; [0.9, 0.2, 0.5, 0.5] gives 2.
	 */
	private static int peakSampleIndex(double[] speedPerTick) {
		if (speedPerTick.length <= 1) {
			return 0;
		}
		int peakIndex = 1;
		for (int i = 2; i < speedPerTick.length; i++) {
			if (speedPerTick[i] > speedPerTick[peakIndex]) {
				peakIndex = i;
			}
		}
		return peakIndex;
	}

	/**
	 * Creates the context once and makes it current on every call.
	 */
	private static void ensureImPlotContext() {
		if (imPlotContext == null) {
			imPlotContext = ImPlot.createContext();
		}
		ImPlot.setCurrentContext(imPlotContext);
	}

	/**
	 * Repeated calls do nothing, and a later ensureImPlotContext creates a new context.
	 */
	public static void disposeImPlotContext() {
		if (imPlotContext != null) {
			ImPlot.destroyContext(imPlotContext);
			imPlotContext = null;
		}
	}

	/**
	 * One summary cell: an icon glyph, a formatted value, a label drawn in caps, and whether to
	 * use the accent colours.
	 */
	private record MetricCard(String icon, String value, String label, boolean accent) {
	}

}
