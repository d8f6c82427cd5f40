/*
 * Holds the neutral surface colors of the replay UI as packed ARGB, either as fixed defaults or
 * derived from three user hex colors: background, panel and control. fromHexes turns each hex into
 * an opaque color, blends it toward white, black or another base, and passes the results to the
 * canonical constructor. The constructor then imposes a fixed alpha on every field, so every
 * factory ends with the same transparency per role. Accessors convert to ABGR through
 * AccentRamp.argbToAbgr.
 */
package com.mivefen.flashreplay.appearance;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * User-editable neutral surfaces for the replay UI. Values are stored as
 * packed ARGB and converted to ImGui's ABGR color layout by accessors.
 */
public record SurfaceScheme(
		int windowBgArgb,
		int panelBgArgb,
		int panelRaisedArgb,
		int panelDeepArgb,
		int popupBgArgb,
		int borderArgb,
		int dividerArgb,
		int frameBgArgb,
		int frameBgHoveredArgb,
		int chipFillArgb,
		int chipFillHoverArgb,
		int bandFillArgb
) {
	/**
	 * These fallbacks are used by fromHexes whenever the matching input is null or malformed.
	 */
	public static final String DEFAULT_BACKGROUND_HEX = "#17181C";
	public static final String DEFAULT_PANEL_HEX = "#202126";
	public static final String DEFAULT_CONTROL_HEX = "#2B2D35";

	/**
	 * Each field gets a fixed alpha whatever alpha was passed in. Window, chip and band fills use
	 * 0xF2, the frame background uses 0xE6, the chip hover uses 0xF8, and the rest are fully
	 * opaque. As a result, the alpha bytes in defaultScheme and fromHexes only matter if they
	 * agree with these.
	 */
	public SurfaceScheme {
		windowBgArgb = withAlpha(windowBgArgb, 0xF2);
		panelBgArgb = opaque(panelBgArgb);
		panelRaisedArgb = opaque(panelRaisedArgb);
		panelDeepArgb = opaque(panelDeepArgb);
		popupBgArgb = opaque(popupBgArgb);
		borderArgb = opaque(borderArgb);
		dividerArgb = opaque(dividerArgb);
		frameBgArgb = withAlpha(frameBgArgb, 0xE6);
		frameBgHoveredArgb = opaque(frameBgHoveredArgb);
		chipFillArgb = withAlpha(chipFillArgb, 0xF2);
		chipFillHoverArgb = withAlpha(chipFillHoverArgb, 0xF8);
		bandFillArgb = withAlpha(bandFillArgb, 0xF2);
	}

	public static SurfaceScheme defaultScheme() {
		return new SurfaceScheme(
				0xF217181C,
				0xFF202126,
				0xFF2A2C34,
				0xFF121317,
				0xFF1D1E24,
				0xFF3C404A,
				0xFF494E5A,
				0xE62B2D35,
				0xFF353945,
				0xF20A0A0C,
				0xF815151A,
				0xF2111318
		);
	}

	/**
	 * Each input is parsed independently, so one bad hex only resets that one base color to its
	 * default while the other two are kept.
	 */
	public static SurfaceScheme fromHexes(String backgroundHex, String panelHex, String controlHex) {
		int background = parseRgbOrDefault(backgroundHex, DEFAULT_BACKGROUND_HEX);
		int panel = parseRgbOrDefault(panelHex, DEFAULT_PANEL_HEX);
		int control = parseRgbOrDefault(controlHex, DEFAULT_CONTROL_HEX);
		int backgroundArgb = 0xFF000000 | background;
		int panelArgb = 0xFF000000 | panel;
		int controlArgb = 0xFF000000 | control;
		// Derived roles blend the bases. For example, the raised panel from #202126 moves 8%
		// toward white: red is 32 + 223 × 0.08 = 49.84, rounding to 50, which gives 0xFF323337.
		return new SurfaceScheme(
				withAlpha(backgroundArgb, 0xF2),
				panelArgb,
				mix(panelArgb, 0xFFFFFFFF, 0.08d),
				mix(backgroundArgb, 0xFF000000, 0.20d),
				mix(panelArgb, backgroundArgb, 0.42d),
				mix(controlArgb, 0xFFFFFFFF, 0.20d),
				mix(controlArgb, 0xFFFFFFFF, 0.32d),
				withAlpha(controlArgb, 0xE6),
				mix(controlArgb, 0xFFFFFFFF, 0.12d),
				withAlpha(mix(backgroundArgb, 0xFF000000, 0.28d), 0xF2),
				withAlpha(mix(panelArgb, 0xFFFFFFFF, 0.05d), 0xF8),
				withAlpha(mix(backgroundArgb, 0xFF000000, 0.18d), 0xF2)
		);
	}

	/**
	 * Same validation as AccentRamp.normalizeHex: trim, accept six digits with or without '#',
	 * reject anything else, and upper-case the result.
	 */
	public static Optional<String> normalizeHex(String value) {
		if (value == null) {
			return Optional.empty();
		}
		String trimmed = value.trim();
		if (trimmed.length() == 6) {
			trimmed = "#" + trimmed;
		}
		if (trimmed.length() != 7 || trimmed.charAt(0) != '#') {
			return Optional.empty();
		}
		for (int i = 1; i < trimmed.length(); i++) {
			char ch = trimmed.charAt(i);
			boolean hex = (ch >= '0' && ch <= '9')
					|| (ch >= 'a' && ch <= 'f')
					|| (ch >= 'A' && ch <= 'F');
			if (!hex) {
				return Optional.empty();
			}
		}
		return Optional.of(trimmed.toUpperCase(Locale.ROOT));
	}

	public int windowBgAbgr() {
		return AccentRamp.argbToAbgr(windowBgArgb);
	}

	public int panelBgAbgr() {
		return AccentRamp.argbToAbgr(panelBgArgb);
	}

	public int panelRaisedAbgr() {
		return AccentRamp.argbToAbgr(panelRaisedArgb);
	}

	public int panelDeepAbgr() {
		return AccentRamp.argbToAbgr(panelDeepArgb);
	}

	public int popupBgAbgr() {
		return AccentRamp.argbToAbgr(popupBgArgb);
	}

	public int borderAbgr() {
		return AccentRamp.argbToAbgr(borderArgb);
	}

	public int dividerAbgr() {
		return AccentRamp.argbToAbgr(dividerArgb);
	}

	public int frameBgAbgr() {
		return AccentRamp.argbToAbgr(frameBgArgb);
	}

	public int frameBgHoveredAbgr() {
		return AccentRamp.argbToAbgr(frameBgHoveredArgb);
	}

	private static int parseRgbOrDefault(String value, String fallback) {
		// The fallback strings already have the normalized "#RRGGBB" form, so substring(1) always
		// leaves six hex digits to parse.
		return Integer.parseInt(normalizeHex(value).orElse(fallback).substring(1), 16);
	}

	private static int opaque(int argb) {
		return 0xFF000000 | (argb & 0x00FFFFFF);
	}

	/**
	 * Only the low byte of alpha is used, placed above the untouched RGB.
	 */
	private static int withAlpha(int argb, int alpha) {
		return (argb & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
	}

	/**
	 * Blends each RGB channel linearly and always returns full alpha. The alpha of both inputs is
	 * ignored.
	 */
	private static int mix(int fromArgb, int toArgb, double amount) {
		double clamped = Math.max(0.0d, Math.min(1.0d, amount));
		return 0xFF000000
				| (channel(fromArgb, toArgb, clamped, 16) << 16)
				| (channel(fromArgb, toArgb, clamped, 8) << 8)
				| channel(fromArgb, toArgb, clamped, 0);
	}

	/**
	 * Extracts one channel at the given bit shift from both colors, interpolates, rounds and
	 * clamps it to 0–255.
	 */
	private static int channel(int fromArgb, int toArgb, double amount, int shift) {
		int from = (fromArgb >>> shift) & 0xFF;
		int to = (toArgb >>> shift) & 0xFF;
		return Math.max(0, Math.min(255, Math.round((float) (from + (to - from) * amount))));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Compares all twelve colors field by field, consistent with hashCode.
		if (other instanceof SurfaceScheme that) {
			return windowBgArgb == that.windowBgArgb
					&& panelBgArgb == that.panelBgArgb
					&& panelRaisedArgb == that.panelRaisedArgb
					&& panelDeepArgb == that.panelDeepArgb
					&& popupBgArgb == that.popupBgArgb
					&& borderArgb == that.borderArgb
					&& dividerArgb == that.dividerArgb
					&& frameBgArgb == that.frameBgArgb
					&& frameBgHoveredArgb == that.frameBgHoveredArgb
					&& chipFillArgb == that.chipFillArgb
					&& chipFillHoverArgb == that.chipFillHoverArgb
					&& bandFillArgb == that.bandFillArgb;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(windowBgArgb, panelBgArgb, panelRaisedArgb, panelDeepArgb, popupBgArgb, borderArgb,
				dividerArgb, frameBgArgb, frameBgHoveredArgb, chipFillArgb, chipFillHoverArgb, bandFillArgb);
	}
}
