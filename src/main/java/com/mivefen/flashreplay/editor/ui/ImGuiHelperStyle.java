package com.mivefen.flashreplay.editor.ui;

import imgui.lordbanana.ImGui;

import java.util.ArrayDeque;

/**
 * Style push/pop helpers behind {@link ImGuiHelper} that count what was pushed, so a frame can pop
 * everything it still holds, and the bordered group used by {@link ImGuiHelper#setupBorder()}.
 */
final class ImGuiHelperStyle {
	private static final int BORDER_PADDING = 6;
	private static final int BORDER_RADIUS = 4;

	private static int pushedStyleColors = 0;
	private static int pushedStyleVars = 0;
	/** Screen-space top-left corner of each open bordered group. */
	private static final ArrayDeque<float[]> borderStarts = new ArrayDeque<>();

	private ImGuiHelperStyle() {}

	/** Opens a bordered group: later items are indented inside it until {@link #finishBorder()}. */
	static void setupBorder() {
		float padding = ReplayUI.scaleUi(BORDER_PADDING);
		borderStarts.push(new float[]{ImGui.getCursorScreenPosX(), ImGui.getCursorScreenPosY()});
		ImGui.beginGroup();
		ImGui.indent(padding);
		ImGuiHelper.borderIndentation += padding;
		ImGui.dummy(0f, padding);
	}

	/** Closes the group opened by {@link #setupBorder()} and draws its border. */
	static void finishBorder() {
		if (borderStarts.isEmpty()) {
			return;
		}
		float padding = ReplayUI.scaleUi(BORDER_PADDING);
		float[] start = borderStarts.pop();
		ImGui.dummy(0f, padding);
		ImGui.unindent(padding);
		ImGuiHelper.borderIndentation -= padding;
		ImGui.endGroup();
		float right = Math.max(ImGui.getItemRectMaxX() + padding, start[0] + 1f);
		ImGui.getWindowDrawList().addRect(start[0], start[1], right, ImGui.getItemRectMaxY(),
				ReplayUIPalette.BORDER, ReplayUI.scaleUi(BORDER_RADIUS));
	}

	static void popAllStyleColors() {
		if (pushedStyleColors > 0) {
			ImGui.popStyleColor(pushedStyleColors);
			pushedStyleColors = 0;
		}
	}

	static void popAllStyleVars() {
		if (pushedStyleVars > 0) {
			ImGui.popStyleVar(pushedStyleVars);
			pushedStyleVars = 0;
		}
	}

	static void pushStyleColor(int imGuiCol, float r, float g, float b, float a) {
		ImGui.pushStyleColor(imGuiCol, r, g, b, a);
		pushedStyleColors++;
	}

	/** Channels from 0 to 255. */
	static void pushStyleColor(int imGuiCol, int r, int g, int b, int a) {
		ImGui.pushStyleColor(imGuiCol, r, g, b, a);
		pushedStyleColors++;
	}

	static void pushStyleColor(int imGuiCol, int col) {
		ImGui.pushStyleColor(imGuiCol, col);
		pushedStyleColors++;
	}

	static void popStyleColor() {
		popStyleColor(1);
	}

	static void popStyleColor(int count) {
		ImGui.popStyleColor(count);
		pushedStyleColors = Math.max(0, pushedStyleColors - count);
	}

	static void pushStyleVar(int imGuiStyleVar, float val) {
		ImGui.pushStyleVar(imGuiStyleVar, val);
		pushedStyleVars++;
	}

	static void pushStyleVar(int imGuiStyleVar, float valX, float valY) {
		ImGui.pushStyleVar(imGuiStyleVar, valX, valY);
		pushedStyleVars++;
	}

	static void popStyleVar() {
		popStyleVar(1);
	}

	static void popStyleVar(int count) {
		ImGui.popStyleVar(count);
		pushedStyleVars = Math.max(0, pushedStyleVars - count);
	}
}
