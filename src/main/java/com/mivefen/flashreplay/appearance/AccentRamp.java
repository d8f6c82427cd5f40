/*
 * Holds a seven-color accent ramp as packed ARGB, either given exactly or derived from one base
 * RGB by darkening toward black and lightening toward white. The canonical constructor forces
 * every color fully opaque, so all factories and presets share that rule. User hex strings pass
 * through normalizeHex before fromBaseRgb builds the ramp. The *Abgr accessors and softAbgr swap
 * the red and blue bytes for the ABGR layout, and argbToAbgr is also reused by SurfaceScheme.
 */
package com.mivefen.flashreplay.appearance;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Accent-color ramp. Values are stored as packed ARGB and converted to
 * ImGui's ABGR color layout by the *Abgr accessors.
 */
public record AccentRamp(
		int baseArgb,
		int hoverArgb,
		int activeArgb,
		int deepArgb,
		int selectedArgb,
		int frameActiveArgb,
		int valueTextArgb
) {
	private static final int OPAQUE_ALPHA = 0xFF;

	/**
	 * Any alpha byte passed in is discarded here, so a ramp built from plain 0xRRGGBB literals, as
	 * FLASH_RED's is, still ends up with 0xFF alpha.
	 */
	public AccentRamp {
		baseArgb = opaque(baseArgb);
		hoverArgb = opaque(hoverArgb);
		activeArgb = opaque(activeArgb);
		deepArgb = opaque(deepArgb);
		selectedArgb = opaque(selectedArgb);
		frameActiveArgb = opaque(frameActiveArgb);
		valueTextArgb = opaque(valueTextArgb);
	}

	/**
	 * Takes the seven colors as given; only the opacity rule from the constructor is applied.
	 */
	public static AccentRamp exact(
			int baseArgb,
			int hoverArgb,
			int activeArgb,
			int deepArgb,
			int selectedArgb,
			int frameActiveArgb,
			int valueTextArgb
	) {
		return new AccentRamp(baseArgb, hoverArgb, activeArgb, deepArgb, selectedArgb, frameActiveArgb, valueTextArgb);
	}

	/**
	 * Builds a complete ramp from one base color. The hue is preserved as
	 * lightness changes from button surfaces to dark selections and readable
	 * value text.
	 */
	public static AccentRamp fromBaseRgb(int rgb) {
		// Bits above the low 24 are dropped, so any alpha or sign bits in the argument never reach
		// the ramp.
		int base = 0xFF000000 | (rgb & 0xFFFFFF);
		// Example with 0x30B86A: red 48 scaled by 0.55 gives 26.4, rounding to 26. Red mixed 18%
		// toward white gives 48 + 207 × 0.18 = 85.26, rounding to 85.
		return new AccentRamp(
				base,
				mix(base, 0xFFFFFFFF, 0.18),
				scale(base, 0.78),
				scale(base, 0.55),
				scale(base, 0.34),
				scale(base, 0.42),
				mix(base, 0xFFFFFFFF, 0.78)
		);
	}

	/**
	 * Empty when the string is not a valid hex color. A valid one has exactly six hex digits, so
	 * parseInt always yields a non-negative value of at most 0xFFFFFF.
	 */
	public static Optional<AccentRamp> parseCustomHex(String value) {
		return normalizeHex(value).map(hex -> fromBaseRgb(Integer.parseInt(hex.substring(1), 16)));
	}

	public static Optional<String> normalizeHex(String value) {
		if (value == null) {
			return Optional.empty();
		}
		String trimmed = value.trim();
		// A bare six-digit value gets its '#' added here. Input such as "#ABCDE" also has six
		// characters and becomes "##ABCDE", which the digit loop then rejects.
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
		// Upper-casing gives one canonical form, so " 3f8cff " and "#3F8CFF" both normalize to
		// "#3F8CFF".
		return Optional.of(trimmed.toUpperCase(Locale.ROOT));
	}

	public int baseAbgr() {
		return argbToAbgr(baseArgb);
	}

	public int hoverAbgr() {
		return argbToAbgr(hoverArgb);
	}

	public int activeAbgr() {
		return argbToAbgr(activeArgb);
	}

	public int deepAbgr() {
		return argbToAbgr(deepArgb);
	}

	public int selectedAbgr() {
		return argbToAbgr(selectedArgb);
	}

	public int frameActiveAbgr() {
		return argbToAbgr(frameActiveArgb);
	}

	public int valueTextAbgr() {
		return argbToAbgr(valueTextArgb);
	}

	/**
	 * Keeps the base RGB and puts the low byte of alpha on top, so an alpha of 0x140 is treated as
	 * 0x40.
	 */
	public int softArgb(int alpha) {
		return (baseArgb & 0xFFFFFF) | ((alpha & 0xFF) << 24);
	}

	public int softAbgr(int alpha) {
		return argbToAbgr(softArgb(alpha));
	}

	/**
	 * Swaps the red and blue bytes and keeps alpha and green in place, so 0xFFE0392B becomes
	 * 0xFF2B39E0. abgrToArgb applies the same swap in reverse.
	 */
	public static int argbToAbgr(int argb) {
		int alpha = argb & 0xFF000000;
		int red = (argb >>> 16) & 0xFF;
		int green = argb & 0x0000FF00;
		int blue = (argb & 0xFF) << 16;
		return alpha | blue | green | red;
	}

	public static int abgrToArgb(int abgr) {
		int alpha = abgr & 0xFF000000;
		int blue = (abgr >>> 16) & 0xFF;
		int green = abgr & 0x0000FF00;
		int red = (abgr & 0xFF) << 16;
		return alpha | red | green | blue;
	}

	private static int opaque(int argb) {
		return (OPAQUE_ALPHA << 24) | (argb & 0x00FFFFFF);
	}

	/**
	 * Multiplies each channel by the factor and rounds it. compose clamps the results, so factors
	 * above 1 saturate at 255 rather than overflowing into the neighbouring byte.
	 */
	private static int scale(int argb, double factor) {
		int red = Math.round((float) (red(argb) * factor));
		int green = Math.round((float) (green(argb) * factor));
		int blue = Math.round((float) (blue(argb) * factor));
		return compose(red, green, blue);
	}

	private static int mix(int fromArgb, int toArgb, double amount) {
		// Clamping the amount keeps every mix between the two endpoint colors.
		double clamped = Math.max(0.0, Math.min(1.0, amount));
		int red = Math.round((float) (red(fromArgb) + (red(toArgb) - red(fromArgb)) * clamped));
		int green = Math.round((float) (green(fromArgb) + (green(toArgb) - green(fromArgb)) * clamped));
		int blue = Math.round((float) (blue(fromArgb) + (blue(toArgb) - blue(fromArgb)) * clamped));
		return compose(red, green, blue);
	}

	private static int compose(int red, int green, int blue) {
		return 0xFF000000 | (clamp(red) << 16) | (clamp(green) << 8) | clamp(blue);
	}

	private static int red(int argb) {
		return (argb >>> 16) & 0xFF;
	}

	private static int green(int argb) {
		return (argb >>> 8) & 0xFF;
	}

	private static int blue(int argb) {
		return argb & 0xFF;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		// Compares all seven colors one field at a time, matching hashCode.
		if (other instanceof AccentRamp that) {
			return baseArgb == that.baseArgb
					&& hoverArgb == that.hoverArgb
					&& activeArgb == that.activeArgb
					&& deepArgb == that.deepArgb
					&& selectedArgb == that.selectedArgb
					&& frameActiveArgb == that.frameActiveArgb
					&& valueTextArgb == that.valueTextArgb;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(baseArgb, hoverArgb, activeArgb, deepArgb, selectedArgb, frameActiveArgb, valueTextArgb);
	}
}
