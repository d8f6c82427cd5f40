package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUICheckbox;
import com.mivefen.flashreplay.keyframe.impl.CameraShakeKeyframe;
import com.mivefen.flashreplay.playback.ReplayServer;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.visuals.ReplayVisuals;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

/**
 * The camera-shake override section of the Visuals window: the optional knob-HUD control-shake
 * toggle, the shake override with its frequency/amplitude controls (joint or split X/Y), plus the
 * keyframe button that records the shake as a replay keyframe.
 */
final class VisualsCameraShake {
	private VisualsCameraShake() {
		// static-only
	}

	/** Reads one shake axis value from the visuals. */
	@FunctionalInterface
	private interface AxisGet {
		float read(ReplayVisuals v);
	}
	/** Writes one shake axis value into the visuals. */
	@FunctionalInterface
	private interface AxisSet {
		void write(ReplayVisuals v, float value);
	}
	/** A single shake axis: its label key, range floor and accessors. */
	private record Axis(String labelKey, float min, AxisGet get, AxisSet set) {
		float current(ReplayVisuals v) {
			return get.read(v);
		}
	}

	/** Slider step for both shake axes. */
	private static final float CONTROL_SPEED = 0.05f;
	private static final String CONTROL_FORMAT = "%.1f";
	private static final float CONTROL_WIDTH = 100.0f;
	/** Inclusive ceiling for both shake slider ranges (floor is the per-axis {@link Axis#min}). */
	private static final float CONTROL_MAX = 10.0f;

	/**
	 * A linked X/Y pair for one quantity: the joint label and range floor, plus the per-axis
	 * accessors. The joint control displays the average of the two axes and sets both; the split
	 * rows read/write each axis independently.
	 */
	private record ShakeAxisPair(String jointLabelKey, float min, Axis x, Axis y) {
		float jointReadout(ReplayVisuals v) {
			// Joint readout is the mean of both axes, e.g. X 2.0 and Y 4.0 show as 3.0.
			return 0.5f * (x.current(v) + y.current(v));
		}
		/**
		 * Writes the same value to both axes, so any split X/Y difference is lost on the first
		 * joint edit.
		 */
		void applyJoint(ReplayVisuals v, float value) {
			x.set().write(v, value);
			y.set().write(v, value);
		}
	}

	/**
	 * The joint floor matches both per-axis floors, so the joint slider and the split rows share
	 * one range.
	 */
	private static final ShakeAxisPair FREQUENCY = new ShakeAxisPair(
			"flashreplay.frequency", 0.1f,
			new Axis("flashreplay.frequency_x", 0.1f, v -> v.cameraShakeXFrequency, (v, f) -> v.cameraShakeXFrequency = f),
			new Axis("flashreplay.frequency_y", 0.1f, v -> v.cameraShakeYFrequency, (v, f) -> v.cameraShakeYFrequency = f));
	private static final ShakeAxisPair AMPLITUDE = new ShakeAxisPair(
			"flashreplay.amplitude", 0.0f,
			new Axis("flashreplay.amplitude_x", 0.0f, v -> v.cameraShakeXAmplitude, (v, f) -> v.cameraShakeXAmplitude = f),
			new Axis("flashreplay.amplitude_y", 0.0f, v -> v.cameraShakeYAmplitude, (v, f) -> v.cameraShakeYAmplitude = f));

