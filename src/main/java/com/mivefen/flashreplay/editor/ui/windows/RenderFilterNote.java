/*
 * Wraps a block of muted text and draws it inside a filled, bordered box that spans the available
 * width. Text is greedily word-wrapped against the inner width at the scaled pixel size, and the
 * box height comes from the line count. Everything is painted straight onto the window draw list,
 * and then a dummy claims the box's space in the layout.
 */
package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;

import imgui.lordbanana.ImDrawList;
import imgui.lordbanana.ImFont;
import imgui.lordbanana.ImGui;

import java.util.ArrayList;
import java.util.List;

/** Word-wrapped, muted note box shown in the render-filter panel. */
final class RenderFilterNote {

	/**
	 * Line spacing as a multiple of the text size: each wrapped line moves down by textPx times
	 * this.
	 */
	private static final float LEADING_NORMAL = 1.45f;

	private RenderFilterNote() {}

	static void render(String text) {
		ImDrawList drawList = ImGui.getWindowDrawList();
		ImFont font = ImGui.getFont();
		float padX = ReplayUI.scaleUi(9);
		float padY = ReplayUI.scaleUi(6);
		float rounding = ReplayUI.scaleUi(3);
		float border = Math.max(1f, ReplayUI.scaleUi(1));
		int textPx = ReplayUI.scaleUi(11);
		float lineHeight = textPx * LEADING_NORMAL;

		float originX = ImGui.getCursorScreenPosX();
		float originY = ImGui.getCursorScreenPosY();
		float width = ImGui.getContentRegionAvailX();
		float innerWidth = width - padX * 2f;

		List<String> lines = wrap(font, textPx, text, innerWidth);
		// Two vertical paddings plus one line height per wrapped line; three lines give padY * 2 +
		// 3 * lineHeight.
		float boxHeight = padY * 2f + lines.size() * lineHeight;
		float x2 = originX + width;
		float y2 = originY + boxHeight;

		drawList.addRectFilled(originX, originY, x2, y2, ReplayUIPalette.PANEL_DEEP, rounding);
		drawList.addRect(originX, originY, x2, y2, ReplayUIPalette.BORDER, rounding, 0, border);

		float textX = originX + padX;
		float cursorY = originY + padY;
		for (String line : lines) {
			drawList.addText(font, textPx, textX, cursorY, ReplayUIPalette.TEXT_MUTED, line);
			cursorY += lineHeight;
		}
		ImGui.dummy(width, boxHeight);
	}

	private static float measure(ImFont font, int px, String text) {
		// The huge max width and negative wrap width measure the text as a single unwrapped line.
		return font.calcTextSizeAX(px, Float.MAX_VALUE, -1f, text);
	}

	private static List<String> wrap(ImFont font, int px, String text, float maxWidth) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (line.length() == 0) {
				line.append(word);
			} else {
				String candidate = line + " " + word;
				// A word joins the line only if the whole candidate still fits. A single word
				// wider than maxWidth still gets its own line, unbroken.
				if (measure(font, px, candidate) <= maxWidth) {
					line.append(' ').append(word);
				} else {
					lines.add(line.toString());
					line.setLength(0);
					line.append(word);
				}
			}
		}
		if (line.length() > 0) {
			lines.add(line.toString());
		}
		// Blank or whitespace-only text yields one empty line, so the box keeps one line of
		// height.
		if (lines.isEmpty()) {
			lines.add("");
		}
		return lines;
	}
}
