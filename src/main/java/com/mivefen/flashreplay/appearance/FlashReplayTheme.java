/*
 * Combines an accent ramp, a surface scheme and fixed status and axis colors into one theme, and
 * builds it from the user's config. fromConfig starts from defaultTheme and then replaces the ramp
 * and surfaces. flashUiTheme feeds the result into the shared Flash UI theme. applyRuntimePalettes
 * pushes it into the ReplayUIPalette and BrandChrome holders.
 */
package com.mivefen.flashreplay.appearance;

import com.mivefen.flashreplay.configuration.FlashReplayConfigV1;
import com.mivefen.flashreplay.editor.ui.ReplayUIPalette;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;
import com.mivefen.flashreplay.screen.BrandChrome;

public record FlashReplayTheme(
		AccentRamp accentRamp,
		SurfaceScheme surfaceScheme,
		int statusErrorArgb,
		int statusWarningArgb,
		int statusReadyArgb,
		int axisXArgb,
		int axisYArgb,
		int axisZArgb
) {
	/**
	 * This is the same value as FLASH_RED's base color.
	 */
	public static final String DEFAULT_CUSTOM_ACCENT_HEX = "#E0392B";

	/**
	 * A null ramp or scheme is replaced with its default, so withAccentRamp(null) or a null from
	 * the config yields the default colors rather than a null component.
	 */
	public FlashReplayTheme {
		if (accentRamp == null) {
			accentRamp = defaultAccentRamp();
		}
		if (surfaceScheme == null) {
			surfaceScheme = defaultSurfaceScheme();
		}
	}

	public static FlashReplayTheme defaultTheme() {
		return new FlashReplayTheme(
				defaultAccentRamp(),
				defaultSurfaceScheme(),
				0xFFF06A6A,
				0xFFD7A84B,
				0xFF74CA8A,
				0xFFFF4444,
				0xFF44CC44,
				0xFF4488FF
		);
	}

	public static AccentRamp defaultAccentRamp() {
		return AccentPreset.FLASH_RED.ramp();
	}

	public static SurfaceScheme defaultSurfaceScheme() {
		return SurfaceScheme.defaultScheme();
	}

	public static FlashReplayTheme fromConfig(FlashReplayConfigV1 config) {
		// With no config or no interface options, only the default theme is returned. Otherwise
		// the status and axis colors still always come from defaultTheme, because fromConfig only
		// replaces the ramp and surfaces.
		if (config == null || config.interfaceOptions == null) {
			return defaultTheme();
		}

		return defaultTheme()
				.withAccentRamp(config.interfaceOptions.accentRamp())
				.withSurfaceScheme(config.interfaceOptions.surfaceScheme());
	}

	public FlashReplayTheme withAccentRamp(AccentRamp ramp) {
		return new FlashReplayTheme(
				ramp,
				surfaceScheme,
				statusErrorArgb,
				statusWarningArgb,
				statusReadyArgb,
				axisXArgb,
				axisYArgb,
				axisZArgb
		);
	}

	public FlashReplayTheme withSurfaceScheme(SurfaceScheme scheme) {
		return new FlashReplayTheme(
				accentRamp,
				scheme,
				statusErrorArgb,
				statusWarningArgb,
				statusReadyArgb,
				axisXArgb,
				axisYArgb,
				axisZArgb
		);
	}

	/**
	 * Re-skins the shared Flash UI with the user's accent and surface scheme.
	 * Density comes from its own config setting.
	 */
	public static FlashUiTheme flashUiTheme(FlashReplayConfigV1 config) {
		// Density is taken from the config separately from fromConfig and falls back to COMPACT
		// when the config or its interface options are missing.
		FlashUiDensity density = config == null || config.interfaceOptions == null
				? FlashUiDensity.COMPACT
				: config.interfaceOptions.flashUiDensity();
		FlashReplayTheme theme = fromConfig(config);
		return FlashUiTheme.professionalDark(
				density,
				theme.accentRamp(),
				theme.surfaceScheme()
		);
	}

	/**
	 * Pushes the appearance config into the runtime theme holders. Returns true
	 * when the replay UI palette reported a change.
	 */
	public static boolean applyRuntimePalettes(FlashReplayConfigV1 config) {
		FlashReplayTheme theme = fromConfig(config);
		AccentRamp ramp = theme.accentRamp();
		SurfaceScheme surfaces = theme.surfaceScheme();
		// The |= operator, unlike ||, still runs the surface update after an accent change has
		// been reported. Only ReplayUIPalette results feed the return value; BrandChrome is
		// updated without any change report.
		boolean changed = ReplayUIPalette.applyAccentRamp(ramp);
		changed |= ReplayUIPalette.applySurfaceScheme(surfaces);
		BrandChrome.applyAccentRamp(ramp);
		BrandChrome.applySurfaceScheme(surfaces);
		return changed;
	}
}
