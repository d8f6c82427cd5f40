package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.flag.ImGuiHoveredFlags;

/**
 * Small inline widgets shared by the per-section Visuals classes.
 */
final class VisualsInlineControls {
	private VisualsInlineControls() {
		// static-only
	}

	/**
	 * ImGui shows only the text before "##" and uses the whole string as the id, e.g.
	 * "+##FogKeyframe" displays "+".
	 */
	private static final String KEYFRAME_LABEL = "+##";

	/**
	 * Draw the compact "+" add-keyframe button, on the same line as the previous item when
	 * {@code ReplayUIButtons.sameLineIfFits} allows it.
	 *
	 * @param idSuffix a stable, unique id tail (the button renders as "+" using a hidden
	 *                 {@code ##suffix} so its visible label stays short).
	 * @return true on the frame the compact "+" button was clicked.
	 */
	static boolean keyframeButton(String idSuffix) {
		String label = KEYFRAME_LABEL + idSuffix;
		// The same full label is measured and drawn, so the fit check matches the button.
		ReplayUIButtons.sameLineIfFits(label);
		return ReplayUIButtons.secondarySmallButton(label);
	}

	/**
	 * Variant of {@link #keyframeButton(String)} that renders disabled when {@code enabled} is false,
	 * and swaps the hover tooltip to explain the gated state. The tooltip is passed AllowWhenDisabled so it
	 * still shows on hover while disabled.
	 */
	static boolean keyframeButton(String idSuffix, boolean enabled, String enabledTooltip, String disabledReason) {
		String label = KEYFRAME_LABEL + idSuffix;
		ReplayUIButtons.sameLineIfFits(label);
		// beginDisabled and endDisabled must stay paired under the same condition.
		if (!enabled) {
			ImGui.beginDisabled();
		}
		boolean clicked = ReplayUIButtons.secondarySmallButton(label);
		if (!enabled) {
			ImGui.endDisabled();
		}
		ImGuiHelper.tooltip(enabled ? enabledTooltip : disabledReason, ImGuiHoveredFlags.AllowWhenDisabled);
		// A disabled button never reports a click, even if the widget returns true.
		return clicked && enabled;
	}

	/**
	 * Draw {@code text}, on the same line as the previous item when
	 * {@code ReplayUIButtons.sameLineIfTextFits} allows it.
	 */
	static void colorLabel(String text) {
		ReplayUIButtons.sameLineIfTextFits(text);
		ImGui.textUnformatted(text);
	}
}
