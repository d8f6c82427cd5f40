/*
 * Draws the "Visuals" ImGui editor window for the active replay, reading the replay's EditorState
 * and its ReplayVisuals and changing those fields in place, with markDirty after each change.
 * render is the entry point: it draws the look library, then the mood, world and composition
 * sections, then colour grade and interface layers, which SIMPLE studio mode hides. Two switch
 * helpers keyed by StudioMode decide which sections are shown and which start expanded. Keyframes
 * are added either one at a time through addKeyframe or as a batch through keyframeMood and
 * pushBatchedKeyframes. Both take the editor state's write stamp, pick a track with
 * findWritableTrackIndex and record undoable history on the current scene.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.combo_options.AspectRatio;
import com.mivefen.flashreplay.combo_options.LetterboxRatio;
import com.mivefen.flashreplay.combo_options.Sizing;
import com.mivefen.flashreplay.combo_options.StudioMode;
import com.mivefen.flashreplay.combo_options.WeatherOverride;
import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIBreadcrumb;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.editor.ui.ReplayUICombo;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;
import com.mivefen.flashreplay.editor.ui.ReplayUISlider;
import com.mivefen.flashreplay.exporting.profile.FlashReplayExtrasConfig;
import com.mivefen.flashreplay.keyframe.Keyframe;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.impl.FOVKeyframe;
import com.mivefen.flashreplay.keyframe.impl.TimeOfDayKeyframe;
import com.mivefen.flashreplay.keyframe.impl.WeatherKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.record.ReplayMetadata;
import com.mivefen.flashreplay.state.EditorScene;
import com.mivefen.flashreplay.state.EditorSceneHistoryAction;
import com.mivefen.flashreplay.state.EditorSceneHistoryEntry;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.state.KeyframeTrack;
import com.mivefen.flashreplay.visuals.InterfaceLayerRegistry;
import com.mivefen.flashreplay.visuals.LetterboxRenderer;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;
import imgui.lordbanana.flag.ImGuiWindowFlags;
import imgui.lordbanana.type.ImBoolean;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.I18n;

public class VisualsWindow {

	/**
	 * Shared open flag handed to ImGui.begin, so the window's close button clears it and render
	 * stops drawing until something sets it true again; it starts true.
	 */
	private static final ImBoolean OPEN = new ImBoolean(true);

	/**
	 * Icon glyph strings shown in the section card headers.
	 */
	private static final String ICON_INTERFACE_LAYERS = "\uE53b";
	private static final String ICON_SCENE_WORLD = "\uE80B";
	private static final String ICON_MOOD = "\uE429";
	private static final String ICON_COMPOSITION = "\uE3C2";

	/**
	 * Bounds for clampCustomFov, which every FOV edit from this window passes through; the step is
	 * what the - and + buttons add or subtract.
	 */
	private static final float CUSTOM_FOV_MIN = 1.0F;
	private static final float CUSTOM_FOV_MAX = 110.0F;
	private static final float CUSTOM_FOV_STEP = 1.0F;

	/**
	 * Returns the shared flag itself rather than a copy of its value, so callers can both read and
	 * set the window's visibility through it.
	 */
	public static ImBoolean open() {
		return OPEN;
	}

	/**
	 * Keys for sectionVisible and sectionDefaultOpen. Both are switch expressions with no default
	 * branch, so a new constant will not compile until each switch handles it.
	 */
	enum Section {
		LOOKS, MOOD, WORLD, COMPOSITION, COLOR_GRADE, INTERFACE
	}

	/**
	 * Section visibility by studio mode: colour grade and interface layers are
	 * hidden in simple mode.
	 */
	static boolean sectionVisible(StudioMode mode, Section section) {
		// render only consults this for COLOR_GRADE and INTERFACE; the other four sections are
		// drawn in every mode.
		return switch (section) {
			case LOOKS, MOOD, WORLD, COMPOSITION -> true;
			case COLOR_GRADE, INTERFACE -> mode != StudioMode.SIMPLE;
		};
	}

	/**
	 * LOOKS and MOOD start expanded in every mode, WORLD and COMPOSITION only in DIRECTOR,
	 * COLOR_GRADE only in PRO, and INTERFACE never. For example, in PRO mode world and composition
	 * start collapsed while colour grade starts open.
	 */
	static boolean sectionDefaultOpen(StudioMode mode, Section section) {
		return switch (section) {
			case LOOKS, MOOD -> true;
			case WORLD, COMPOSITION -> mode == StudioMode.DIRECTOR;
			case COLOR_GRADE -> mode == StudioMode.PRO;
			case INTERFACE -> false;
		};
	}

	/**
	 * Both early returns happen before ImGui.begin, so no begin/end pair is left open when there
	 * is no replay server or the window is closed.
	 */
	public static void render() {
		var replayServer = FlashReplay.getReplayServer();
		if (replayServer == null) return;
		if (!OPEN.get()) return;
		ReplayMetadata metadata = replayServer.getMetadata();
		// The editor state is looked up by the replay identifier from the server's metadata, so
		// each replay keeps its own visuals and history.
		EditorState editorState = EditorStateManager.get(metadata.replayIdentifier);
		ReplayVisuals visuals = editorState.replayVisuals;
		StudioMode studioMode = FlashReplay.getConfig().interfaceOptions.studioMode();

		// The text after "###" is the ImGui ID, so the window keeps its position and state when
		// the translated title changes.
		if (ImGui.begin(I18n.get("flashreplay.visuals") + "###Visuals", OPEN, ImGuiWindowFlags.NoFocusOnAppearing)) {
			ReplayUIBreadcrumb.render();

			// Look presets come first, above the other sections
			VisualsLookLibrary.render(editorState, visuals, sectionDefaultOpen(studioMode, Section.LOOKS));

			// The order of these calls is the top-to-bottom order of the sections in the window.
			renderMoodSection(editorState, replayServer, visuals, studioMode);
			renderWorldSection(editorState, replayServer, visuals, studioMode);
			renderCompositionSection(editorState, visuals, studioMode);
			if (sectionVisible(studioMode, Section.COLOR_GRADE)) {
				VisualsColorGrade.render(editorState, visuals, sectionDefaultOpen(studioMode, Section.COLOR_GRADE));
			}
			if (sectionVisible(studioMode, Section.INTERFACE)) {
				renderInterfaceLayersSection(editorState, visuals);
			}
		}
		// ImGui.end runs whether or not begin reported the window as visible, as ImGui requires
		// after every begin.
		ImGui.end();
	}

	/**
	 * Mood section: time of day, night vision, weather, FOV, camera roll, fog and camera shake.
	 */
	private static void renderMoodSection(EditorState editorState, ReplayServer replayServer,
										  ReplayVisuals visuals, StudioMode studioMode) {
		// endBrandedSection is called on the collapsed path as well as at the end of the method,
		// so each beginBrandedSectionCard is always matched.
		boolean open = ImGuiHelper.beginBrandedSectionCard(
				"Visuals_Mood", I18n.get("flashreplay.visuals.mood"), ICON_MOOD, sectionDefaultOpen(studioMode, Section.MOOD));
		if (!open) {
			ImGuiHelper.endBrandedSection();
			return;
		}

		// Time of day
		ImGuiHelper.separatorWithText(I18n.get("flashreplay.visuals.mood.time_of_day"));
		// Keyframing is only available while the matching override is on
		if (VisualsInlineControls.keyframeButton("TimeKeyframe", visuals.overrideTimeOfDay >= 0L,
				I18n.get("flashreplay.add_time_keyframe"),
				I18n.get("flashreplay.visuals.mood.keyframe_needs_override", I18n.get("flashreplay.visuals.overrides.override_time")))) {
			// The button's enabled condition is overrideTimeOfDay >= 0, where a negative value
			// means the override is off; the long is cast to int for the keyframe.
			addKeyframe(editorState, replayServer, new TimeOfDayKeyframe((int) visuals.overrideTimeOfDay));
		}
		VisualsTimeAndRoll.renderTimeAndNightVision(editorState, visuals);

		// Weather
		ImGuiHelper.separatorWithText(I18n.get("flashreplay.weather"));
		// Enabled only while a weather override other than NONE is selected, since a NONE weather
		// keyframe would record nothing.
		if (VisualsInlineControls.keyframeButton("WeatherKeyframe", visuals.overrideWeatherMode != WeatherOverride.NONE,
				I18n.get("flashreplay.add_weather_keyframe"),
				I18n.get("flashreplay.visuals.mood.keyframe_needs_weather"))) {
			addKeyframe(editorState, replayServer, new WeatherKeyframe(visuals.overrideWeatherMode));
		}
		ImGui.setNextItemWidth(VisualsLayout.controlWidth());
		// enumCombo returns the selected constant; the state is marked dirty only when that
		// constant differs from the stored one.
		WeatherOverride newWeatherMode = ReplayUICombo.enumCombo("##Visuals_Mood_Weather", visuals.overrideWeatherMode);
		if (newWeatherMode != visuals.overrideWeatherMode) {
			visuals.overrideWeatherMode = newWeatherMode;
			editorState.markDirty();
		}

		// FOV
		ImGuiHelper.separatorWithText(I18n.get("flashreplay.fov"));
		if (VisualsInlineControls.keyframeButton("FovKeyframe", visuals.overrideFov,
				I18n.get("flashreplay.add_fov_keyframe"),
				I18n.get("flashreplay.visuals.mood.keyframe_needs_override", I18n.get("flashreplay.visuals.overrides.override_fov")))) {
			// seededFovAmount may first write the configured default into visuals when no custom
			// FOV has been set, then keys that value.
			addKeyframe(editorState, replayServer, new FOVKeyframe(seededFovAmount(visuals)));
		}
		renderFovControls(editorState, visuals);

		// Camera roll
		ImGuiHelper.separatorWithText(I18n.get("flashreplay.camera_roll"));
		VisualsTimeAndRoll.renderRoll(editorState, visuals);

		// Fog
		if (ImGui.treeNode(I18n.get("flashreplay.visuals.mood.fog") + "###Visuals_Mood_Fog")) {
			VisualsFog.render(editorState, replayServer, visuals);
			ImGui.treePop();
		}

		// Camera shake
		if (ImGui.treeNode(I18n.get("flashreplay.visuals.mood.camera_shake") + "###Visuals_Mood_CameraShake")) {
			VisualsCameraShake.render(editorState, replayServer, visuals);
			ImGui.treePop();
		}

		// Batch-key every active mood override (director tools only)
		if (StudioModeLayout.showsDirectorTools(studioMode)) {
			ImGui.spacing();
			renderKeyframeMoodButton(editorState, replayServer, visuals);
		}
		ImGuiHelper.endBrandedSection();
	}

	/**
	 * Button that keyframes every active mood override at the current tick in one undo step;
	 * disabled while no override is on.
	 */
	private static void renderKeyframeMoodButton(EditorState editorState, ReplayServer replayServer,
												 ReplayVisuals visuals) {
		// The disabled flag is read once so beginDisabled and endDisabled stay paired even if a
		// click changes overrides this frame.
		boolean anyOverride = anyMoodOverrideEnabled(visuals);
		if (!anyOverride) ImGui.beginDisabled();
		boolean clicked = ReplayUIButtons.primaryButton(I18n.get("flashreplay.visuals.mood.keyframe_all"));
		if (!anyOverride) ImGui.endDisabled();
		// AllowWhenDisabled lets the tooltip explain why the button is greyed out while it is
		// disabled.
		ImGuiHelper.tooltip(anyOverride
				? I18n.get("flashreplay.visuals.mood.keyframe_all.tooltip")
				: I18n.get("flashreplay.visuals.mood.keyframe_all.disabled"), ImGuiHoveredFlags.AllowWhenDisabled);
		// Checking anyOverride again keeps a click from keyframing when the button was disabled.
		if (clicked && anyOverride) {
			// The tick is read once so every keyframe in the batch and the feedback message use
			// the same value.
			int tick = replayServer.getReplayTick();
			int added = keyframeMood(editorState, tick, visuals);
			ReplayUI.setInfoOverlayShort(
					I18n.get("flashreplay.visuals.mood.keyframe_all.feedback", added, tick));
		}
	}

	/** True when at least one mood override currently tints the scene. */
	static boolean anyMoodOverrideEnabled(ReplayVisuals visuals) {
		// Mirrors the conditions in collectMoodKeyframes, except that fog and fog colour each
		// enable this check but share one fog keyframe there. For example, with only the fog
		// colour override on this returns true and the batch writes exactly one keyframe.
		return visuals.overrideTimeOfDay >= 0
				|| visuals.overrideWeatherMode != WeatherOverride.NONE
				|| visuals.overrideFov
				|| visuals.overrideFog
				|| visuals.overrideFogColour
				|| visuals.overrideCameraShake;
	}

	/**
	 * Keyframes for the currently enabled mood overrides, one per override; disabled overrides contribute nothing.
	 */
	private static List<Keyframe> collectMoodKeyframes(ReplayVisuals visuals) {
		// At most one keyframe per branch below, so the list holds between zero and five entries.
		List<Keyframe> keyframes = new ArrayList<>();
		if (visuals.overrideTimeOfDay >= 0L) {
			keyframes.add(new TimeOfDayKeyframe((int) visuals.overrideTimeOfDay));
		}
		if (visuals.overrideWeatherMode != WeatherOverride.NONE) {
			keyframes.add(new WeatherKeyframe(visuals.overrideWeatherMode));
		}
		if (visuals.overrideFov) {
			keyframes.add(new FOVKeyframe(seededFovAmount(visuals)));
		}
		// Fog density and fog colour overrides are keyed together by one fog keyframe, so enabling
		// both still adds a single entry.
		if (visuals.overrideFog || visuals.overrideFogColour) {
			keyframes.add(VisualsFog.buildKeyframe(visuals));
		}
		if (visuals.overrideCameraShake) {
			keyframes.add(VisualsCameraShake.buildKeyframe(visuals));
		}
		return keyframes;
	}

	/**
	 * Writes every currently-overriding mood keyframe in ONE batched history entry at the given tick. Creates a track if needed. Mutates
	 * nothing when no override is enabled. 
	 * 
	 * @return the number of keyframes written
	 */
	private static int keyframeMood(EditorState editorState, int tick, ReplayVisuals visuals) {
		List<Keyframe> keyframes = collectMoodKeyframes(visuals);
		// Returning before acquireWrite means an empty batch never takes the write lock or pushes
		// an empty history entry.
		if (keyframes.isEmpty()) return 0;

		// The write stamp is passed to getCurrentScene and must be released in the finally block,
		// even if building the history entry throws.
		long stamp = editorState.acquireWrite();
		try {
			EditorScene scene = editorState.getCurrentScene(stamp);
			pushBatchedKeyframes(scene, tick, keyframes,
					I18n.get("flashreplay.visuals.mood.keyframe_all.history"));
			editorState.markDirty();
		} finally {
			editorState.release(stamp);
		}
		// The count is what the feedback message shows; with time, weather and FOV overrides on,
		// it is 3.
		return keyframes.size();
	}

	/**
	 * Records a batch of keyframe writes at one tick as exactly ONE {@link EditorSceneHistoryEntry}, so one undo reverses the whole batch. 
	 * <p>
	 * A type that already has a writable track is written there (overwriting any old keyframe at the tick); otherwise a new track is appended and the keyframe is recorded as a track-add followed by the key-add, so a single undo removes both.
	 */
	static void pushBatchedKeyframes(EditorScene scene, int tick,
									 List<Keyframe> keyframes, String description) {
		// undo and redo are filled in step, one pass over the batch, and become the lists of a
		// single history entry.
		List<EditorSceneHistoryAction> undo = new ArrayList<>();
		List<EditorSceneHistoryAction> redo = new ArrayList<>();
		int appendedTracks = 0;

		for (Keyframe keyframe : keyframes) {
			KeyframeType<?> type = keyframe.keyframeType();
			int trackIndex = findWritableTrackIndex(scene, type);

			if (trackIndex >= 0) {
				KeyframeTrack track = scene.keyframeTracks.get(trackIndex);
				// A keyframe already at this tick is stored as a copy in the undo action so undo
				// can restore it; with none present, undo removes the tick instead.
				Keyframe old = track.keyframesByTick.get(tick);
				if (old != null) {
					undo.add(new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, old.copy()));
				} else {
					undo.add(new EditorSceneHistoryAction.RemoveKeyframe(type, trackIndex, tick));
				}
				// Redo holds the new keyframe object itself, not a copy.
				redo.add(new EditorSceneHistoryAction.SetKeyframe(type, trackIndex, tick, keyframe));
			} else {
				// Every append lands at the end, so successive indices are baseSize + k. Prepend the undo so it removes the newest track first, then work back
				int newTrackIndex = scene.keyframeTracks.size() + appendedTracks;
				appendedTracks++;
				redo.add(new EditorSceneHistoryAction.AddTrack(type, newTrackIndex));
				redo.add(new EditorSceneHistoryAction.SetKeyframe(type, newTrackIndex, tick, keyframe));
				undo.add(0, new EditorSceneHistoryAction.RemoveTrack(type, newTrackIndex));
			}
		}

		// The whole batch becomes one history entry with the caller's description, so one undo
		// step reverses every write above.
		scene.push(new EditorSceneHistoryEntry(undo, redo, description));
	}

	/**
	 * The track an "add keyframe" may write into: prefers an enabled track of the type; otherwise takes a disabled track so a
	 * repeated add can never create a second track of the same type. Returns -1 only when no track of the type exists yet.
	 */
	static int findWritableTrackIndex(EditorScene scene, KeyframeType<?> type) {
		// Types are compared by identity. Example: for tracks [FOV disabled, Weather, FOV enabled]
		// and the FOV type the result is 2; if only the disabled FOV track at 0 existed it would
		// be 0.
		int fallback = -1;
		for (int i = 0; i < scene.keyframeTracks.size(); i++) {
			KeyframeTrack track = scene.keyframeTracks.get(i);
			if (track.keyframeType != type) continue;
			if (track.enabled) return i; // best match, a live track
			if (fallback < 0) fallback = i; // remember a disabled one in case no enabled track exists
		}
		return fallback;
	}

	/**
	 * Seeds the custom FOV from config while it is unset and returns the amount to key.
	 */
	private static float seededFovAmount(ReplayVisuals visuals) {
		// A negative amount marks the custom FOV as unset; the configured default is then stored
		// in visuals so later reads return the same value.
		if (visuals.overrideFovAmount < 0.0F) {
			visuals.overrideFovAmount = defaultCustomFov();
		}
		return visuals.overrideFovAmount;
	}

	/**
	 * Pins a value into 1 to 110; for example 0.5 becomes 1.0 and 120 becomes 110.
	 */
	static float clampCustomFov(float fov) {
		return Math.max(CUSTOM_FOV_MIN, Math.min(CUSTOM_FOV_MAX, fov));
	}

	private static float defaultCustomFov() {
		// The configured default is clamped too, so a configured 130 yields 110.
		return clampCustomFov(FlashReplay.getConfig().internal.defaultOverrideFov);
	}
	/**
	 * The checkbox returns true on click, and the override flag is flipped here. The level
	 * renderer is asked to update so the view reflects the change, and the editor stays collapsed
	 * while the override is off.
	 */
	private static void renderFovControls(EditorState editorState, ReplayVisuals visuals) {
		if (ReplayUICheckbox.render("##Visuals_Mood_OverrideFov",
				I18n.get("flashreplay.visuals.overrides.override_fov"), visuals.overrideFov)) {
			visuals.overrideFov = !visuals.overrideFov;
			Minecraft.getInstance().levelRenderer.needsUpdate();
			editorState.markDirty();
		}
		if (!visuals.overrideFov) return;

		// A stored amount outside the range is written back clamped, so a stored 150 is saved as
		// 110 before the editor draws.
		float current = seededFovAmount(visuals);
		float clamped = clampCustomFov(current);
		if (current != clamped) {
			setCustomFov(editorState, visuals, clamped);
		}

		if (VisualsLayout.beginPropertyGrid("##Visuals_Mood_FovGrid")) {
			ReplayUIPropertyGrid.row(I18n.get("flashreplay.fov"),
					() -> renderCustomFovEditor(editorState, visuals, clamped));
			ReplayUIPropertyGrid.end();
		}
		ImGui.textDisabled(I18n.get("flashreplay.visuals.mood.fov_ticks"));
	}

	private static void renderCustomFovEditor(EditorState editorState, ReplayVisuals visuals, float currentFov) {
		// A one-element array lets inputFloat write the typed value back. currentFov is then
		// updated locally, so a button pressed later in the same frame steps from the new value,
		// for example 200 typed and then stored as 110.
		float[] input = {currentFov};
		ImGui.setNextItemWidth(ReplayUI.scaleUi(56));
		if (ImGuiHelper.inputFloat("##Visuals_Mood_FovInput", input)) {
			setCustomFov(editorState, visuals, input[0]);
			currentFov = clampCustomFov(input[0]);
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.mood.fov_control.tooltip"));

		ReplayUIButtons.sameLineIfFits("-##Visuals_Mood_FovDecrement");
		if (ReplayUIButtons.secondarySmallButton("-##Visuals_Mood_FovDecrement")) {
			// Stepping below the minimum is clamped, so at 1 the - button leaves the value at 1.
			setCustomFov(editorState, visuals, currentFov - CUSTOM_FOV_STEP);
			currentFov = clampCustomFov(currentFov - CUSTOM_FOV_STEP);
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.mood.fov_step_down.tooltip"));

		ReplayUIButtons.sameLineIfFits("+##Visuals_Mood_FovIncrement");
		if (ReplayUIButtons.secondarySmallButton("+##Visuals_Mood_FovIncrement")) {
			setCustomFov(editorState, visuals, currentFov + CUSTOM_FOV_STEP);
			currentFov = clampCustomFov(currentFov + CUSTOM_FOV_STEP);
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.mood.fov_step_up.tooltip"));

		String resetLabel = I18n.get("flashreplay.visuals.mood.fov_reset") + "##Visuals_Mood_FovReset";
		ReplayUIButtons.sameLineIfFits(resetLabel);
		if (ReplayUIButtons.secondarySmallButton(resetLabel)) {
			// Reset stores the clamped config default rather than clearing the field to unset.
			setCustomFov(editorState, visuals, defaultCustomFov());
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.mood.fov_reset.tooltip"));
	}

	private static void setCustomFov(EditorState editorState, ReplayVisuals visuals, float fov) {
		// The write is skipped when the value is already within 0.01 of the stored amount and the
		// override is on; for example, a stored 70.004 and a request for 70 change nothing.
		float clamped = clampCustomFov(fov);
		if (Math.abs(visuals.overrideFovAmount - clamped) < 0.01F && visuals.overrideFov) return;
		visuals.setFov(clamped);
		editorState.markDirty();
	}

	/**
	 * World section: layer visibility, render filters, server resource pack and hidden entities.
	 */
	private static void renderWorldSection(EditorState editorState, ReplayServer replayServer,
										   ReplayVisuals visuals, StudioMode studioMode) {
		// Same begin/end pairing as the mood section: a collapsed card still calls
		// endBrandedSection.
		boolean open = ImGuiHelper.beginBrandedSectionCard(
				"Visuals_World", I18n.get("flashreplay.visuals.world"), ICON_SCENE_WORLD, sectionDefaultOpen(studioMode, Section.WORLD));
		if (!open) {
			ImGuiHelper.endBrandedSection();
			return;
		}

		// Layer visibility
		VisualsWorldRendering.render(editorState, visuals);

		// "Everything hidden" is almost always a mistake, so surface it
		if (allWorldLayersHidden(visuals)) {
			ImGui.textWrapped(I18n.get("flashreplay.visuals.world.all_hidden"));
		}

		// Opens the render filter window
		if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.world.advanced_filters"))
				&& FlashReplay.getConfig().internal.openedWindows.add(WindowType.RENDER_FILTER.windowId())) {
			FlashReplay.getConfig().delayedSaveToDefaultFolder();
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.world.advanced_filters.tooltip"));

		// Advanced options
		if (ImGui.treeNode(I18n.get("flashreplay.visuals.world.advanced") + "###Visuals_World_Advanced")) {
			// Only usable when the replay has a server resource pack
			boolean hasServerPack = replayServer.hasServerResourcePack;
			// The checkbox is drawn disabled, not hidden, when the replay has no server resource
			// pack, and the tooltip says why.
			if (!hasServerPack) ImGui.beginDisabled();

			if (ReplayUICheckbox.render("##Visuals_World_DisableServerPack",
					I18n.get("flashreplay.disable_server_resource_packs"), visuals.disableServerResourcePack)) {
				visuals.disableServerResourcePack = !visuals.disableServerResourcePack;
				editorState.markDirty();
			}

			if (!hasServerPack) {
				ImGui.endDisabled();
				ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.world.no_server_pack"), ImGuiHoveredFlags.AllowWhenDisabled);
			}
			ImGui.treePop();
		}

		// Unhide-all, undo-less reset of the live hide state
		boolean hasHidden = !editorState.hideDuringExport.isEmpty();
		if (!hasHidden) ImGui.beginDisabled();
		boolean unhideClicked = ReplayUIButtons.dangerButton(
				I18n.get("flashreplay.unhide_all_entities"));
		if (!hasHidden) ImGui.endDisabled();
		ImGuiHelper.tooltip(hasHidden
				? I18n.get("flashreplay.unhide_all_entities.warning")
				: I18n.get("flashreplay.unhide_all_entities.none"), ImGuiHoveredFlags.AllowWhenDisabled);
		if (unhideClicked && hasHidden) {
			// The count is taken before clear so the feedback message can report how many entities
			// were unhidden.
			int unhidden = editorState.hideDuringExport.size();
			editorState.hideDuringExport.clear();
			editorState.markDirty();
			ReplayUI.setInfoOverlayShort(I18n.get("flashreplay.unhide_all_entities.feedback", unhidden));
		}
		ImGuiHelper.endBrandedSection();
	}

	/** Every world-layer flag off is almost always a mistake; drives the inline warning. */
	static boolean allWorldLayersHidden(ReplayVisuals visuals) {
		// Any one of these seven flags being true is enough to suppress the warning.
		return !visuals.renderBlocks && !visuals.renderEntities && !visuals.renderPlayers
				&& !visuals.renderParticles && !visuals.renderSky && !visuals.renderNametags
				&& !visuals.renderBeaconBeams;
	}

	/**
	 * Composition section: frame guides, safe frame, output framing and editor overlays.
	 */
	private static void renderCompositionSection(EditorState editorState, ReplayVisuals visuals,
												 StudioMode studioMode) {
		boolean open = ImGuiHelper.beginBrandedSectionCard(
				"Visuals_Composition", I18n.get("flashreplay.visuals.composition"), ICON_COMPOSITION, sectionDefaultOpen(studioMode, Section.COMPOSITION));
		if (!open) {
			ImGuiHelper.endBrandedSection();
			return;
		}

		// Frame guides in two columns
		ImGui.textUnformatted(I18n.get("flashreplay.visuals.composition.frame_guides"));
		// The second checkbox on each row goes to this x position via sameLine, giving two aligned
		// columns.
		float columnX = VisualsLayout.twoColumnGridStartX();
		if (ReplayUICheckbox.render("##Visuals_Comp_Thirds", I18n.get("flashreplay.rule_of_thirds_guide"),
				visuals.ruleOfThirdsGuide)) {
			visuals.ruleOfThirdsGuide = !visuals.ruleOfThirdsGuide;
			editorState.markDirty();
		}
		ImGui.sameLine(columnX);
		if (ReplayUICheckbox.render("##Visuals_Comp_Center", I18n.get("flashreplay.center_guide"),
				visuals.centerGuide)) {
			visuals.centerGuide = !visuals.centerGuide;
			editorState.markDirty();
		}

		// Safe frame settings live in the extras config; dimming only applies while the overlay is on
		boolean safeFrameOn = FlashReplayExtrasConfig.isSafeFrameOverlayEnabled();
		if (ReplayUICheckbox.render("##Visuals_Comp_SafeFrame",
				I18n.get("flashreplay.visuals.safe_frame_overlay"), safeFrameOn)) {
			FlashReplayExtrasConfig.setSafeFrameOverlayEnabled(!safeFrameOn);
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.safe_frame_overlay.tooltip"));

		ImGui.sameLine(columnX);
		// The dim setting is read and kept even while the overlay is off; the checkbox is only
		// disabled then.
		boolean dimOn = FlashReplayExtrasConfig.isSafeFrameDimOutsideEnabled();
		if (!safeFrameOn) ImGui.beginDisabled();
		if (ReplayUICheckbox.render("##Visuals_Comp_Dim",
				I18n.get("flashreplay.visuals.safe_frame_dim"), dimOn)) {
			FlashReplayExtrasConfig.setSafeFrameDimOutsideEnabled(!dimOn);
		}
		if (!safeFrameOn) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.safe_frame_dim.disabled_tooltip"),
					ImGuiHoveredFlags.AllowWhenDisabled);
		} else ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.safe_frame_dim.tooltip"));
		if (ReplayUICheckbox.render("##Visuals_Comp_SafeArea",
				I18n.get("flashreplay.safe_area_guide"), visuals.safeAreaGuide)) {
			visuals.safeAreaGuide = !visuals.safeAreaGuide;
			editorState.markDirty();
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.safe_area_guide.tooltip"));

		// Output framing
		if (VisualsLayout.beginPropertyGrid("##Visuals_Comp_OutputFraming")) {
			// Property-grid rows take lambdas, so each combo draws inside its labelled row.
			ReplayUIPropertyGrid.row(I18n.get("flashreplay.letterbox"), () -> {
				LetterboxRatio newRatio = ReplayUICombo.enumCombo("##Visuals_Comp_Letterbox", visuals.letterboxRatio);
				if (newRatio != visuals.letterboxRatio) {
					visuals.letterboxRatio = newRatio;
					editorState.markDirty();
				}
			});
			ImGuiHelper.tooltip(I18n.get("flashreplay.letterbox.tooltip"));
			// The custom ratio row appears only for the CUSTOM letterbox choice and reacts in the
			// same frame the combo changes.
			if (visuals.letterboxRatio == LetterboxRatio.CUSTOM) {
				ReplayUIPropertyGrid.row(I18n.get("flashreplay.letterbox.custom_ratio"), () -> {
					// The slider spans 0.1 to 10 with two decimals, and the value is stored only
					// when ReplayUISlider.changed reports an edit.
					float result = ReplayUISlider.render("##Visuals_Comp_CustomRatio", "",
							visuals.letterboxCustomRatio, 0.1f, 10.0f, "%.2f");
					if (ReplayUISlider.changed(result)) {
						visuals.letterboxCustomRatio = result;
						editorState.markDirty();
					}
					// formatAspectRatio may return null, in which case the invalid-ratio text is
					// shown instead.
					String formattedRatio = LetterboxRenderer.formatAspectRatio(visuals.letterboxCustomRatio);
					String ratioLabel = formattedRatio != null
							? formattedRatio : I18n.get("flashreplay.letterbox.invalid_ratio");
					ReplayUIButtons.sameLineIfTextFits(ratioLabel);
					ImGui.textDisabled(ratioLabel);
				});
			}
			ReplayUIPropertyGrid.row(I18n.get("flashreplay.sizing"), () -> {
				// Take the combo's return value, otherwise it keeps echoing its
				// initial value and never updates
				Sizing beforeSizing = visuals.sizing;
				visuals.sizing = ReplayUICombo.enumCombo("##Visuals_Comp_Sizing", visuals.sizing);
				if (visuals.sizing != beforeSizing) editorState.markDirty();
			});
			// The aspect row shows only when sizing is CHANGE_ASPECT_RATIO and is checked after
			// the sizing combo, so a change appears in the same frame.
			if (visuals.sizing == Sizing.CHANGE_ASPECT_RATIO) {
				ReplayUIPropertyGrid.row(I18n.get("flashreplay.aspect"), () -> {
					AspectRatio newAspect = ReplayUICombo.enumCombo("##Visuals_Comp_Aspect", visuals.changeAspectRatio);
					if (newAspect != visuals.changeAspectRatio) {
						visuals.changeAspectRatio = newAspect;
						editorState.markDirty();
					}
				});
			}
			ReplayUIPropertyGrid.end();
		}

		// Editor overlays
		if (ImGui.treeNode(I18n.get("flashreplay.visuals.composition.editor_overlays")
				+ "###Visuals_Composition_EditorOverlays")) {
			// Camera path display is stored on visuals and marks the state dirty like the other
			// guide toggles.
			if (ReplayUICheckbox.render("##Visuals_Comp_CameraPath",
					I18n.get("flashreplay.camera_path"), visuals.cameraPath)) {
				visuals.cameraPath = !visuals.cameraPath;
				editorState.markDirty();
			}

			ImGui.treePop();
		}
		ImGuiHelper.endBrandedSection();
	}

	private static void renderInterfaceLayersSection(EditorState editorState, ReplayVisuals visuals) {
		// The literal false matches sectionDefaultOpen for INTERFACE, so this card always starts
		// collapsed.
		boolean open = ImGuiHelper.beginBrandedSectionCard(
				"Visuals_InterfaceLayers", I18n.get("flashreplay.visuals.gui"), ICON_INTERFACE_LAYERS, false);
		if (!open) {
			ImGuiHelper.endBrandedSection();
			return;
		}
		// The rows are fetched once per frame and shared by the action buttons and all three
		// groups, so toggles show this frame's starting values.
		List<InterfaceLayerRegistry.LayerRow> rows = InterfaceLayerRegistry.rows(visuals);
		renderInterfaceLayerActions(editorState, visuals, rows);
		renderInterfaceLayerGroup(editorState, visuals, rows, InterfaceLayerRegistry.LayerGroup.VANILLA_HUD);
		renderInterfaceLayerGroup(editorState, visuals, rows, InterfaceLayerRegistry.LayerGroup.MOD_HUD);
		renderInterfaceLayerGroup(editorState, visuals, rows, InterfaceLayerRegistry.LayerGroup.ENTITY_OVERLAY);
		ImGuiHelper.endBrandedSection();
	}

	private static void renderInterfaceLayerActions(EditorState editorState, ReplayVisuals visuals,
													List<InterfaceLayerRegistry.LayerRow> rows) {
		if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.gui.show_all"))) {
			showAllInterfaceLayers(editorState, visuals);
		}

		ImGui.sameLine(0.0F, ReplayUI.scaleUi(6));
		// Hide-modded is disabled when no row belongs to the MOD_HUD group.
		boolean hasModdedHud = rows.stream().anyMatch(row -> row.group() == InterfaceLayerRegistry.LayerGroup.MOD_HUD);
		if (!hasModdedHud) ImGui.beginDisabled();
		if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.gui.hide_modded"))) {
			hideObservedModdedLayers(editorState, rows);
		}
		if (!hasModdedHud) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.gui.mod_hud.empty"), ImGuiHoveredFlags.AllowWhenDisabled);
		}

		ImGui.sameLine(0.0F, ReplayUI.scaleUi(6));
		if (ReplayUIButtons.secondarySmallButton(I18n.get("flashreplay.visuals.gui.reset_custom"))) {
			// Reset marks the state dirty only when there were custom visibilities to clear.
			if (!visuals.customInterfaceLayerVisibility.isEmpty()) {
				visuals.customInterfaceLayerVisibility.clear();
				editorState.markDirty();
			}
		}
	}

	private static void renderInterfaceLayerGroup(EditorState editorState, ReplayVisuals visuals,
												  List<InterfaceLayerRegistry.LayerRow> rows,
												  InterfaceLayerRegistry.LayerGroup group) {
		ImGuiHelper.separatorWithText(interfaceLayerGroupLabel(group));
		// Odd counts go on the same line at columnX, so matching rows 0 and 1 share the first line
		// and rows 2 and 3 the second.
		int rendered = 0;
		// Two toggles per row
		float columnX = VisualsLayout.twoColumnGridStartX();
		for (InterfaceLayerRegistry.LayerRow row : rows) {
			if (row.group() != group) continue;
			if ((rendered & 1) == 1) ImGui.sameLine(columnX);
			renderInterfaceLayerToggle(editorState, visuals, row);
			rendered++;
		}
		// Only the mod HUD group shows placeholder text when it has no rows; the other groups just
		// leave the area under their separator empty.
		if (rendered == 0 && group == InterfaceLayerRegistry.LayerGroup.MOD_HUD) {
			ImGui.textDisabled(I18n.get("flashreplay.visuals.gui.mod_hud.empty"));
		}
	}

	private static String interfaceLayerGroupLabel(InterfaceLayerRegistry.LayerGroup group) {
		return switch (group) {
			case VANILLA_HUD -> I18n.get("flashreplay.visuals.gui.group.vanilla");
			case MOD_HUD -> I18n.get("flashreplay.visuals.gui.group.mod_hud");
			case ENTITY_OVERLAY -> I18n.get("flashreplay.visuals.gui.group.entity_overlays");
		};
	}

	private static void renderInterfaceLayerToggle(EditorState editorState, ReplayVisuals visuals,
												   InterfaceLayerRegistry.LayerRow row) {
		// The hotbar toggle can only be changed while spectating another entity
		boolean hotbarDisabled = row.id().equals("minecraft:hotbar") && !isSpectatingAnotherEntity();
		if (hotbarDisabled) ImGui.beginDisabled();
		if (ReplayUICheckbox.render(
				"##VisualsInterface_" + row.id().replace(':', '_').replace('/', '_'),
				interfaceLayerLabel(row),
				row.visible())) {
			setInterfaceLayerVisible(editorState, visuals, row, !row.visible());
		}
		if (hotbarDisabled) {
			ImGui.endDisabled();
			ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.gui.hotbar.disabled"),
					ImGuiHoveredFlags.AllowWhenDisabled);
		}
	}

	private static String interfaceLayerLabel(InterfaceLayerRegistry.LayerRow row) {
		// Built-in layer ids get translated labels; any other id uses the label the registry
		// supplied.
		return switch (row.id()) {
			case "minecraft:chat" -> I18n.get("flashreplay.visuals.gui.chat");
			case "minecraft:boss_bar" -> I18n.get("flashreplay.visuals.gui.boss_bar");
			case "minecraft:title_text" -> I18n.get("flashreplay.visuals.gui.title_text");
			case "minecraft:scoreboard" -> I18n.get("flashreplay.visuals.gui.scoreboard");
			case "minecraft:action_bar" -> I18n.get("flashreplay.visuals.gui.action_bar");
			case "minecraft:hotbar" -> I18n.get("flashreplay.visuals.gui.hotbar");
			case "flashreplay:entity_nametags" -> I18n.get("flashreplay.visuals.gui.entity_nametags");
			case "flashreplay:below_name_values" -> I18n.get("flashreplay.visuals.gui.below_name_values");
			default -> row.label();
		};
	}

	private static void setInterfaceLayerVisible(EditorState editorState, ReplayVisuals visuals,
												 InterfaceLayerRegistry.LayerRow row, boolean visible) {
		// Built-in ids map to fields on visuals. Any other id goes to ReplayVisualRenderPolicy and
		// returns early, skipping the markDirty below.
		switch (row.id()) {
			case "minecraft:chat" -> visuals.showChat = visible;
			case "minecraft:boss_bar" -> visuals.showBossBar = visible;
			case "minecraft:title_text" -> visuals.showTitleText = visible;
			case "minecraft:scoreboard" -> visuals.showScoreboard = visible;
			case "minecraft:action_bar" -> visuals.showActionBar = visible;
			case "minecraft:hotbar" -> visuals.showHotbar = visible;
			case "flashreplay:entity_nametags" -> visuals.renderNametags = visible;
			case "flashreplay:below_name_values" -> visuals.renderBelowName = visible;
			default -> {
				ReplayVisualRenderPolicy.setCustomInterfaceLayerVisible(editorState, row.id(), visible);
				return;
			}
		}
		editorState.markDirty();
	}

	/** True when the camera is bound to an entity other than the local player. */
	private static boolean isSpectatingAnotherEntity() {
		Minecraft minecraft = Minecraft.getInstance();
		// A null camera entity counts as not spectating.
		return minecraft.getCameraEntity() != null && minecraft.getCameraEntity() != minecraft.player;
	}

	/**
	 * Turns every built-in layer back on and clears the per-layer custom map.
	 */
	private static void showAllInterfaceLayers(EditorState editorState, ReplayVisuals visuals) {
		visuals.showChat = true;
		visuals.showBossBar = true;
		visuals.showTitleText = true;
		visuals.showScoreboard = true;
		visuals.showActionBar = true;
		visuals.showHotbar = true;
		visuals.renderNametags = true;
		visuals.renderBelowName = true;
		visuals.customInterfaceLayerVisibility.clear();
		editorState.markDirty();
	}

	private static void hideObservedModdedLayers(EditorState editorState, List<InterfaceLayerRegistry.LayerRow> rows) {
		// Only layers present in the current rows are hidden, and each goes through
		// ReplayVisualRenderPolicy rather than being written to visuals here.
		for (InterfaceLayerRegistry.LayerRow row : rows) {
			if (row.group() == InterfaceLayerRegistry.LayerGroup.MOD_HUD) {
				ReplayVisualRenderPolicy.setCustomInterfaceLayerVisible(editorState, row.id(), false);
			}
		}
	}

	/**
	 * Sets the keyframe at the current tick, reusing an existing track of its type or
	 * adding a new track and the keyframe in one undo step.
	 */
	static void addKeyframe(EditorState editorState, ReplayServer replayServer, Keyframe keyframe) {
		// Same write-stamp pattern as keyframeMood: the stamp guards the scene lookup and all
		// writes, and is released in finally.
		KeyframeType<?> keyframeType = keyframe.keyframeType();
		long stamp = editorState.acquireWrite();
		try {
			EditorScene scene = editorState.getCurrentScene(stamp);
			int writableIndex = findWritableTrackIndex(scene, keyframeType);
			if (writableIndex >= 0) {
				// An existing track, enabled or disabled, is written through scene.setKeyframe at
				// the current tick.
				scene.setKeyframe(writableIndex, replayServer.getReplayTick(), keyframe);
				editorState.markDirty();
			} else {
				String description = I18n.get("flashreplay.added_named_keyframe", keyframeType.name());
				// With no track of this type, the new one goes at the end, at index size. The
				// entry's undo removes that track, and its redo adds the track and sets the
				// keyframe, so one undo reverses both.
				int newKeyframeTrackIndex = scene.keyframeTracks.size();
				scene.push(new EditorSceneHistoryEntry(
						List.of(new EditorSceneHistoryAction.RemoveTrack(keyframeType, newKeyframeTrackIndex)),
						List.of(
								new EditorSceneHistoryAction.AddTrack(keyframeType, newKeyframeTrackIndex),
								new EditorSceneHistoryAction.SetKeyframe(keyframeType, newKeyframeTrackIndex,
										replayServer.getReplayTick(), keyframe)),
						description
				));
				editorState.markDirty();
			}
		} finally {
			editorState.release(stamp);
		}
	}
}
