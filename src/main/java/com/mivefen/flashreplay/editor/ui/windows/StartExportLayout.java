package com.mivefen.flashreplay.editor.ui.windows;

/**
 * Sizes of the Start Export modal. Every base size is in unscaled UI pixels and is multiplied by
 * the UI scale, so the layout needs no ImGui context.
 */
final class StartExportLayout {
	private static final float SECTION_GAP = 10f;
	private static final float SUMMARY_GAP = 6f;
	private static final float MODE_TILE_HEIGHT = 64f;
	private static final float SURFACE_GAP = 8f;
	private static final float SIDE_RAIL_WIDTH = 280f;
	private static final float QUEUE_POPUP_CONTROL_WIDTH = 260f;
	private static final float PRIMARY_ACTION_HEIGHT = 32f;
	private static final float MODAL_WIDTH = 920f;
	private static final float MODAL_MIN_WIDTH = 640f;
	private static final float MODAL_MAX_WIDTH = 1280f;
	/** Window padding on each side of the modal content. */
	private static final float MODAL_PADDING = 16f;
	private static final float CONTROL_WIDTH = 220f;
	private static final float MODAL_HEIGHT = 720f;
	/** Smallest modal height, matching the window's size constraint. */
	private static final float MODAL_MIN_HEIGHT = 200f;
	/** Space kept free above and below the modal inside the viewport. */
	private static final float MODAL_VERTICAL_MARGIN = 96f;
	/** Title bar and footer taken from the modal height before the options scroll area. */
	private static final float OPTIONS_CHROME_HEIGHT = 140f;
	private static final float OPTIONS_MIN_HEIGHT = 120f;

	private StartExportLayout() {}

	private static float scaled(float px, float uiScale) {
		return px * uiScale;
	}

	static float sectionGap(float uiScale) { return scaled(SECTION_GAP, uiScale); }
	static float summaryGap(float uiScale) { return scaled(SUMMARY_GAP, uiScale); }
	static float modeTileHeight(float uiScale) { return scaled(MODE_TILE_HEIGHT, uiScale); }
	static float surfaceGap(float uiScale) { return scaled(SURFACE_GAP, uiScale); }
	static float sideRailWidth(float uiScale) { return scaled(SIDE_RAIL_WIDTH, uiScale); }
	static float queuePopupControlWidth(float uiScale) { return scaled(QUEUE_POPUP_CONTROL_WIDTH, uiScale); }
	static float primaryActionHeight(float uiScale) { return scaled(PRIMARY_ACTION_HEIGHT, uiScale); }
	static float modalWidth(float uiScale) { return scaled(MODAL_WIDTH, uiScale); }
	static float modalMinWidth(float uiScale) { return scaled(MODAL_MIN_WIDTH, uiScale); }
	static float modalMaxWidth(float uiScale) { return scaled(MODAL_MAX_WIDTH, uiScale); }
	static float controlWidth(float uiScale) { return scaled(CONTROL_WIDTH, uiScale); }

	/** The modal width less its padding on both sides. */
	static float modalContentWidth(float uiScale) {
		return scaled(MODAL_WIDTH - MODAL_PADDING * 2f, uiScale);
	}

	/** Height of the scrolling options area: the modal less its title bar and footer. */
	static float optionsScrollHeight(float modalHeight, float uiScale) {
		return Math.max(scaled(OPTIONS_MIN_HEIGHT, uiScale), modalHeight - scaled(OPTIONS_CHROME_HEIGHT, uiScale));
	}

	/**
	 * The viewport height less the margin, never below the minimum height. Example: 1080 px at
	 * scale 1 gives 984.
	 */
	static float modalMaxHeight(float viewportHeight, float uiScale) {
		return Math.max(scaled(MODAL_MIN_HEIGHT, uiScale), viewportHeight - scaled(MODAL_VERTICAL_MARGIN, uiScale));
	}

	/** The preferred height, capped by the maximum. Example: max 984 at scale 1 gives 720. */
	static float modalHeight(float modalMaxHeight, float uiScale) {
		return Math.min(modalMaxHeight, scaled(MODAL_HEIGHT, uiScale));
	}
}
