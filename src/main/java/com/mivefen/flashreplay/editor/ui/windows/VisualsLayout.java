package com.mivefen.flashreplay.editor.ui.windows;

import com.mivefen.flashreplay.editor.ui.ReplayUI;
import com.mivefen.flashreplay.editor.ui.ReplayUIPropertyGrid;

import imgui.lordbanana.ImGui;

/**
 * Geometry shared by the per-section Visuals renderers: the right-side control gutter, the
 * common control width and the property-grid entry point, over {@link ReplayUI} /
 * {@link ReplayUIPropertyGrid}.
 */
final class VisualsLayout {
	private VisualsLayout() {
		// static-only
	}

	private static final int RIGHT_GUTTER_PX = 14;

	/**
	 * A single shared right gutter for all Visuals property/control columns, so editable fields do
	 * not run into the card edge.
	 */
	static float rightGutter() {
		// The value is rescaled on every call, so the gutter follows the current UI scale.
		return ReplayUI.scaleUi(RIGHT_GUTTER_PX);
	}

	private static final int MIN_CONTROL_WIDTH_PX = 48;
	/**
	 * Label-column width for every Visuals property grid, so value columns share one leading edge.
	 */
	private static final int PROPERTY_LABEL_WIDTH_PX = 112;

	/**
	 * The common slider/number widget width for Visuals controls: the space left of the shared
	 * {@link #rightGutter() right gutter}, but never below the scaled minimum width.
	 */
	static float controlWidth() {
		// If scaleUi leaves 48 and 14 unchanged, 300 px available gives 286, while 50 px gives 48
		// rather than 36.
		return Math.max(ReplayUI.scaleUi(MIN_CONTROL_WIDTH_PX), ImGui.getContentRegionAvailX() - rightGutter());
	}

	/**
	 * Begin the property grid every Visuals page uses; close it with
	 * {@link ReplayUIPropertyGrid#end()}. Column policy is fixed here so all pages share one layout.
	 */
	static boolean beginPropertyGrid(String id) {
		// Every Visuals grid uses the same label width and gutter, so value columns line up across
		// pages.
		return ReplayUIPropertyGrid.begin(id, PROPERTY_LABEL_WIDTH_PX, rightGutter());
	}

	/**
	 * The cursor x where a two-column row's right column begins: the current cursor x plus half of
	 * the current {@link #controlWidth() control width}.
	 */
	static float twoColumnGridStartX() {
		// For example, cursor x 20 with a control width of 200 puts the right column at 120.
		return ImGui.getCursorPosX() + controlWidth() * 0.5f;
	}
}
