/*
 * Public static entry point that builds a new annotation binder on each call, so key mapping lists
 * are never shared between models.
 */
package com.mivefen.flashreplay.flashui.bind;

import com.mivefen.flashreplay.flashui.model.FlashUiModel;

import net.minecraft.network.chat.Component;

public final class FlashConfigBinder {
	private FlashConfigBinder() {
	}

	public static FlashUiModel bind(Component title, Object config) {
		return new FlashConfigAnnotationBinder().bind(title, config);
	}

	/**
	 * Passing a default config gives each binding a default value read from the same field.
	 */
	public static FlashUiModel bind(Component title, Object liveConfig, Object defaultConfig) {
		return new FlashConfigAnnotationBinder().bind(title, liveConfig, defaultConfig);
	}
}
