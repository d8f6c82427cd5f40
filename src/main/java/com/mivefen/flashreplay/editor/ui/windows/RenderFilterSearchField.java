/*
 * Sets the width of the next item, then draws the project's text input with the given id, hint and
 * buffer, returning its result.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUIInput;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImString;

final class RenderFilterSearchField {

	private RenderFilterSearchField() {}

	static boolean renderCompactSearchField(String id, String hint, ImString search, float width) {
		ImGui.setNextItemWidth(width);
		return ReplayUIInput.render(id, hint, search);
	}
}
