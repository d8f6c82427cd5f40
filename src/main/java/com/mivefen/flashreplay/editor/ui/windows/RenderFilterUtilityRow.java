/*
 * Lays out one row: a search field, then enable-all and disable-all buttons that call the checkbox
 * list's bulk operations on the given filter set. Button widths are estimated from label text plus
 * horizontal padding, so the search field can claim the remaining width first.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ImGuiHelper;
import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIButtons;
import com.mivefen.flashreplay.state.EditorState;

import imgui.lordbanana.ImGui;
import imgui.lordbanana.type.ImString;

import java.util.Set;

import net.minecraft.client.resources.language.I18n;

/** Search field filling the width left beside the enable/disable-all buttons. */
final class RenderFilterUtilityRow {

	private RenderFilterUtilityRow() {}

	static void render(String searchId,
	                   String searchHint,
	                   ImString search,
	                   EditorState editorState,
	                   Set<String> filterSet,
	                   Runnable disableAllAction) {
		String enableLabel = labelWithGlyph("done_all", I18n.get("flashreplay.enable_all"));
		String disableLabel = labelWithGlyph("remove_done", I18n.get("flashreplay.disable_all"));
		float gap = ReplayUI.scaleUi(6);
		// Eight scaled units of padding on each side of a button label, added to each measured
		// label width.
		float padXSm = ReplayUI.scaleUi(8) * 2f;
		float enableWidth = ImGuiHelper.calcTextWidth(enableLabel) + padXSm;
		float disableWidth = ImGuiHelper.calcTextWidth(disableLabel) + padXSm;
		// Width left after both buttons and two gaps, floored at a scaled 60 so a narrow window
		// still shows a usable field.
		float searchWidth = Math.max(ReplayUI.scaleUi(60),
				ImGui.getContentRegionAvailX() - enableWidth - disableWidth - gap * 2f);

		RenderFilterSearchField.renderCompactSearchField(searchId, searchHint, search, searchWidth);
		sameLineGap(gap);
		if (ReplayUIButtons.secondarySmallButton(enableLabel)) {
			RenderFilterCheckboxList.enableAll(editorState, filterSet);
		}
		sameLineGap(gap);
		if (ReplayUIButtons.secondarySmallButton(disableLabel)) {
			RenderFilterCheckboxList.disableAll(editorState, filterSet, disableAllAction);
		}
	}

	private static String labelWithGlyph(String glyph, String label) {
		String icon = ImGuiHelper.iconOrEmpty(glyph);
		// Without an available icon the label is used alone, and the measured width is taken from
		// exactly this string.
		return icon.isEmpty() ? label : icon + "  " + label;
	}

	private static void sameLineGap(float gap) {
		ImGui.sameLine(0f, gap);
	}
}
