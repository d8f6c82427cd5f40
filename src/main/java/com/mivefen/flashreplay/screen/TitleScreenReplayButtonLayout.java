/*
 * Picks a square screen slot beside an existing button, sized to that button's height, in which to
 * place another button. chooseSlot uses the captured anchor rectangles that have a positive size;
 * if none qualify, it uses wide visible widgets instead. For each anchor in order it tries
 * positions to the right and then to the left. It returns the first slot that lies fully on screen
 * and overlaps no visible widget, or empty if none fits.
 */
package com.mivefen.flashreplay.screen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public final class TitleScreenReplayButtonLayout {
	public static final int GAP = 4;

	private static final int WIDE_BUTTON_RATIO = 3;
	private static final int MAX_OFFSET_STEPS = 12;

	private TitleScreenReplayButtonLayout() {
	}

	/**
	 * For each anchor, every right position is tried before any left one. A left slot on an
	 * earlier anchor therefore wins over a right slot on a later anchor.
	 */
	public static Optional<Slot> chooseSlot(List<Rect> capturedAnchors, List<Rect> visibleWidgets, int screenWidth,
			int screenHeight) {
		List<Rect> anchors = validAnchors(capturedAnchors);
		if (anchors.isEmpty()) {
			anchors = fallbackAnchors(visibleWidgets);
		}

		for (Rect anchor : anchors) {
			Optional<Slot> right = firstFreeRightSlot(anchor, visibleWidgets, screenWidth, screenHeight);
			if (right.isPresent()) {
				return right;
			}

			Optional<Slot> left = firstFreeLeftSlot(anchor, visibleWidgets, screenWidth, screenHeight);
			if (left.isPresent()) {
				return left;
			}
		}

		return Optional.empty();
	}

	/**
	 * Drops rectangles with zero or negative width or height. An empty or all-invalid input yields
	 * an empty list, which makes chooseSlot use the fallback anchors.
	 */
	private static List<Rect> validAnchors(List<Rect> anchors) {
		List<Rect> valid = new ArrayList<>();
		for (Rect anchor : anchors) {
			if (anchor.width() > 0 && anchor.height() > 0) {
				valid.add(anchor);
			}
		}

		return valid;
	}

	private static List<Rect> fallbackAnchors(List<Rect> visibleWidgets) {
		List<Rect> anchors = new ArrayList<>();
		for (Rect widget : visibleWidgets) {
			// Wide means width at least three times height. A 200x20 button qualifies because 200
			// >= 60, while a 20x20 icon does not; the height check also excludes zero-height
			// widgets.
			if (widget.height() > 0 && widget.width() >= widget.height() * WIDE_BUTTON_RATIO) {
				anchors.add(widget);
			}
		}

		// Prefer the lowest visible wide button, then the rightmost one on that row.
		anchors.sort(Comparator.comparingInt(Rect::y).reversed()
				.thenComparing(Comparator.comparingInt(Rect::x).reversed()));

		return anchors;
	}

	private static Optional<Slot> firstFreeRightSlot(Rect anchor, List<Rect> blockers, int screenWidth,
			int screenHeight) {
		// The slot is a square whose side equals the anchor's height, aligned with the anchor's
		// top edge.
		int size = anchor.height();
		for (int offset = 0; offset < MAX_OFFSET_STEPS; offset++) {
			// Offset 0 puts the slot GAP pixels past the anchor's right edge, and each later step
			// moves it one slot width further. For an anchor with right edge 300 and height 20, x
			// takes the values 304, 324, 344 and so on, for at most 12 tries.
			int x = anchor.right() + GAP + (size * offset);
			Slot slot = new Slot(x, anchor.y(), size, size);

			if (slot.isInBounds(screenWidth, screenHeight) && !slot.overlapsAny(blockers)) {
				return Optional.of(slot);
			}
		}

		return Optional.empty();
	}

	private static Optional<Slot> firstFreeLeftSlot(Rect anchor, List<Rect> blockers, int screenWidth,
			int screenHeight) {
		int size = anchor.height();
		for (int offset = 0; offset < MAX_OFFSET_STEPS; offset++) {
			// Using offset + 1 leaves the slot's right edge GAP pixels left of the anchor. For an
			// anchor at x 100 with height 20, the first x is 76, so the slot's right edge is 96.
			int x = anchor.x() - GAP - (size * (offset + 1));
			Slot slot = new Slot(x, anchor.y(), size, size);

			if (slot.isInBounds(screenWidth, screenHeight) && !slot.overlapsAny(blockers)) {
				return Optional.of(slot);
			}
		}

		return Optional.empty();
	}

	public record Rect(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}
	}

	public record Slot(int x, int y, int width, int height) {
		public int right() {
			return x + width;
		}

		public int bottom() {
			return y + height;
		}

		public boolean overlaps(Rect rect) {
			// The strict comparisons mean rectangles that only share an edge do not overlap, so a
			// slot whose right edge equals a widget's x still counts as free.
			return x < rect.right() && right() > rect.x() && y < rect.bottom() && bottom() > rect.y();
		}

		private boolean overlapsAny(List<Rect> rects) {
			for (Rect rect : rects) {
				if (overlaps(rect)) {
					return true;
				}
			}

			return false;
		}

		private boolean isInBounds(int screenWidth, int screenHeight) {
			// A slot may touch the screen edge exactly; right equal to screenWidth passes.
			return x >= 0 && y >= 0 && right() <= screenWidth && bottom() <= screenHeight;
		}
	}
}
