package com.mivefen.flashreplay.editor.ui;

import com.mivefen.flashreplay.FlashReplay;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Animated FlashReplay brand mark — a 11×8 sprite sheet at 64px/frame, stepped ~25 fps. */
public final class FlashReplayLogo {

	private FlashReplayLogo() {
	}

	// Sheet geometry: 88 frames on an 11×8 grid of 64px cells (704×512 total).
	static final int FRAMES = 88;
	static final int COLUMNS = 11;
	static final int ROWS = 8;
	public static final int FRAME_PX = 64;
	public static final int SHEET_W = COLUMNS * FRAME_PX; // 704
	public static final int SHEET_H = ROWS * FRAME_PX;    // 512

	/** Time per frame (25 fps). */
	static final int FRAME_MILLIS = 40;

	/** Index of the terminal frame; used wherever the loop must render still. */
	static final int STILL_FRAME = 87;

	private static Identifier sheet;

	/**
	 * Created on first use and reused afterwards.
	 */
	private static Identifier sheet() {
		if (sheet == null) {
			sheet = FlashReplay.createPublicResourceLocation("textures/gui/logo_sheet.png");
		}
		return sheet;
	}

	/**
	 * Draws the animated logo at {@code sizePx}. The frame is selected from wall-clock time
	 * so the animation keeps playing regardless of frame rate.
	 */
	public static void renderAnimated(float sizePx) {
		renderFrame(frameAt(Util.getMillis()), sizePx);
	}

	/** Draws the terminal (static) frame instead of animating. */
	public static void renderStill(float sizePx) {
		renderFrame(stillFrame(), sizePx);
	}

	/** The frame shown when not animating — the terminal frame. */
	static int stillFrame() {
		// 87 is FRAMES − 1, the last cell at column 10, row 7.
		return STILL_FRAME;
	}

	/** UVs for the still frame. */
	static float[] stillUv() {
		return uvFor(stillFrame());
	}

	// Drawing is currently a no-op.
	private static void renderFrame(int frame, float sizePx) {
	}

	/** Frame index for a given timestamp. */
	static int frameAt(long millis) {
		// Whole 40 ms steps, wrapped at 88 frames: 4000 ms is step 100, so frame 12. The loop
		// repeats every 3520 ms.
		return (int) ((millis / FRAME_MILLIS) % FRAMES);
	}

	/** Sheet UVs as {@code {u0, v0, u1, v1}} for a frame index. */
	static float[] uvFor(int frame) {
		// Row-major: frame 12 is column 1, row 1, giving UVs {1/11, 1/8, 2/11, 2/8}.
		int column = frame % COLUMNS;
		int row = frame / COLUMNS;
		return new float[] {
				column / (float) COLUMNS, row / (float) ROWS,
				(column + 1) / (float) COLUMNS, (row + 1) / (float) ROWS
		};
	}

	/** Sheet texture id for drawing outside this class. */
	public static Identifier sheetTexture() {
		return sheet();
	}

	/**
	 * Top-left pixel origin of the current animated frame within the {@link #SHEET_W}×{@link #SHEET_H}
	 * sheet, as {@code {x, y}}.
	 */
	public static int[] framePixelOrigin(long millis) {
		int frame = frameAt(millis);
		// Same layout in pixels: frame 12 starts at {64, 64}.
		return new int[] {(frame % COLUMNS) * FRAME_PX, (frame / COLUMNS) * FRAME_PX};
	}
}
