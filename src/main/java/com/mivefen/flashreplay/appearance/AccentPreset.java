/*
 * Defines the selectable accent presets, each pairing a stable key with an AccentRamp. FLASH_RED
 * is given seven exact colors, while every other preset derives its whole ramp from one base RGB
 * through AccentRamp.fromBaseRgb.
 */
package com.mivefen.flashreplay.appearance;

import com.mivefen.flashreplay.combo_options.LocalizedComboOption;

public enum AccentPreset implements LocalizedComboOption {
	FLASH_RED("flash_red", AccentRamp.exact(0xE0392B, 0xFA3729, 0xB22A1F, 0x7B1D16, 0x3A1B17, 0x4A1712, 0xFFD9D2)),
	EMERALD("emerald", AccentRamp.fromBaseRgb(0x30B86A)),
	SKY_BLUE("sky_blue", AccentRamp.fromBaseRgb(0x3F8CFF)),
	AMETHYST("amethyst", AccentRamp.fromBaseRgb(0xA45CFF)),
	GOLD("gold", AccentRamp.fromBaseRgb(0xD9A441)),
	NEUTRAL_GREY("neutral_grey", AccentRamp.fromBaseRgb(0x9CA3AF));

	private final String key;
	private final AccentRamp ramp;

	AccentPreset(String key, AccentRamp ramp) {
		this.key = key;
		this.ramp = ramp;
	}

	public AccentRamp ramp() {
		return ramp;
	}

	public String key() {
		return key;
	}

	@Override
	public String translationKey() {
		return "flashreplay.accent_preset." + key;
	}

	@Override
	public String toString() {
		return text();
	}
}
