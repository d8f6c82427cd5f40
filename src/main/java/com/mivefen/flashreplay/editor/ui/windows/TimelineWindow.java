package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.editor.SelectedKeyframes;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.handler.MinecraftKeyframeHandler;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * The timeline window and the state it shares between its helpers: the scene and lock stamp of
 * the frame being drawn, the layout of the last frame, the drag and selection state, the
 * create-keyframe popup request and the transport click latch. Drawing itself is done by
 * {@link TimelineRenderCoordinator#renderInner}.
 */
public final class TimelineWindow {
	private TimelineWindow() {}

	/**
	 * Replay tick rates the slow-down and fast-forward buttons step through, ascending. 20 is
	 * normal speed.
	 */
	private static final float[] REPLAY_TICK_SPEEDS = {1f, 2f, 5f, 10f, 20f, 40f, 80f, 200f};
	// The track list scrolls in its own child.
	private static final int WINDOW_FLAGS = ImGuiWindowFlags.NoScrollbar | ImGuiWindowFlags.NoScrollWithMouse;

	private static final ImBoolean OPEN = new ImBoolean(true);
	private static boolean shownLastFrame;

	// ---- Frame scene and lock ----
	private static @Nullable EditorState editorState;
	private static @Nullable EditorScene editorScene;
	private static long editorSceneStamp;
	private static boolean sceneWriteHeld;

	// ---- Selection and keyframe popup ----
	private static final List<SelectedKeyframes> SELECTED_KEYFRAMES = new ArrayList<>();
	private static int cursorTicks;
	private static int editingKeyframeTrack = -1;
	private static int editingKeyframeTick = -1;
	/** Null until first read, when it starts from the Preferences' "detail timeline open by default". */
	private static @Nullable Boolean detailTimelineOpen;

	// ---- Layout of the current frame ----
	private static float mouseX, mouseY;
	private static float x, y, width, height;
	private static int minorSeparatorHeight, majorSeparatorHeight, timestampHeight, middleX, middleY, keyframeSize;
	private static int totalReplayTicks;
	private static int minTicks;
	private static float availableTicks;
	private static float timelineWidth;
	private static int timelineOffset;
	private static int zoomBarHeight;
	private static float zoomBarMin, zoomBarMax;
	private static boolean zoomBarExpanded, zoomBarHovered;
	private static boolean hoveredControls, hoveredSkipBackwards, hoveredSlowDown, hoveredPause, hoveredFastForwards, hoveredSkipForwards;
	private static long lastRenderNanos;
	private static long renderDeltaNanos;
	private static boolean rulerRightHovered;
	private static boolean helpOpenLastFrame;

	// ---- Drag state ----
	private static boolean grabbedPlayback;
	private static boolean grabbedTimelineMasterPlayback;
	private static boolean grabbedZoomBar;
	private static boolean grabbedZoomBarResizeLeft;
	private static boolean grabbedZoomBarResizeRight;
	private static boolean grabbedExportBarMove;
	private static boolean grabbedExportBarResizeLeft;
	private static boolean grabbedExportBarResizeRight;
	private static float dragStartMouseX, dragStartMouseY;
	private static int draggingMouseButton;
	private static @Nullable Vector2f dragSelectOrigin;
	private static double zoomMinBeforeDrag, zoomMaxBeforeDrag;
	// -1 means no export-bar grab origin is armed.
	private static int exportBarGrabOrigStart = -1;
	private static int exportBarGrabOrigEnd = -1;
	private static int exportBarMoveGrabTick;
	private static int repositioningKeyframeTrack = -1;
	private static @Nullable UUID repositioningActorId;
	private static int repositionOrigTrackIndex = -1;
	private static int repositionOrigActorIndex = -1;
	private static boolean trackDisabledButtonDrag;
	private static boolean trackDisabledButtonDragValue;
	private static int pendingStepBackwardsTicks;

	// ---- Create-keyframe popup ----
	private static int openCreateKeyframeAtTickTrack = -1;
	private static int createKeyframeAtTick;
	private static @Nullable KeyframeType.KeyframeCreatePopup<?> createKeyframeWithPopup;
	private static int createKeyframeWithPopupTick;

	// ---- Transport click latch ----
	private static final TimelineTransportClickLatch TRANSPORT_CLICK_LATCH = new TimelineTransportClickLatch();
	private static boolean transportMouseDownLastFrame;

	// ---- Runtime smoke probes ----
	private static boolean runtimeSmokeRenderedTimeline;
	private static final Map<String, RuntimeSmokeTransportProbe> RUNTIME_SMOKE_TRANSPORT_PROBES = new LinkedHashMap<>();
	private static @Nullable RuntimeSmokeTransportProbe runtimeSmokeTransportProbe;
	private static int runtimeSmokeTransportClickSerial;
	private static final Map<Long, Vector2f> RUNTIME_SMOKE_KEYFRAME_CENTERS = new LinkedHashMap<>();
	private static int runtimeSmokeKeyframeFrames;

	// ==== Window =================================================================================

	public static ImBoolean open() {
		return OPEN;
	}

	/**
	 * Draws the timeline window for this frame. The selected scene is read under a read stamp
	 * held for the whole frame; helpers that edit the scene call {@link #upgradeToSceneWrite()}
	 * first.
	 */
	public static void render() {
		StudioMode mode = FlashReplay.getConfig().interfaceOptions.studioMode();
		if (!OPEN.get() || !StudioModeLayout.showsTimeline(mode)) {
			// Hiding the window drops every pending interaction, so nothing resumes on reopen.
			if (shownLastFrame) resetInteractionState();
			shownLastFrame = false;
			return;
		}
		shownLastFrame = true;
		ReplayServer replayServer = FlashReplay.getReplayServer();
		EditorState state = EditorStateManager.getCurrent();
		if (replayServer == null || state == null) return;
		ReplayMetadata metadata = replayServer.getMetadata();

		try {
			if (!beginSceneFrame(state)) return;
			// The part after ### is the ImGui id, so a language change keeps the docked position.
			if (ImGui.begin(I18n.get("flashreplay.timeline.help") + "###Timeline", OPEN, WINDOW_FLAGS)) {
				TimelineRenderCoordinator.renderInner(replayServer, metadata);
				runtimeSmokeRenderedTimeline = true;
			}
			ImGui.end();
		} finally {
			endSceneFrame();
		}
	}

	/**
	 * Takes the read stamp for this frame and resolves the selected scene.
	 *
	 * @return false when the state has no scene; {@link #endSceneFrame()} must still run
	 */
	static boolean beginSceneFrame(EditorState state) {
		editorState = state;
		editorSceneStamp = state.acquireRead();
		sceneWriteHeld = false;
		editorScene = state.getCurrentScene(editorSceneStamp);
		return editorScene != null;
	}

	/** Releases the frame's stamp, read or upgraded to write, whichever is held now. */
	static void endSceneFrame() {
		EditorState state = editorState;
		if (state != null && editorSceneStamp != 0L) state.release(editorSceneStamp);
		editorSceneStamp = 0L;
		sceneWriteHeld = false;
		editorScene = null;
	}

	public static EditorScene editorScene() {
		return editorScene;
	}

	public static EditorState editorState() {
		return editorState;
	}

	public static long editorSceneStamp() {
		return editorSceneStamp;
	}

	/**
	 * Turns the frame's read stamp into a write stamp before the scene is changed. Once held, the
	 * write stamp stays until the frame ends.
	 */
	public static void upgradeToSceneWrite() {
		EditorState state = editorState;
		if (state == null || editorSceneStamp == 0L || sceneWriteHeld) return;
		// The lock is not reentrant, so the read stamp is given up before the write is taken.
		state.release(editorSceneStamp);
		editorSceneStamp = state.acquireWrite();
		sceneWriteHeld = true;
		EditorScene scene = state.getCurrentScene(editorSceneStamp);
		if (scene != null) editorScene = scene;
	}

	/**
	 * Applies the keyframes at {@code cursorTicks} as a preview. {@link EditorState#applyKeyframes}
	 * takes the read lock itself, so it runs without the frame's stamp.
	 */
	public static void applyPreviewKeyframes(MinecraftKeyframeHandler handler, int cursorTicks) {
		EditorState state = editorState;
		if (state == null) return;
		withoutSceneStamp(() -> {
			state.applyKeyframes(handler, cursorTicks);
			return null;
		});
	}

	/**
	 * Runs {@code action} with the frame's stamp released and takes it again afterwards, in the
	 * same mode (read or write). The scene lock is not reentrant, so anything that locks the
	 * edited state itself must run this way while the timeline draws. Outside a frame the action
	 * just runs.
	 */
	static <T> T withoutSceneStamp(Supplier<T> action) {
		EditorState state = editorState;
		boolean holdingStamp = state != null && editorSceneStamp != 0L;
		boolean wasWrite = sceneWriteHeld;
		return TimelinePreviewApplyPolicy.applyWithLockRelease(
			holdingStamp,
			() -> {
				state.release(editorSceneStamp);
				editorSceneStamp = 0L;
			},
			action,
			() -> {
				editorSceneStamp = wasWrite ? state.acquireWrite() : state.acquireRead();
				// Another frame's edit may have switched the scene while the stamp was free.
				editorScene = state.getCurrentScene(editorSceneStamp);
			}
		);
	}

	public static List<SelectedKeyframes> selectedKeyframesList() {
		return SELECTED_KEYFRAMES;
	}

	public static int getCursorTick() {
		return cursorTicks;
	}

	public static void setCursorTicks(int ticks) {
		cursorTicks = ticks;
	}

	/**
	 * Drops the selection, every drag, the open popups and the transport press. Called when the
	 * edited state is replaced (take switches) and when the window closes.
	 */
	public static void resetInteractionState() {
		SELECTED_KEYFRAMES.clear();
		editingKeyframeTrack = -1;
		editingKeyframeTick = -1;
		grabbedPlayback = false;
		grabbedTimelineMasterPlayback = false;
		grabbedZoomBar = false;
		grabbedZoomBarResizeLeft = false;
		grabbedZoomBarResizeRight = false;
		grabbedExportBarMove = false;
		grabbedExportBarResizeLeft = false;
		grabbedExportBarResizeRight = false;
		clearExportBarGrabOrigin();
		dragSelectOrigin = null;
		repositioningKeyframeTrack = -1;
		repositioningActorId = null;
		repositionOrigTrackIndex = -1;
		repositionOrigActorIndex = -1;
		trackDisabledButtonDrag = false;
		pendingStepBackwardsTicks = 0;
		openCreateKeyframeAtTickTrack = -1;
		createKeyframeWithPopup = null;
		TRANSPORT_CLICK_LATCH.reset();
		transportMouseDownLastFrame = false;
		TimelineDragHandler.resetInteractionState();
		TimelineContextMenu.resetPopupState();
		TimelineSceneModals.resetModalState();
	}

	static void renderKeyframeElements(float x, float contentY, int cursorTicks, int middleX, @Nullable ReplayAudioOverview audioOverview) {
		TimelineTrackRenderer.renderKeyframeElements(x, contentY, cursorTicks, middleX, audioOverview);
	}

	public static boolean detailTimelineOpen() {
		if (detailTimelineOpen == null) {
			detailTimelineOpen = FlashReplay.getConfig().editorUI.detailTimelineDefaultOpen;
		}
		return detailTimelineOpen;
	}

	/** @return whether the detail timeline is open after the toggle */
	public static boolean toggleDetailTimeline() {
		detailTimelineOpen = !detailTimelineOpen();
		return detailTimelineOpen;
	}

	public static float[] replayTickSpeeds() {
		return REPLAY_TICK_SPEEDS;
	}

	// ==== Geometry ===============================================================================

	public static void setMousePos(float mouseX, float mouseY) {
		TimelineWindow.mouseX = mouseX;
		TimelineWindow.mouseY = mouseY;
	}

	public static float mouseX() { return mouseX; }
	public static float mouseY() { return mouseY; }

	public static void setGeometryRect(float x, float y, float width, float height) {
		TimelineWindow.x = x;
		TimelineWindow.y = y;
		TimelineWindow.width = width;
		TimelineWindow.height = height;
	}

	public static float x() { return x; }
	public static float y() { return y; }
	public static float width() { return width; }
	public static float height() { return height; }

	public static void setWidth(float width) {
		TimelineWindow.width = width;
	}

	/** primaryRowsOffsetY is the height of the header band, read back as {@link #middleY()}. */
	public static void setLayoutMetrics(int minorSeparatorHeight, int majorSeparatorHeight, int timestampHeight, int primaryRowsOffsetY, int middleX, int keyframeSize) {
		TimelineWindow.minorSeparatorHeight = minorSeparatorHeight;
		TimelineWindow.majorSeparatorHeight = majorSeparatorHeight;
		TimelineWindow.timestampHeight = timestampHeight;
		TimelineWindow.middleY = primaryRowsOffsetY;
		TimelineWindow.middleX = middleX;
		TimelineWindow.keyframeSize = keyframeSize;
	}

	public static int minorSeparatorHeight() { return minorSeparatorHeight; }
	public static int majorSeparatorHeight() { return majorSeparatorHeight; }
	public static int timestampHeight() { return timestampHeight; }
	public static int middleX() { return middleX; }
	public static int middleY() { return middleY; }
	public static int keyframeSize() { return keyframeSize; }

	/** Height of an actor header row: one row of the track list. */
	public static float headerHeight(float lineHeight) {
		return lineHeight;
	}

	public static void setTotalReplayTicks(int ticks) { totalReplayTicks = ticks; }
	public static int totalReplayTicks() { return totalReplayTicks; }
	public static void setMinTicks(int ticks) { minTicks = ticks; }
	public static int minTicks() { return minTicks; }
	public static void setAvailableTicks(float ticks) { availableTicks = ticks; }
	public static float availableTicks() { return availableTicks; }
	public static void setTimelineWidth(float width) { timelineWidth = width; }
	public static float timelineWidth() { return timelineWidth; }
	public static void setTimelineOffset(int offset) { timelineOffset = offset; }
	public static int timelineOffset() { return timelineOffset; }

	public static void setZoomBarGeometry(int height, float min, float max, boolean expanded, boolean hovered) {
		zoomBarHeight = height;
		zoomBarMin = min;
		zoomBarMax = max;
		zoomBarExpanded = expanded;
		zoomBarHovered = hovered;
	}

	public static int zoomBarHeight() { return zoomBarHeight; }
	public static float zoomBarMin() { return zoomBarMin; }
	public static float zoomBarMax() { return zoomBarMax; }
	public static boolean zoomBarExpanded() { return zoomBarExpanded; }
	public static boolean zoomBarHovered() { return zoomBarHovered; }

	public static void setHoveredControls(boolean any, boolean skipBackwards, boolean slowDown, boolean pause, boolean fastForwards, boolean skipForwards) {
		hoveredControls = any;
		hoveredSkipBackwards = skipBackwards;
		hoveredSlowDown = slowDown;
		hoveredPause = pause;
		hoveredFastForwards = fastForwards;
		hoveredSkipForwards = skipForwards;
	}

	public static void setLastRenderNanos(long nanos) { lastRenderNanos = nanos; }
	public static long lastRenderNanos() { return lastRenderNanos; }
	public static void setRenderDeltaNanos(long nanos) { renderDeltaNanos = nanos; }
	public static long renderDeltaNanos() { return renderDeltaNanos; }
	public static void setRulerRightHovered(boolean hovered) { rulerRightHovered = hovered; }
	public static boolean rulerRightHovered() { return rulerRightHovered; }
	public static void setHelpOpenLastFrame(boolean open) { helpOpenLastFrame = open; }
	public static boolean helpOpenLastFrame() { return helpOpenLastFrame; }

	// ==== Drag state =============================================================================

	public static void setGrabbedPlayback(boolean grabbed) { grabbedPlayback = grabbed; }
	public static boolean grabbedPlayback() { return grabbedPlayback; }
	public static void setGrabbedTimelineMasterPlayback(boolean grabbed) { grabbedTimelineMasterPlayback = grabbed; }
	public static boolean grabbedTimelineMasterPlayback() { return grabbedTimelineMasterPlayback; }
	public static void setGrabbedZoomBar(boolean grabbed) { grabbedZoomBar = grabbed; }
	public static boolean grabbedZoomBar() { return grabbedZoomBar; }
	public static void setGrabbedZoomBarResizeLeft(boolean grabbed) { grabbedZoomBarResizeLeft = grabbed; }
	public static boolean grabbedZoomBarResizeLeft() { return grabbedZoomBarResizeLeft; }
	public static void setGrabbedZoomBarResizeRight(boolean grabbed) { grabbedZoomBarResizeRight = grabbed; }
	public static boolean grabbedZoomBarResizeRight() { return grabbedZoomBarResizeRight; }
	public static void setGrabbedExportBarMove(boolean grabbed) { grabbedExportBarMove = grabbed; }
	public static boolean grabbedExportBarMove() { return grabbedExportBarMove; }
	public static void setGrabbedExportBarResizeLeft(boolean grabbed) { grabbedExportBarResizeLeft = grabbed; }
	public static boolean grabbedExportBarResizeLeft() { return grabbedExportBarResizeLeft; }
	public static void setGrabbedExportBarResizeRight(boolean grabbed) { grabbedExportBarResizeRight = grabbed; }
	public static boolean grabbedExportBarResizeRight() { return grabbedExportBarResizeRight; }

	public static void setDragStart(float mouseX, float mouseY) {
		dragStartMouseX = mouseX;
		dragStartMouseY = mouseY;
	}

	public static float dragStartMouseX() { return dragStartMouseX; }
	public static float dragStartMouseY() { return dragStartMouseY; }
	public static void setDragStartMouseY(float mouseY) { dragStartMouseY = mouseY; }
	public static void setDraggingMouseButton(int button) { draggingMouseButton = button; }
	public static int draggingMouseButton() { return draggingMouseButton; }
	public static void setDragSelectOrigin(@Nullable Vector2f origin) { dragSelectOrigin = origin; }
	public static @Nullable Vector2f dragSelectOrigin() { return dragSelectOrigin; }
	public static void setZoomMinBeforeDrag(double zoomMin) { zoomMinBeforeDrag = zoomMin; }
	public static void setZoomMaxBeforeDrag(double zoomMax) { zoomMaxBeforeDrag = zoomMax; }
	public static double zoomMinBeforeDrag() { return zoomMinBeforeDrag; }
	public static double zoomMaxBeforeDrag() { return zoomMaxBeforeDrag; }

	/** Snapshot of the export range at grab time, restored when Escape cancels the drag. */
	public static void armExportBarGrabOrigin(int start, int end) {
		exportBarGrabOrigStart = start;
		exportBarGrabOrigEnd = end;
	}

	public static void clearExportBarGrabOrigin() {
		exportBarGrabOrigStart = -1;
		exportBarGrabOrigEnd = -1;
	}

	public static int exportBarGrabOrigStart() { return exportBarGrabOrigStart; }
	public static int exportBarGrabOrigEnd() { return exportBarGrabOrigEnd; }
	public static void setExportBarMoveGrabTick(int tick) { exportBarMoveGrabTick = tick; }
	public static int exportBarMoveGrabTick() { return exportBarMoveGrabTick; }
	public static void setRepositioningKeyframeTrack(int track) { repositioningKeyframeTrack = track; }
	public static int repositioningKeyframeTrack() { return repositioningKeyframeTrack; }
	public static void setRepositioningActorId(@Nullable UUID actorId) { repositioningActorId = actorId; }
	public static @Nullable UUID repositioningActorId() { return repositioningActorId; }
	public static void setRepositionOrigTrackIndex(int index) { repositionOrigTrackIndex = index; }
	public static int repositionOrigTrackIndex() { return repositionOrigTrackIndex; }
	public static void setRepositionOrigActorIndex(int index) { repositionOrigActorIndex = index; }
	public static int repositionOrigActorIndex() { return repositionOrigActorIndex; }
	public static void setTrackDisabledButtonDrag(boolean drag) { trackDisabledButtonDrag = drag; }
	public static boolean trackDisabledButtonDrag() { return trackDisabledButtonDrag; }
	public static void setTrackDisabledButtonDragValue(boolean value) { trackDisabledButtonDragValue = value; }
	public static boolean trackDisabledButtonDragValue() { return trackDisabledButtonDragValue; }

	public static void setEditingKeyframe(int track, int tick) {
		editingKeyframeTrack = track;
		editingKeyframeTick = tick;
	}

	public static int editingKeyframeTrack() { return editingKeyframeTrack; }
	public static int editingKeyframeTick() { return editingKeyframeTick; }
	public static int pendingStepBackwardsTicks() { return pendingStepBackwardsTicks; }
	public static void addPendingStepBackwardsTicks(int ticks) { pendingStepBackwardsTicks += ticks; }
	public static void setPendingStepBackwardsTicks(int ticks) { pendingStepBackwardsTicks = ticks; }

	// ==== Create-keyframe popup ==================================================================

	public static void setOpenCreateKeyframeAtTickTrack(int track) { openCreateKeyframeAtTickTrack = track; }
	public static int openCreateKeyframeAtTickTrack() { return openCreateKeyframeAtTickTrack; }
	public static void setCreateKeyframeAtTick(int tick) { createKeyframeAtTick = tick; }
	public static int createKeyframeAtTick() { return createKeyframeAtTick; }

	public static void setCreateKeyframeWithPopup(KeyframeType.KeyframeCreatePopup<?> popup, int tick) {
		createKeyframeWithPopup = popup;
		createKeyframeWithPopupTick = tick;
	}

	public static @Nullable KeyframeType.KeyframeCreatePopup<?> createKeyframeWithPopup() { return createKeyframeWithPopup; }
	public static int createKeyframeWithPopupTick() { return createKeyframeWithPopupTick; }

	/**
	 * Called after the track rows when no track is still showing the creator popup: the pending
	 * creator is dropped and new keyframes are created at the hovered tick.
	 */
	public static void resetCreateKeyframePopupState(int hoverTick) {
		createKeyframeWithPopup = null;
		createKeyframeWithPopupTick = hoverTick;
	}

	// ==== Transport click latch ==================================================================

	public static void beginTransportClickFrame() {
		TRANSPORT_CLICK_LATCH.beginFrame();
	}

	public static boolean consumeTransportClickPress(String id, boolean pressed, boolean anyMouseDown) {
		boolean clicked = TRANSPORT_CLICK_LATCH.consumePressed(id, pressed, anyMouseDown);
		if (clicked) runtimeSmokeTransportClickSerial++;
		return clicked;
	}

	public static void recordTransportMouseDown(boolean anyMouseDown) {
		transportMouseDownLastFrame = anyMouseDown;
	}

	public static void releaseTransportClickIfNoMouseDown(boolean anyMouseDown) {
		TRANSPORT_CLICK_LATCH.releaseIfNoMouseDown(anyMouseDown);
	}

	/** True on the first frame a mouse button is down after a frame with none down. */
	public static boolean transportMouseDownStarted(boolean anyMouseDown) {
		return anyMouseDown && !transportMouseDownLastFrame;
	}

	public static boolean transportPressActive() {
		return TRANSPORT_CLICK_LATCH.hasActivePress();
	}

	// ==== Runtime smoke probes ===================================================================

	/** The last recorded state of one transport button. */
	public record RuntimeSmokeTransportProbe(
		String id, float x, float y, float size, float mouseX, float mouseY,
		boolean hovered, boolean rawClicked, boolean geometryPressed, boolean clicked,
		boolean leftMouseDown, boolean rightMouseDown, int clickSerial, @Nullable String activePressId
	) {
		static RuntimeSmokeTransportProbe none() {
			return new RuntimeSmokeTransportProbe("none", 0f, 0f, 0f, 0f, 0f, false, false, false, false, false, false, 0, null);
		}

		public String describe() {
			return "id=" + id + ", rect=(" + x + "," + y + "," + size + "), mouse=(" + mouseX + "," + mouseY + ")"
				+ ", hovered=" + hovered + ", rawClicked=" + rawClicked + ", geometryPressed=" + geometryPressed
				+ ", clicked=" + clicked + ", left=" + leftMouseDown + ", right=" + rightMouseDown
				+ ", clickSerial=" + clickSerial + ", activePress=" + activePressId;
		}
	}

	public static void recordRuntimeSmokeTransportProbe(String id, float x, float y, float size, float mouseX, float mouseY,
		boolean hovered, boolean rawClicked, boolean geometryPressed, boolean clicked, boolean left, boolean right) {
		RuntimeSmokeTransportProbe probe = new RuntimeSmokeTransportProbe(id, x, y, size, mouseX, mouseY, hovered, rawClicked,
			geometryPressed, clicked, left, right, runtimeSmokeTransportClickSerial, TRANSPORT_CLICK_LATCH.activePressIdForDiagnostics());
		RUNTIME_SMOKE_TRANSPORT_PROBES.put(id, probe);
		// The reported probe follows the button under the mouse; with none hovered, the last one.
		if (hovered || clicked || runtimeSmokeTransportProbe == null || !runtimeSmokeTransportProbe.hovered()
			|| runtimeSmokeTransportProbe.id().equals(id)) {
			runtimeSmokeTransportProbe = probe;
		}
	}

	public static RuntimeSmokeTransportProbe runtimeSmokeTransportProbe() {
		return runtimeSmokeTransportProbe == null ? RuntimeSmokeTransportProbe.none() : runtimeSmokeTransportProbe;
	}

	/** Centre of the transport button with that ImGui id, or null before it was drawn. */
	public static @Nullable Vector2f runtimeSmokeTransportCenter(String id) {
		RuntimeSmokeTransportProbe probe = RUNTIME_SMOKE_TRANSPORT_PROBES.get(id);
		if (probe == null) return null;
		return new Vector2f(probe.x() + probe.size() / 2f, probe.y() + probe.size() / 2f);
	}

	public static @Nullable Vector2f runtimeSmokeTransportPlayPauseCenter() {
		return runtimeSmokeTransportCenter("##TransportPause");
	}

	public static void beginRuntimeSmokeKeyframeProbeFrame() {
		RUNTIME_SMOKE_KEYFRAME_CENTERS.clear();
		runtimeSmokeKeyframeFrames++;
	}

	public static void recordRuntimeSmokeKeyframeProbe(int track, int tick, float centerX, float centerY, int keyframeSize) {
		RUNTIME_SMOKE_KEYFRAME_CENTERS.put(keyframeProbeKey(track, tick), new Vector2f(centerX, centerY));
	}

	public static RuntimeSmokeKeyframeProbe runtimeSmokeKeyframeProbe() {
		// The visible tick window and the dragged track tell why an expected marker was not drawn.
		EditorState state = editorState;
		int[] visible = state == null ? new int[]{0, totalReplayTicks}
			: TimelineRangeSync.zoomWindowTicks(state.zoomMin, state.zoomMax, totalReplayTicks);
		int grabbedTrack = TimelineDragHandler.isGrabbed() ? TimelineDragHandler.grabbedKeyframeTrack() : -1;
		return new RuntimeSmokeKeyframeProbe(runtimeSmokeKeyframeFrames, RUNTIME_SMOKE_KEYFRAME_CENTERS.size(),
			visible[0], visible[1], grabbedTrack);
	}

	public static @Nullable Vector2f runtimeSmokeKeyframeProbeCenter(int track, int tick) {
		Vector2f center = RUNTIME_SMOKE_KEYFRAME_CENTERS.get(keyframeProbeKey(track, tick));
		return center == null ? null : new Vector2f(center);
	}

	public static boolean hasRuntimeSmokeRenderedTimeline() {
		return runtimeSmokeRenderedTimeline;
	}

	private static long keyframeProbeKey(int track, int tick) {
		return ((long) track << 32) | (tick & 0xFFFFFFFFL);
	}

	/** How many keyframe markers the last timeline frame drew, over which tick window. */
	public record RuntimeSmokeKeyframeProbe(int frames, int renderedMarkers, int visibleStartTick, int visibleEndTick, int grabbedTrack) {
		public String describe() {
			return "frames=" + frames + ", renderedMarkers=" + renderedMarkers + ", visibleTicks=" + visibleStartTick
				+ ".." + visibleEndTick + ", grabbedTrack=" + grabbedTrack;
		}
	}
}
