/*
 * Gives checkbox wells the vertical space left in the window minus a small scaled inset, never
 * less than the scaled minimum.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;

import imgui.lordbanana.ImGui;

final class RenderFilterPanelLayout {

	private static final int MIN_WELL_HEIGHT = 96;

	private RenderFilterPanelLayout() {}

	static float wellHeight() {
		float bottomInset = ReplayUI.scaleUi(4);
		return Math.max(ReplayUI.scaleUi(MIN_WELL_HEIGHT), ImGui.getContentRegionAvailY() - bottomInset);
	}
}
