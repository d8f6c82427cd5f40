/*
 * Provides camera shake as a keyframe type that is only made through a popup. createPopup seeds a
 * CameraShakePopupDraft from the current editor's camera shake override, or from defaults. The
 * returned popup redraws its widgets against that one draft on each call, so edits persist between
 * calls. The Add button turns the draft into a CameraShakeKeyframe through effectiveParams, which
 * folds the Y axis onto X when the axes are not split.
 */
package com.mivefen.flashreplay.keyframe.types;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.keyframe.KeyframeType;
import com.mivefen.flashreplay.keyframe.change.KeyframeChange;
import com.mivefen.flashreplay.keyframe.change.KeyframeChangeCameraShake;
import com.mivefen.flashreplay.keyframe.impl.CameraShakeKeyframe;
import com.mivefen.flashreplay.state.EditorState;
import com.mivefen.flashreplay.state.EditorStateManager;

import imgui.lordbanana.ImGui;

import net.minecraft.client.resources.language.I18n;

import org.jetbrains.annotations.Nullable;

public final class CameraShakeKeyframeType implements KeyframeType<CameraShakeKeyframe> {
	public static final CameraShakeKeyframeType INSTANCE = new CameraShakeKeyframeType();
	private static final String TYPE_ID = "CAMERA_SHAKE";
	private static final String NAME_KEY = "flashreplay.keyframe.camera_shake";
	private static final String ICON = "\uefeb";
	private static final String ADD_LABEL_KEY = "flashreplay.add";

	private CameraShakeKeyframeType() {
	}

	@Override
	public Class<? extends KeyframeChange> keyframeChangeType() {
		return KeyframeChangeCameraShake.class;
	}

	@Nullable
	@Override
	public String icon() {
		return ICON;
	}

	@Override
	public String name() {
		return I18n.get(NAME_KEY);
	}

	@Override
	public String id() {
		return TYPE_ID;
	}

	/**
	 * Returns null, so a camera shake keyframe is never created without the popup.
	 */
	@Nullable
	@Override
	public CameraShakeKeyframe createDirect() {
		return null;
	}

	@Override
	public KeyframeCreatePopup<CameraShakeKeyframe> createPopup() {
		// The draft is built once here and captured by the lambda, so it outlives each render
		// call; building it inside renderCreatePopup would reset the values every time.
		CameraShakePopupDraft draft = CameraShakePopupDraft.fromRuntime();
		return () -> renderCreatePopup(draft);
	}

	/**
	 * Returns the new keyframe only on the call where Add is clicked, and null otherwise,
	 * including when Cancel closes the popup.
	 */
	@Nullable
	private static CameraShakeKeyframe renderCreatePopup(CameraShakePopupDraft draft) {
		// The checkbox gets the current value rather than an array, so the draft flips its own
		// flag when a click is reported.
		if (ImGui.checkbox(I18n.get("flashreplay.split_yx"), draft.split())) {
			draft.toggleSplit();
		}

		// Frequency is held to 0.1–10 and amplitude to 0–10, in steps of 0.05. Unsplit mode shows
		// only the X fields, which then stand for both axes.
		if (draft.split()) {
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.frequency_x"), draft.frequencyX(), 0.05f, 0.1f, 10.0f, "%.1f");
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.amplitude_x"), draft.amplitudeX(), 0.05f, 0.0f, 10.0f, "%.1f");
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.frequency_y"), draft.frequencyY(), 0.05f, 0.1f, 10.0f, "%.1f");
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.amplitude_y"), draft.amplitudeY(), 0.05f, 0.0f, 10.0f, "%.1f");
		} else {
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.frequency"), draft.frequencyX(), 0.05f, 0.1f, 10.0f, "%.1f");
			ImGuiHelper.scrubFloat(I18n.get("flashreplay.amplitude"), draft.amplitudeX(), 0.05f, 0.0f, 10.0f, "%.1f");
		}

		if (ImGui.button(I18n.get(ADD_LABEL_KEY))) {
			return draft.buildKeyframe();
		}
		ImGui.sameLine();
		if (ImGui.button(I18n.get("gui.cancel"))) {
			ImGui.closeCurrentPopup();
		}
		return null;
	}

	/**
	 * Each value sits in a one-element array so the scrub widgets can write edits straight back
	 * into the draft.
	 */
	static final class CameraShakePopupDraft {
		private final boolean[] split;
		private final float[] frequencyX;
		private final float[] amplitudeX;
		private final float[] frequencyY;
		private final float[] amplitudeY;

		private CameraShakePopupDraft(boolean split, float frequencyX, float amplitudeX, float frequencyY, float amplitudeY) {
			this.split = new boolean[] {split};
			this.frequencyX = new float[] {frequencyX};
			this.amplitudeX = new float[] {amplitudeX};
			this.frequencyY = new float[] {frequencyY};
			this.amplitudeY = new float[] {amplitudeY};
		}

		static CameraShakePopupDraft of(boolean split, float frequencyX, float amplitudeX, float frequencyY, float amplitudeY) {
			return new CameraShakePopupDraft(split, frequencyX, amplitudeX, frequencyY, amplitudeY);
		}

		/**
		 * Copies the replay visuals only when their camera shake override is on. Otherwise, or
		 * with no editor state, it starts unsplit at frequency 1 and amplitude 0 on both axes.
		 */
		static CameraShakePopupDraft fromRuntime() {
			EditorState editorState = EditorStateManager.getCurrent();
			if (editorState != null && editorState.replayVisuals.overrideCameraShake) {
				return of(editorState.replayVisuals.cameraShakeSplitParams,
						editorState.replayVisuals.cameraShakeXFrequency,
						editorState.replayVisuals.cameraShakeXAmplitude,
						editorState.replayVisuals.cameraShakeYFrequency,
						editorState.replayVisuals.cameraShakeYAmplitude);
			}
			return of(false, 1.0f, 0.0f, 1.0f, 0.0f);
		}

		boolean split() {
			return split[0];
		}

		/**
		 * Leaving split mode copies X onto Y. With X at 2.0/0.5 and Y at 4.0/1.0, unsplitting sets
		 * Y to 2.0/0.5, so switching back starts Y equal to X.
		 */
		void toggleSplit() {
			split[0] = !split[0];
			if (!split[0]) {
				frequencyY[0] = frequencyX[0];
				amplitudeY[0] = amplitudeX[0];
			}
		}

		float[] frequencyX() {
			return frequencyX;
		}

		float[] amplitudeX() {
			return amplitudeX;
		}

		float[] frequencyY() {
			return frequencyY;
		}

		float[] amplitudeY() {
			return amplitudeY;
		}

		/**
		 * Unsplit drafts take Y from X again here, since X may have been edited after the last
		 * toggle copied it.
		 */
		ShakeParams effectiveParams() {
			if (split[0]) {
				return new ShakeParams(frequencyX[0], amplitudeX[0], frequencyY[0], amplitudeY[0], true);
			}
			return new ShakeParams(frequencyX[0], amplitudeX[0], frequencyX[0], amplitudeX[0], false);
		}

		CameraShakeKeyframe buildKeyframe() {
			ShakeParams params = effectiveParams();
			return new CameraShakeKeyframe(params.frequencyX(), params.amplitudeX(), params.frequencyY(), params.amplitudeY(), params.split());
		}
	}

	record ShakeParams(float frequencyX, float amplitudeX, float frequencyY, float amplitudeY, boolean split) {
	}
}