	/**
	 * The knob-HUD toggle is drawn only when CameraHudKnobs reports it available. The override
	 * toggle always shows, and everything after it is skipped while the override is off.
	 */
	static void render(EditorState editorState, ReplayServer replayServer, ReplayVisuals visuals) {
		if (CameraHudKnobs.isAvailable()) {
			if (ReplayUICheckbox.render("##Visuals_Shake_ControlShake", I18n.get("flashreplay.visuals.control_shake"), CameraHudKnobs.useKnobHud())) {
				// The checkbox returns true on a click and does not change the state itself, so
				// the current value is flipped here.
				CameraHudKnobs.setUseKnobHud(!CameraHudKnobs.useKnobHud());
			}
			ImGuiHelper.tooltip(I18n.get("flashreplay.visuals.control_shake.tooltip"));
		}

		if (ReplayUICheckbox.render("##Visuals_Shake_Override", I18n.get("flashreplay.visuals.overrides.camera_shake"), visuals.overrideCameraShake)) {
			visuals.overrideCameraShake = !visuals.overrideCameraShake;
			editorState.markDirty();
		}
		// This return sits below the override checkbox so the checkbox stays visible and can
		// switch the section back on.
		if (!visuals.overrideCameraShake) {
			return;
		}

		if (VisualsInlineControls.keyframeButton("CameraShakeKeyframe")) {
			// The keyframe captures the values as they are on the click frame.
			VisualsWindow.addKeyframe(editorState, replayServer, buildKeyframe(visuals));
		}
		ImGuiHelper.tooltip(I18n.get("flashreplay.add_camera_shake_keyframe"));

		if (ReplayUICheckbox.render("##Visuals_Shake_Split", I18n.get("flashreplay.split_yx"), visuals.cameraShakeSplitParams)) {
			visuals.cameraShakeSplitParams = !visuals.cameraShakeSplitParams;
			editorState.markDirty();
		}
		if (visuals.cameraShakeSplitParams) {
			// Split mode: each axis carries its own value; the X frequency/amplitude rows come
			// first, then the Y rows.
			renderAxis(FREQUENCY.x(), editorState, visuals);
			renderAxis(AMPLITUDE.x(), editorState, visuals);
			renderAxis(FREQUENCY.y(), editorState, visuals);
			renderAxis(AMPLITUDE.y(), editorState, visuals);
		} else {
			// Joint mode: one value per quantity, broadcast to both axes on change.
			renderJoint(FREQUENCY, editorState, visuals);
			renderJoint(AMPLITUDE, editorState, visuals);
		}
	}

	/**
	 * The camera-shake keyframe the Add-keyframe button appends, built from the current shake
	 * override. Outside split mode both axes carry the joint (averaged) value.
	 */
	static CameraShakeKeyframe buildKeyframe(ReplayVisuals visuals) {
		boolean split = visuals.cameraShakeSplitParams;
		if (split) {
			return new CameraShakeKeyframe(FREQUENCY.x().current(visuals), AMPLITUDE.x().current(visuals),
					FREQUENCY.y().current(visuals), AMPLITUDE.y().current(visuals), true);
		}
		float frequency = FREQUENCY.jointReadout(visuals);
		float amplitude = AMPLITUDE.jointReadout(visuals);
		// Outside split mode both axes get the averaged value and the split flag is false, e.g. X
		// frequency 1.0 and Y 3.0 record 2.0 for both.
		return new CameraShakeKeyframe(frequency, amplitude, frequency, amplitude, false);
	}

	private static void renderAxis(Axis axis, EditorState editorState, ReplayVisuals visuals) {
		ImGui.setNextItemWidth(CONTROL_WIDTH);
		float edited = CameraHudKnobs.floatControl(I18n.get(axis.labelKey()), axis.current(visuals), CONTROL_SPEED, axis.min(), CONTROL_MAX, CONTROL_FORMAT);
		// The value is written and the editor state marked dirty only when the control reports an
		// edit.
		if (CameraHudKnobs.changed(edited)) {
			axis.set().write(visuals, edited);
			editorState.markDirty();
		}
	}

	/**
	 * Joint control: shows the average of the two axes; an edit sets both axes to the same value.
	 */
	private static void renderJoint(ShakeAxisPair pair, EditorState editorState, ReplayVisuals visuals) {
		ImGui.setNextItemWidth(CONTROL_WIDTH);
		float edited = CameraHudKnobs.floatControl(I18n.get(pair.jointLabelKey()), pair.jointReadout(visuals), CONTROL_SPEED, pair.min(), CONTROL_MAX, CONTROL_FORMAT);
		if (CameraHudKnobs.changed(edited)) {
			// An edit overwrites both axes, never just one.
			pair.applyJoint(visuals, edited);
			editorState.markDirty();
		}
	}
}
