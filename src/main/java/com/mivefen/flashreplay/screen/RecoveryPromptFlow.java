/*
 * Holds the layout rules and button table for the recovery prompt. buttonY places the button row
 * below the wrapped message, held between a lower safe area and a bottom margin. The three
 * ButtonSpec entries give each option's label key, colour and column; x centres the row
 * horizontally.
 */
package com.mivefen.flashreplay.screen;

import java.util.List;

import net.minecraft.ChatFormatting;

final class RecoveryPromptFlow {
	private static final int MESSAGE_TOP = 90;
	private static final int BUTTON_GAP = 12;
	private static final int LOWER_SAFE_AREA_OFFSET = 96;
	private static final int BOTTOM_MARGIN = 24;
	private static final int BUTTON_WIDTH = 96;
	private static final int BUTTON_HEIGHT = 20;
	private static final int BUTTON_SPACING = 8;
	private static final int BUTTON_COUNT = 3;
	/**
	 * 3 × 96 + 2 × 8 = 304 pixels.
	 */
	private static final int TOTAL_BUTTON_ROW_WIDTH = BUTTON_COUNT * BUTTON_WIDTH + (BUTTON_COUNT - 1) * BUTTON_SPACING;
	private static final List<ButtonSpec> BUTTONS = List.of(
			new ButtonSpec(RecoverRecordingsScreen.RecoveryOption.RECOVER, "flashreplay.recover", ChatFormatting.GREEN, 0),
			new ButtonSpec(RecoverRecordingsScreen.RecoveryOption.SKIP, "flashreplay.skip", ChatFormatting.YELLOW, 1),
			new ButtonSpec(RecoverRecordingsScreen.RecoveryOption.DELETE, "flashreplay.delete", ChatFormatting.RED, 2));

	private RecoveryPromptFlow() {
	}

	/**
	 * Example: height 240, two lines of height 9 gives preferred 90+18+12=120 and minimum
	 * 40+96=136, so the result is 136 (maximum is 216).
	 */
	static int buttonY(final int screenHeight, final int messageLineCount, final int fontLineHeight) {
		// Negative counts or heights count as zero.
		final int messageHeight = Math.max(0, messageLineCount) * Math.max(0, fontLineHeight);
		final int preferredY = MESSAGE_TOP + messageHeight + BUTTON_GAP;
		final int minimumY = screenHeight / 6 + LOWER_SAFE_AREA_OFFSET;
		final int maximumY = screenHeight - BOTTOM_MARGIN;
		return clamp(preferredY, minimumY, maximumY);
	}

	static List<ButtonSpec> buttons() {
		return BUTTONS;
	}

	private static int clamp(final int value, final int minimum, final int maximum) {
		if (value < minimum) {
			return minimum;
		}
		// The minimum is checked first, and only values at or above it are capped by the maximum.
		return Math.min(value, maximum);
	}

	record ButtonSpec(RecoverRecordingsScreen.RecoveryOption option, String translationKey, ChatFormatting formatting, int column) {
		int x(final int screenWidth) {
			// For a screen width of 400 the row starts at (400-304)/2=48, so the columns sit at
			// 48, 152 and 256.
			return (screenWidth - TOTAL_BUTTON_ROW_WIDTH) / 2 + this.column * (BUTTON_WIDTH + BUTTON_SPACING);
		}

		int width() {
			return BUTTON_WIDTH;
		}

		int height() {
			return BUTTON_HEIGHT;
		}
	}
}
