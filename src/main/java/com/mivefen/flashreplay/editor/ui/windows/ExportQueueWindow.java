/*
 * Draws a resizable window of pending export jobs where the user can reorder, start or remove
 * them, plus a section of failed jobs with retry and discard. Each frame, render takes a job list:
 * the live queue snapshot, or a fixed design snapshot set through
 * requestRuntimeSmokeDesignSnapshot. It then draws the header, an optional running strip, the job
 * rows and the footer buttons. Row helpers report clicks and drops through single-element arrays
 * owned by render, and render changes ExportJobQueue only after the row loops finish.
 * Package-visible static sizing helpers clamp modal and body dimensions to the viewport and UI
 * scale.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.VideoContainer;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUIEmptyState;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.editor.ui.ReplayUIStatusBadge;
import com.mivefen.flashreplay.exporting.ExportJobQueue;
import com.mivefen.flashreplay.exporting.ExportSettings;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;
import imgui.lordbanana.ImGuiViewport;
import imgui.lordbanana.ImVec2;
import imgui.lordbanana.flag.ImGuiCol;
import imgui.lordbanana.flag.ImGuiCond;
import imgui.lordbanana.flag.ImGuiFocusedFlags;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiKey;
import imgui.lordbanana.flag.ImGuiStyleVar;
import imgui.lordbanana.type.ImBoolean;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;

public class ExportQueueWindow {
	/**
	 * Base sizes are unscaled pixels; every use goes through scaled, which multiplies by the UI
	 * scale floored at 0.75.
	 */
	private static final float BASE_MODAL_WIDTH = 560f;
	private static final float BASE_MODAL_MIN_WIDTH = 360f;
	private static final float BASE_MODAL_MAX_WIDTH = 780f;
	private static final float BASE_MODAL_HEIGHT = 480f;
	private static final float BASE_MODAL_MIN_HEIGHT = 260f;
	/**
	 * Kept free on each side of the viewport when capping the modal width, so the cap subtracts
	 * twice this value.
	 */
	private static final float BASE_MODAL_EDGE_GUARD = 24f;
	/**
	 * Subtracted from the viewport height when capping the modal height.
	 */
	private static final float BASE_MODAL_VERTICAL_MARGIN = 128f;
	private static final float BASE_HEADER_HEIGHT = 34f;
	private static final float BASE_BODY_PAD_X = 8f;
	private static final float BASE_ROW_HEIGHT = 30f;
	private static final float BASE_GROUP_MARGIN_TOP = 4f;
	private static final float BASE_GROUP_ROWS_GAP = 4f;
	/**
	 * Height taken off the modal height to size the jobs child, leaving room for the header,
	 * separator and footer buttons.
	 */
	private static final float BASE_FOOTER_RESERVE = 84f;
	private static final float BASE_ROW_PAD_X = 6f;
	private static final float BASE_ROW_GAP = 6f;
	private static final float BASE_ROW_RADIUS = 3f;
	private static final float BASE_BADGE_ROUNDING = 8f;
	private static final float BASE_BADGE_PAD_X = 6f;
	private static final int FLASH_RED_DEEP = ReplayUIPalette.ACCENT_DEEP;
	/**
	 * Drag source and drop target must use the same type string for rows to accept each other's
	 * payloads.
	 */
	private static final String JOB_ROW_DND_TYPE = "FR_EXPORT_QUEUE_ROW";

	private static final String ICON_HEAD      = "\uE03B"; // queue_music
	private static final String ICON_EMPTY     = "\uE88E";
	private static final String ICON_DRAG      = "\uE945"; // drag_indicator
	private static final String ICON_VIDEO     = "\uE02C"; // movie
	private static final String ICON_STILLS    = "\uE412";
	private static final String ICON_START     = "\uE037"; // play_arrow
	private static final String ICON_REMOVE    = "\uE872"; // delete
	private static final String ICON_REMOVE_ALL = "\uE872";
	private static final String ICON_RENDERING = "\uE898";
	private static final String ICON_RETRY    = "\uE5D5"; // refresh
	private static final String ICON_FAILED   = "\uE000"; // error

	/**
	 * Passed to begin, so the title-bar close button clears it as well as the Escape and nav-close
	 * handling in render.
	 */
	private static final ImBoolean OPEN = new ImBoolean(false);
	/**
	 * Test hooks: set once the window body draws, and counted per visible frame; the count resets
	 * whenever the window is closed or not visible.
	 */
	private static boolean runtimeSmokeRendered = false;
	private static int runtimeSmokeRenderedFrames = 0;
	/**
	 * When non-null, render draws this fixed list instead of the live queue and skips every
	 * queue-changing action and the failed section.
	 */
	private static List<ExportSettings> runtimeSmokeDesignSnapshot = null;

	public static void open() {
		OPEN.set(true);
	}

	public static void render() {
		if (!OPEN.get()) {
			runtimeSmokeRenderedFrames = 0;
			return;
		}
		// The snapshot flag is read once per frame and gates every mutation below.
		boolean runtimeSmokeSnapshot = runtimeSmokeDesignSnapshot != null;
		List<ExportSettings> queuedJobs = runtimeSmokeSnapshot ? runtimeSmokeDesignSnapshot : ExportJobQueue.snapshot();

		ImGuiViewport viewport = ImGui.getMainViewport();
		float uiScale = ReplayUI.getUiScale();
		float modalWidth = exportQueueModalWidth(viewport.getSizeX(), uiScale);
		float modalHeight = exportQueueModalHeight(viewport.getSizeY(), uiScale);
		ImVec2 center = viewport.getCenter();
		// Pivot 0.5 centres the window on a point offset down-right of the viewport centre;
		// Appearing applies position and size only when the window first appears, so later user
		// moves and resizes persist.
		ImGui.setNextWindowPos(center.x + ReplayUI.scaleUi(96), center.y + ReplayUI.scaleUi(96), ImGuiCond.Appearing, 0.5f, 0.5f);
		ImGui.setNextWindowSize(modalWidth, modalHeight, ImGuiCond.Appearing);
		// Constraints apply every frame and bound user resizing; the max height never exceeds the
		// scaled base height, so at scale 1 the window cannot grow taller than 480.
		ImGui.setNextWindowSizeConstraints(
			exportQueueModalMinWidth(viewport.getSizeX(), uiScale),
			exportQueueModalMinHeight(viewport.getSizeY(), uiScale),
			exportQueueModalMaxWidth(viewport.getSizeX(), uiScale),
			exportQueueModalMaxHeight(viewport.getSizeY(), uiScale)
		);
		// WindowPadding is read when begin creates the window, so popping right after begin
		// affects only this window's frame, not later windows.
		ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
		// 4104 = no scrollbar | no focus on appearing
		boolean popupVisible = ImGui.begin(I18n.get("flashreplay.export_queue") + "###ExportQueue", OPEN, 4104);
		ImGui.popStyleVar();
		if (popupVisible) {
			// The counter climbs only while the body is visible; hasRuntimeSmokeRendered needs it
			// to reach 20.
			runtimeSmokeRendered = true;
			runtimeSmokeRenderedFrames++;
			ImGuiHelper.pushStyleColor(ImGuiCol.Border, ReplayUIPalette.BORDER);
			renderModalHeader(queuedJobs.size(), uiScale);

			// Starting one job needs a non-empty queue and no active export; retry only needs no
			// active export; start-all also needs at least one job without an encoder problem.
			boolean canStartJob = !queuedJobs.isEmpty() && !FlashReplay.hasExportJob();
			boolean canRetryFailed = !FlashReplay.hasExportJob();
			boolean canRemoveJob = !queuedJobs.isEmpty();
			boolean canStartAny = canStartJob && hasRunnableJob(queuedJobs);
			StudioMode studioMode = FlashReplay.getConfig().interfaceOptions.studioMode();
			// Any studio mode other than SIMPLE groups rows under Videos and Stills labels; SIMPLE
			// lists them flat in queue order.
			boolean detailed = studioMode != StudioMode.SIMPLE;
			if (FlashReplay.hasExportJob()) drawRunningStrip(uiScale);

			// Jobs body in a child: group labels, drawn rows and the empty state.
			float bodyPadX = scaled(BASE_BODY_PAD_X, uiScale);
			// The body is inset by the body padding from the window's left edge, and its width
			// subtracts that padding from both sides.
			float bodyX = ImGui.getWindowPosX() + bodyPadX;
			float bodyW = exportQueueBodyWidth(ImGui.getWindowWidth(), uiScale);
			ImGui.setCursorScreenPos(bodyX, ImGui.getCursorScreenPosY());
			pushExportQueueBodyStyle();
			boolean jobsVisible = ImGui.beginChild(
				"##Jobs",
				bodyW,
				exportQueueJobsHeight(ImGui.getWindowHeight(), uiScale),
				false
			);
			if (jobsVisible) {
				// Each array holds the index reported by a row this frame; -1 means nothing
				// happened.
				int[] startJob = {-1};
				int[] removeJob = {-1};
				int[] dndFrom = {-1};
				int[] dndTo = {-1};

				if (queuedJobs.isEmpty()) {
					if (ReplayUIEmptyState.render(ICON_EMPTY,
						I18n.get("flashreplay.export_queue_empty"),
						I18n.get("flashreplay.export_queue_empty_desc"),
						I18n.get("flashreplay.export_queue_open_start_export"))) {
						StartExportWindow.open();
					}
				} else if (detailed) {
					// In grouped mode each row keeps its real queue index from ExportQueueRows, so
					// actions and drops address queue positions even though display order differs.
					for (ExportQueueRows.Group group : ExportQueueRows.Group.values()) {
						List<ExportQueueRows.Row> rows = ExportQueueRows.rowsFor(queuedJobs, group);
						if (rows.isEmpty()) continue;
						String bandKey = group == ExportQueueRows.Group.VIDEO
							? "flashreplay.export_queue.group.videos"
							: "flashreplay.export_queue.group.stills";
						drawGroupLabel(I18n.get(bandKey));
						for (ExportQueueRows.Row row : rows) {
							renderJobRow(row.queueIndex(), row.settings(), group, canStartJob, uiScale, startJob, removeJob, dndFrom, dndTo);
						}
					}
				} else {
					for (int i = 0; i < queuedJobs.size(); i++) {
						renderJobRow(i, queuedJobs.get(i), ExportQueueRows.groupOf(queuedJobs.get(i)), canStartJob, uiScale, startJob, removeJob, dndFrom, dndTo);
					}
				}

				// At most one action is applied per frame, with move first, then start, then
				// remove; all indices come from this frame's snapshot, and a second change after a
				// move would index a shifted queue.
				if (!runtimeSmokeSnapshot && dndFrom[0] >= 0 && dndTo[0] >= 0) {
					ExportJobQueue.move(dndFrom[0], dndTo[0]);
				} else if (!runtimeSmokeSnapshot && startJob[0] >= 0 && canStartJob) {
					// The job is taken out before starting; if startExportJobIfIdle returns null
					// it is put back at the same index, so the queue order is unchanged.
					ExportSettings settings = ExportJobQueue.takeForStart(startJob[0]);
					if (settings != null && FlashReplay.startExportJobIfIdle(settings) == null) {
						ExportJobQueue.add(startJob[0], settings);
						FlashReplay.LOGGER.warn("Leaving queued export in place because an export is already active");
					}
				} else if (!runtimeSmokeSnapshot && removeJob[0] >= 0 && canRemoveJob) {
					ExportJobQueue.remove(removeJob[0]);
				}

				if (!runtimeSmokeSnapshot) {
					renderFailedSection(uiScale, canRetryFailed);
				}
			}
			// endChild must follow beginChild even when the child is not visible; the two body
			// style vars and the Border colour are then popped.
			ImGui.endChild();
			ImGui.popStyleVar(2);
			ImGuiHelper.popStyleColor();

			// The separator starts at the window's left edge so it spans the full width; the
			// cursor then returns to the body inset for the buttons.
			ImGui.setCursorScreenPos(ImGui.getWindowPosX(), ImGui.getCursorScreenPosY());
			ImGui.separator();
			ImGui.setCursorScreenPos(bodyX, ImGui.getCursorScreenPosY());

			// AllowWhenDisabled keeps tooltips on disabled items.
			if (!canStartAny) ImGui.beginDisabled();
			// The click result is also checked against canStartAny and the snapshot flag, so a
			// design snapshot never drains the real queue.
			if (ReplayUIButtons.secondaryButton(footerLabel(ICON_START, "flashreplay.start_all")) && canStartAny && !runtimeSmokeSnapshot) {
				ExportJobQueue.startDraining();
			}
			if (!canStartAny) {
				ImGui.endDisabled();
				// The tooltip is attached after endDisabled; AllowWhenDisabled lets it show on the
				// disabled button.
				ImGuiHelper.tooltip(I18n.get(startAllDisabledKey(queuedJobs)), ImGuiHoveredFlags.AllowWhenDisabled);
			}
			ReplayUIButtons.sameLineIfFits(I18n.get("flashreplay.remove_all"));
			if (!canRemoveJob) ImGui.beginDisabled();
			// Clearing is likewise skipped for an empty queue or a design snapshot.
			if (ReplayUIButtons.dangerButton(footerLabel(ICON_REMOVE_ALL, "flashreplay.remove_all")) && canRemoveJob && !runtimeSmokeSnapshot) {
				ExportJobQueue.clear();
			}
			if (!canRemoveJob) {
				ImGui.endDisabled();
				ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue_disabled_empty"), ImGuiHoveredFlags.AllowWhenDisabled);
			}
			// Nav close comes from the shared UI; Escape closes only when this window or its child
			// has focus, no popup is open and no text field wants input, so Escape typed into a
			// field keeps the window open.
			boolean popupClose = ReplayUI.consumeNavClose();
			boolean focusedHere = ImGui.isWindowFocused(ImGuiFocusedFlags.RootAndChildWindows);
			boolean textInputActive = ReplayUI.getIO().getWantTextInput();
			boolean focusedClose = focusedHere
				&& !ReplayUI.hasAnyPopupOpen
				&& !textInputActive
				&& ImGui.isKeyPressed(ImGuiKey.Escape);
			if (popupClose || focusedClose) {
				OPEN.set(false);
			}
		} else {
			// Not visible, for example collapsed: the count restarts, so the test hook needs 20
			// consecutive visible frames.
			runtimeSmokeRenderedFrames = 0;
		}
		// end pairs with begin and is required whether or not begin returned true.
		ImGui.end();
	}

	/** Header: queue glyph + uppercase title left, job-count chip right. */
	private static void renderModalHeader(int count, float uiScale) {
		// Draws a band of the available width and header height with a bottom border line, centres
		// the title vertically, and right-aligns the count chip inside the body padding.
		float ox = ImGui.getCursorScreenPosX();
		float oy = ImGui.getCursorScreenPosY();
		float w = ImGui.getContentRegionAvailX();
		float h = scaled(BASE_HEADER_HEIGHT, uiScale);
		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.addRectFilled(ox, oy, ox + w, oy + h, ReplayUIPalette.PANEL_BG);
		drawList.addLine(ox, oy + h, ox + w, oy + h, ReplayUIPalette.BORDER);

		float padX = scaled(BASE_BODY_PAD_X, uiScale);
		float textH = ImGui.getTextLineHeight();
		float ty = oy + (h - textH) / 2f;
		ImGui.setCursorScreenPos(ox + padX, ty);

		// With no glyph the title starts directly at the padding.
		String glyph = ImGuiHelper.iconOrEmpty(ICON_HEAD);
		if (!glyph.isEmpty()) {
			ImGui.textColored(ReplayUIPalette.TEXT_MUTED, glyph);
			ImGui.sameLine(0f, scaled(BASE_ROW_GAP, uiScale));
		}
		ImGui.textUnformatted(I18n.get("flashreplay.export_queue").toUpperCase(Locale.ROOT));

		float chipW = countBadgeWidth(count, uiScale);
		// Chip x counts back from the right edge: width 560, chip 30, padding 8 at scale 1 gives
		// ox + 522.
		float chipX = ox + w - chipW - padX;
		float chipY = oy + (h - countBadgeHeight(uiScale)) / 2f;
		drawCountBadgeAt(chipX, chipY, count, uiScale);

		// The cursor moves below the band plus an 8-pixel gap; the zero-height dummy records that
		// position as content so the next item starts there.
		ImGui.setCursorScreenPos(ox, oy + h + scaled(8f, uiScale));
		ImGui.dummy(w, 0f);
	}

	/** One drawn job row: drag handle, kind glyph, truncated name, status badge, meta, Start/Remove. */
	private static void renderJobRow(int queueIndex, ExportSettings settings, ExportQueueRows.Group group,
									 boolean canStartJob, float uiScale,
									 int[] startJob, int[] removeJob, int[] dndFrom, int[] dndTo) {
		// The ID scope per queue index keeps each row's drag handle and buttons distinct; queue
		// indices are unique, so grouping cannot make two rows collide.
		ImGui.pushID(queueIndex);
		float rowH = scaled(BASE_ROW_HEIGHT, uiScale);
		float padX = scaled(BASE_ROW_PAD_X, uiScale);
		float rowGap = scaled(BASE_ROW_GAP, uiScale);
		float radius = scaled(BASE_ROW_RADIUS, uiScale);
		float ox = ImGui.getCursorScreenPosX();
		float oy = ImGui.getCursorScreenPosY();
		float rowW = ImGui.getContentRegionAvailX();
		ImDrawList drawList = ImGui.getWindowDrawList();
		// Alpha 255 makes the row background fully opaque.
		drawList.addRectFilled(ox, oy, ox + rowW, oy + rowH, ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255), radius);
		drawList.addRect(ox, oy, ox + rowW, oy + rowH, ReplayUIPalette.BORDER, radius);

		float textH = ImGui.getTextLineHeight();
		float ty = oy + (rowH - textH) / 2f;
		ImGui.setCursorScreenPos(ox + padX, ty);
		ImGui.beginGroup();

		// Drag handle, also the drop target; skipped when the glyph is unavailable.
		String dragGlyph = ImGuiHelper.iconOrEmpty(ICON_DRAG);
		if (!dragGlyph.isEmpty()) {
			float handleW = Math.max(1f, ImGuiHelper.calcTextWidth(dragGlyph));
			float hx = ImGui.getCursorScreenPosX();
			float hy = ImGui.getCursorScreenPosY();
			// The invisible button gives the handle an item that the drag source and drop target
			// calls attach to; the glyph is painted over its rectangle.
			ImGui.invisibleButton("##drag", handleW, textH);
			drawList.addText(hx, hy, ReplayUIPalette.TEXT_DISABLED, dragGlyph);
			if (ImGui.beginDragDropSource()) {
				ImGui.setDragDropPayload(JOB_ROW_DND_TYPE, queueIndex);
				ImGui.textUnformatted(name(settings, queueIndex));
				ImGui.endDragDropSource();
			}
			if (ImGui.beginDragDropTarget()) {
				Integer payload = ImGui.acceptDragDropPayload(JOB_ROW_DND_TYPE, Integer.class);
				// A row dropped onto its own handle is ignored; otherwise the source and target
				// queue indices go back to render, which passes them to ExportJobQueue.move.
				if (payload != null && payload != queueIndex) {
					dndFrom[0] = payload;
					dndTo[0] = queueIndex;
				}
				ImGui.endDragDropTarget();
			}
			ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue.drag_to_reorder"));
			ImGui.sameLine(0f, rowGap);
		}

		// Kind glyph for Videos vs Stills.
		String kindGlyph = ImGuiHelper.iconOrEmpty(group == ExportQueueRows.Group.VIDEO ? ICON_VIDEO : ICON_STILLS);
		if (!kindGlyph.isEmpty()) {
			ImGui.textColored(ReplayUIPalette.TEXT_MUTED, kindGlyph);
			ImGui.sameLine(0f, rowGap);
		}

		String name = name(settings, queueIndex);
		// A non-null problem string marks the job invalid: its Start button is disabled and its
		// badge switches to ERROR with the problem as tooltip.
		boolean invalid = jobEncoderProblem(settings) != null;
		String statusIcon = ImGuiHelper.iconOrEmpty(
			invalid ? ReplayUIStatusBadge.Kind.ERROR.glyph() : ReplayUIStatusBadge.Kind.INFO.glyph()
		);
		String statusLabel = I18n.get(invalid ? "flashreplay.export_queue.status.invalid" : "flashreplay.export_queue.status.queued");
		String status = ReplayUIStatusBadge.compose(statusIcon, statusLabel);
		String meta = ExportQueueRows.metaLabel(settings);

		// Right-side reservation so the name truncates instead of overlapping the action buttons.
		String startLabel = rowButtonLabel(ICON_START, "flashreplay.start");
		String removeLabel = rowButtonLabel(ICON_REMOVE, "flashreplay.remove");
		// The reservation adds up status, meta and the two estimated button widths with gaps
		// between them; the name gets what is left before the cluster, floored at 40 scaled
		// pixels.
		float rightReserve = ImGuiHelper.calcTextWidth(status)
			+ rowGap + ImGuiHelper.calcTextWidth(meta)
			+ rowGap + estimatedSmallButtonWidth(startLabel)
			+ rowGap + estimatedSmallButtonWidth(removeLabel);
		float nameStartX = ImGui.getCursorScreenPosX();
		float rightClusterX = ox + rowW - padX - rightReserve;
		float nameAvail = Math.max(scaled(40f, uiScale), rightClusterX - rowGap - nameStartX);
		// When the name is cut, the full name shows in the tooltip.
		String shownName = truncateToWidth(name, nameAvail);
		ImGui.textUnformatted(shownName);
		if (!shownName.equals(name)) ImGuiHelper.tooltip(name);

		// Status + meta + actions cluster, right-aligned together but as one left-flowing group.
		ImGui.setCursorScreenPos(rightClusterX, ty);
		if (invalid) {
			ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.ERROR,
				I18n.get("flashreplay.export_queue.status.invalid"),
				jobEncoderProblem(settings));
		} else {
			ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.INFO,
				I18n.get("flashreplay.export_queue.status.queued"),
				null);
		}
		ImGui.sameLine(0f, rowGap);
		ImGui.textColored(ReplayUIPalette.TEXT_MUTED, meta);
		ImGui.sameLine(0f, rowGap);

		// A Start click is ignored while blocked, matching the disabled state; the tooltip says
		// whether the job is invalid or an export is running.
		boolean startBlocked = invalid || !canStartJob;
		if (startBlocked) ImGui.beginDisabled();
		if (ReplayUIButtons.secondarySmallButton(startLabel) && !startBlocked) {
			startJob[0] = queueIndex;
		}
		if (startBlocked) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(
				I18n.get(invalid
					? "flashreplay.export_queue.status.invalid_start_tooltip"
					: "flashreplay.export_queue_disabled_active"),
				ImGuiHoveredFlags.AllowWhenDisabled);
		}
		ImGui.sameLine(0f, rowGap);
		// Remove stays enabled during an active export; render applies it only when the queue is
		// non-empty.
		if (ReplayUIButtons.dangerSmallButton(removeLabel)) removeJob[0] = queueIndex;
		ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue.remove_hint"));

		ImGui.endGroup();
		// Each row advances the cursor by its height plus 2 scaled pixels; the zero-height dummy
		// records that position as content.
		ImGui.setCursorScreenPos(ox, oy + rowH + scaled(2f, uiScale));
		ImGui.dummy(rowW, 0f);
		ImGui.popID();
	}

	/** Failed-jobs section (shown only when failures exist). */
	private static void renderFailedSection(float uiScale, boolean canRetryFailed) {
		// Failed jobs are read from ExportJobQueue each frame, separately from the queued
		// snapshot; with none, nothing is drawn, not even the label.
		List<ExportSettings> failedJobs = ExportJobQueue.failedSnapshot();
		if (failedJobs.isEmpty()) return;

		drawGroupLabel(ReplayUIStatusBadge.compose(
			ImGuiHelper.iconOrEmpty(ICON_FAILED),
			I18n.get("flashreplay.export_queue.group.failed")));

		// Failed rows report the settings object rather than an index; if both are set in one
		// frame, retry wins over discard, and a successful retry logs the localized requeued text.
		ExportSettings[] retryJob = {null};
		ExportSettings[] discardJob = {null};
		for (int i = 0; i < failedJobs.size(); i++) {
			renderFailedRow(i, failedJobs.get(i), uiScale, canRetryFailed, retryJob, discardJob);
		}
		if (retryJob[0] != null) {
			if (ExportJobQueue.retry(retryJob[0])) {
				FlashReplay.LOGGER.info(I18n.get("flashreplay.export_queue.requeued_toast"));
			}
		} else if (discardJob[0] != null) {
			ExportJobQueue.discardFailed(discardJob[0]);
		}
	}

	/** One drawn failed-job row: kind glyph, truncated name, ERROR badge, meta, Retry/Remove. */
	private static void renderFailedRow(int failedIndex, ExportSettings settings, float uiScale, boolean canRetryFailed,
										ExportSettings[] retryJob, ExportSettings[] discardJob) {
		// The outer "failed" scope keeps these row IDs apart from queued rows that push the same
		// integer index.
		ImGui.pushID("failed");
		ImGui.pushID(failedIndex);
		float rowH = scaled(BASE_ROW_HEIGHT, uiScale);
		float padX = scaled(BASE_ROW_PAD_X, uiScale);
		float rowGap = scaled(BASE_ROW_GAP, uiScale);
		float radius = scaled(BASE_ROW_RADIUS, uiScale);
		float ox = ImGui.getCursorScreenPosX();
		float oy = ImGui.getCursorScreenPosY();
		float rowW = ImGui.getContentRegionAvailX();
		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.addRectFilled(ox, oy, ox + rowW, oy + rowH, ReplayUIPalette.withAlpha(ReplayUIPalette.FRAME_BG, 255), radius);
		drawList.addRect(ox, oy, ox + rowW, oy + rowH, ReplayUIPalette.BORDER, radius);

		float textH = ImGui.getTextLineHeight();
		float ty = oy + (rowH - textH) / 2f;
		ImGui.setCursorScreenPos(ox + padX, ty);
		ImGui.beginGroup();

		ExportQueueRows.Group group = ExportQueueRows.groupOf(settings);
		String kindGlyph = ImGuiHelper.iconOrEmpty(group == ExportQueueRows.Group.VIDEO ? ICON_VIDEO : ICON_STILLS);
		if (!kindGlyph.isEmpty()) {
			ImGui.textColored(ReplayUIPalette.TEXT_MUTED, kindGlyph);
			ImGui.sameLine(0f, rowGap);
		}

		// Unnamed failed jobs are numbered by their position in the failed list, not the queue.
		String name = name(settings, failedIndex);
		String status = ReplayUIStatusBadge.compose(
			ImGuiHelper.iconOrEmpty(ReplayUIStatusBadge.Kind.ERROR.glyph()),
			I18n.get("flashreplay.export_queue.status.failed"));
		String meta = ExportQueueRows.metaLabel(settings);
		String retryLabel = rowButtonLabel(ICON_RETRY, "flashreplay.export_queue.retry");
		String removeLabel = rowButtonLabel(ICON_REMOVE, "flashreplay.remove");

		float rightReserve = ImGuiHelper.calcTextWidth(status)
			+ rowGap + ImGuiHelper.calcTextWidth(meta)
			+ rowGap + estimatedSmallButtonWidth(retryLabel)
			+ rowGap + estimatedSmallButtonWidth(removeLabel);
		float nameStartX = ImGui.getCursorScreenPosX();
		float rightClusterX = ox + rowW - padX - rightReserve;
		float nameAvail = Math.max(scaled(40f, uiScale), rightClusterX - rowGap - nameStartX);
		String shownName = truncateToWidth(name, nameAvail);
		ImGui.textUnformatted(shownName);
		if (!shownName.equals(name)) ImGuiHelper.tooltip(name);

		// Status + meta + actions cluster, right-aligned together as one left-flowing group.
		ImGui.setCursorScreenPos(rightClusterX, ty);
		ReplayUIStatusBadge.draw(ReplayUIStatusBadge.Kind.ERROR,
			I18n.get("flashreplay.export_queue.status.failed"),
			I18n.get("flashreplay.export_queue.status.failed_tooltip"));
		ImGui.sameLine(0f, rowGap);
		ImGui.textColored(ReplayUIPalette.TEXT_MUTED, meta);
		ImGui.sameLine(0f, rowGap);

		// Retry is disabled while an export is active; Remove is always enabled.
		if (!canRetryFailed) ImGui.beginDisabled();
		if (ReplayUIButtons.secondarySmallButton(retryLabel) && canRetryFailed) {
			retryJob[0] = settings;
		}
		if (!canRetryFailed) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue_disabled_active"),
				ImGuiHoveredFlags.AllowWhenDisabled);
		} else {
			ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue.retry_hint"));
		}
		ImGui.sameLine(0f, rowGap);
		if (ReplayUIButtons.dangerSmallButton(removeLabel)) {
			discardJob[0] = settings;
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.export_queue.remove_hint"));

		ImGui.endGroup();
		ImGui.setCursorScreenPos(ox, oy + rowH + scaled(2f, uiScale));
		ImGui.dummy(rowW, 0f);
		ImGui.popID();
		ImGui.popID();
	}

	/** Small-caps group header (e.g. VIDEOS / STILLS / FAILED). */
	private static void drawGroupLabel(String label) {
		// Reads the current UI scale itself, then draws a top margin, the uppercased label and the
		// row gap.
		float uiScale = ReplayUI.getUiScale();
		ImGui.dummy(0f, scaled(BASE_GROUP_MARGIN_TOP, uiScale));
		ImGui.textDisabled(label.toUpperCase(Locale.ROOT));
		ImGui.dummy(0f, exportQueueGroupRowsGap(uiScale));
	}

	/** Zero window padding (2) and item spacing (14) for the jobs child; the caller pops both. */
	private static void pushExportQueueBodyStyle() {
		ImGui.pushStyleVar(ImGuiStyleVar.WindowPadding, 0f, 0f);
		ImGui.pushStyleVar(ImGuiStyleVar.ItemSpacing, 0f, 0f);
	}

	/** Red bordered count chip in the header. */
	private static void drawCountBadgeAt(float bx, float by, int count, float uiScale) {
		// Text is drawn at font size scaleUi(10) and measured without wrapping; the badge is text
		// width plus padding on both sides, and the font size plus 2 scaled pixels above and
		// below. countBadgeWidth and countBadgeHeight repeat these formulas so the header can
		// place the chip before drawing it, so all three must change together.
		String label = Integer.toString(count);
		ImFont font = ImGui.getFont();
		int py = ReplayUI.scaleUi(10);
		float padX = scaled(BASE_BADGE_PAD_X, uiScale);
		float padY = scaled(2f, uiScale);
		float rounding = scaled(BASE_BADGE_ROUNDING, uiScale);
		float textW = font.calcTextSizeAX(py, Float.MAX_VALUE, -1f, label);
		float badgeW = textW + padX * 2f;
		float badgeH = py + padY * 2f;
		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.addRectFilled(bx, by, bx + badgeW, by + badgeH, ReplayUIPalette.FRAME_BG_ACTIVE, rounding);
		drawList.addRect(bx, by, bx + badgeW, by + badgeH, FLASH_RED_DEEP, rounding);
		drawList.addText(font, py, bx + padX, by + padY, ReplayUIPalette.TEXT_PRIMARY, label);
	}

	private static float countBadgeWidth(int count, float uiScale) {
		String label = Integer.toString(count);
		return ImGui.getFont().calcTextSizeAX(ReplayUI.scaleUi(10), Float.MAX_VALUE, -1f, label)
			+ scaled(BASE_BADGE_PAD_X, uiScale) * 2f;
	}

	private static float countBadgeHeight(float uiScale) {
		return ReplayUI.scaleUi(10) + scaled(2f, uiScale) * 2f;
	}

	/**
	 * Draws an outlined 26-pixel strip with the rendering note in warning colour, then moves the
	 * cursor 4 scaled pixels below it.
	 */
	private static void drawRunningStrip(float uiScale) {
		float ox = ImGui.getCursorScreenPosX();
		float oy = ImGui.getCursorScreenPosY();
		float w = ImGui.getContentRegionAvailX();
		float h = scaled(26f, uiScale);
		float radius = scaled(BASE_ROW_RADIUS, uiScale);
		float padX = scaled(8f, uiScale);
		ImDrawList drawList = ImGui.getWindowDrawList();
		drawList.addRect(ox, oy, ox + w, oy + h, ReplayUIPalette.BORDER, radius);
		float textH = ImGui.getTextLineHeight();
		ImGui.setCursorScreenPos(ox + padX, oy + (h - textH) / 2f);
		String status = ReplayUIStatusBadge.compose(ImGuiHelper.iconOrEmpty(ICON_RENDERING),
			I18n.get("flashreplay.export_queue.running_note"));
		ImGui.textColored(ReplayUIPalette.STATUS_WARNING, status);
		ImGui.setCursorScreenPos(ox, oy + h + scaled(4f, uiScale));
		ImGui.dummy(w, 0f);
	}

	private static String footerLabel(String icon, String key) {
		return glyphLabel(icon, key);
	}

	private static String rowButtonLabel(String icon, String key) {
		return glyphLabel(icon, key);
	}

	/**
	 * A null name falls back to the localized job label, numbered from 1: index 0 shows as job 1.
	 */
	private static String name(ExportSettings settings, int queueIndex) {
		return settings.name() == null ? I18n.get("flashreplay.job_n", queueIndex + 1) : settings.name();
	}

	/**
	 * Joins the glyph and text with two spaces, or returns the plain text when the icon is
	 * unavailable.
	 */
	private static String glyphLabel(String glyph, String key) {
		String withGlyph = ImGuiHelper.iconOrEmpty(glyph);
		String text = I18n.get(key);
		return withGlyph.isEmpty() ? text : withGlyph + "  " + text;
	}

	/**
	 * Checks in the same order as canStartAny: empty queue, then active export, otherwise every
	 * queued job is invalid.
	 */
	private static String startAllDisabledKey(List<ExportSettings> queuedJobs) {
		if (queuedJobs.isEmpty()) return "flashreplay.export_queue_disabled_empty";
		if (FlashReplay.hasExportJob()) return "flashreplay.export_queue_disabled_active";
		return "flashreplay.export_queue_disabled_no_runnable";
	}

	/**
	 * Returns true at the first job with no encoder problem; an empty list gives false.
	 */
	private static boolean hasRunnableJob(List<ExportSettings> queuedJobs) {
		for (ExportSettings settings : queuedJobs) {
			if (jobEncoderProblem(settings) == null) return true;
		}
		return false;
	}

	/**
	 * PNG sequences need no encoder; any other container with a null encoder is invalid. The
	 * returned localized text doubles as the invalid flag and the badge tooltip.
	 */
	private static String jobEncoderProblem(ExportSettings settings) {
		if (settings.container() == VideoContainer.PNG_SEQUENCE || settings.encoder() != null) return null;
		return I18n.get("flashreplay.export_queue.status.invalid_tooltip");
	}

	/**
	 * Label width plus 8 scaled pixels on each side, an estimate of small-button padding used only
	 * to reserve row space.
	 */
	private static float estimatedSmallButtonWidth(String label) {
		float uiScale = ReplayUI.getUiScale();
		return ImGuiHelper.calcTextWidth(label) + scaled(8f, uiScale) * 2f;
	}

	/** Truncates {@code text} with an ellipsis to fit {@code maxWidth}. Returns {@code text} when it fits, "" for null. */
	private static String truncateToWidth(String text, float maxWidth) {
		// Null gives ""; an empty string is returned as is.
		if (text == null || text.isEmpty()) return text == null ? "" : text;
		if (ImGuiHelper.calcTextWidth(text) <= maxWidth) return text;
		String ellipsis = "…";
		int end = text.length();
		// Drops one trailing character at a time and remeasures with the ellipsis until it fits,
		// so the cost grows with the name length; if no prefix fits, only the ellipsis is
		// returned.
		while (end > 0 && ImGuiHelper.calcTextWidth(text.substring(0, end) + ellipsis) > maxWidth) {
			end--;
		}
		return end <= 0 ? ellipsis : text.substring(0, end) + ellipsis;
	}

	/**
	 * Clears only the counters; a requested design snapshot stays in effect.
	 */
	public static void resetRuntimeSmokeRendered() {
		runtimeSmokeRendered = false;
		runtimeSmokeRenderedFrames = 0;
	}

	public static void requestRuntimeSmokeDesignSnapshot(List<ExportSettings> snapshot) {
		// List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
		// alter the drawn rows.
		runtimeSmokeDesignSnapshot = List.copyOf(snapshot);
		resetRuntimeSmokeRendered();
	}

	public static boolean hasRuntimeSmokeRendered() {
		// True once the body has drawn for at least 20 consecutive visible frames since the last
		// reset.
		return runtimeSmokeRendered && runtimeSmokeRenderedFrames >= 20;
	}

	/**
	 * Static layout oracle for the export-queue modal. Width is clamped
	 * to [BASE_MODAL_MIN_WIDTH, BASE_MODAL_MAX_WIDTH] and never exceeds the viewport.
	 */
	static float exportQueueModalWidth(float viewportWidth, float uiScale) {
		// Example at scale 1: a 1920 viewport gives max 780, min 360 and the desired 560; a 400
		// viewport caps max at 400 - 48 = 352, pulling the min down to 352, so the result is 352.
		float safeViewportWidth = Math.max(scaled(BASE_MODAL_MIN_WIDTH, uiScale), viewportWidth);
		float maxWidth = exportQueueModalMaxWidth(safeViewportWidth, uiScale);
		float desiredWidth = scaled(BASE_MODAL_WIDTH, uiScale);
		return Math.min(maxWidth, Math.max(exportQueueModalMinWidth(safeViewportWidth, uiScale), desiredWidth));
	}

	private static float exportQueueModalMinWidth(float viewportWidth, float uiScale) {
		// The minimum is the smaller of the base minimum and the maximum, so on narrow viewports
		// it never exceeds the maximum.
		float safeViewportWidth = Math.max(1f, viewportWidth);
		return Math.min(scaled(BASE_MODAL_MIN_WIDTH, uiScale), exportQueueModalMaxWidth(safeViewportWidth, uiScale));
	}

	private static float exportQueueModalMaxWidth(float viewportWidth, float uiScale) {
		float safeViewportWidth = Math.max(1f, viewportWidth);
		// The viewport minus both edge guards, never below 1 pixel.
		float viewportCappedWidth = Math.max(1f, safeViewportWidth - scaled(BASE_MODAL_EDGE_GUARD * 2f, uiScale));
		return Math.min(scaled(BASE_MODAL_MAX_WIDTH, uiScale), viewportCappedWidth);
	}

	/** Modal height is capped to viewport height minus a margin but never shrinks below the minimum. */
	static float exportQueueModalHeight(float viewportHeight, float uiScale) {
		// At scale 1 a 1080 viewport gives 480; a 300 viewport caps at the 260 minimum.
		return Math.min(exportQueueModalMaxHeight(viewportHeight, uiScale),
			Math.max(exportQueueModalMinHeight(viewportHeight, uiScale), scaled(BASE_MODAL_HEIGHT, uiScale)));
	}

	/** Body content width subtracting the page padding on both sides. */
	static float exportQueueBodyWidth(float modalWidth, float uiScale) {
		// At scale 1 a 560-pixel modal gives 544; the result never drops below 1.
		return Math.max(1f, modalWidth - scaled(BASE_BODY_PAD_X * 2f, uiScale));
	}

	/** Inner gap under each group label. */
	static float exportQueueGroupRowsGap(float uiScale) {
		return scaled(BASE_GROUP_ROWS_GAP, uiScale);
	}

	private static float exportQueueModalMinHeight(float viewportHeight, float uiScale) {
		float safeViewportHeight = Math.max(1f, viewportHeight);
		// The base minimum, but never more than the viewport height.
		return Math.min(scaled(BASE_MODAL_MIN_HEIGHT, uiScale), Math.max(1f, safeViewportHeight));
	}

	private static float exportQueueModalMaxHeight(float viewportHeight, float uiScale) {
		// The viewport height minus the vertical margin, not below the minimum and never above the
		// scaled base height: 1080 gives min(952, 480) = 480.
		float safeViewportHeight = Math.max(exportQueueModalMinHeight(viewportHeight, uiScale), viewportHeight);
		float viewportCappedHeight = Math.max(exportQueueModalMinHeight(safeViewportHeight, uiScale),
			safeViewportHeight - scaled(BASE_MODAL_VERTICAL_MARGIN, uiScale));
		return Math.min(viewportCappedHeight, scaled(BASE_MODAL_HEIGHT, uiScale));
	}

	/** Height available for the jobs list, after reserving header + separator + footer chrome. */
	static float exportQueueJobsHeight(float modalHeight, float uiScale) {
		// At scale 1 a 480-pixel modal leaves 396 for the jobs child; the result never drops below
		// 1.
		return Math.max(1f, modalHeight - scaled(BASE_FOOTER_RESERVE, uiScale));
	}

	private static float scaled(float value, float uiScale) {
		// Scales below 0.75 are raised to it: at scale 0.5 the base width 560 becomes 420, and at
		// scale 2 it becomes 1120.
		return value * Math.max(0.75f, uiScale);
	}
}
