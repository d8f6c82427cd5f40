/*
 * Builds configuration screens from any config object. The object is first bound into a UI model,
 * and that model is then wrapped in a screen together with a theme, an optional close callback and
 * an optional screen to return to. If binding fails, the error is logged and an empty root
 * category is used in its place, so the caller still gets a screen.
 */
package com.mivefen.flashreplay.flashui;

import com.mivefen.flashreplay.flashui.bind.FlashConfigBinder;
import com.mivefen.flashreplay.flashui.model.FlashUiCategory;
import com.mivefen.flashreplay.flashui.model.FlashUiModel;
import com.mivefen.flashreplay.flashui.screen.FlashUiScreen;
import com.mivefen.flashreplay.flashui.theme.FlashUiDensity;
import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FlashUi {
	private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/flashui");

	private FlashUi() {}

	public static Screen createConfigScreen(
		Component title,
		Object config,
		@org.jetbrains.annotations.Nullable Runnable onClosed,
		@org.jetbrains.annotations.Nullable Screen closeTo
	) {
		// Without an explicit theme, the compact professional dark theme is used.
		return createConfigScreen(title, config, FlashUiTheme.professionalDark(FlashUiDensity.COMPACT), onClosed, closeTo);
	}

	public static Screen createConfigScreen(
		Component title,
		Object config,
		FlashUiTheme theme,
		@org.jetbrains.annotations.Nullable Runnable onClosed,
		@org.jetbrains.annotations.Nullable Screen closeTo
	) {
		FlashUiModel model;
		// Only runtime exceptions from binding fall back to the empty model; other throwables
		// propagate to the caller.
		try {
			model = FlashConfigBinder.bind(title, config);
		} catch (RuntimeException e) {
			LOGGER.error("FlashUI config bind failed for {}", config.getClass().getName(), e);
			// The fallback model has one root category with the caller's title, empty lists and
			// null in its last two slots.
			model = new FlashUiModel(new FlashUiCategory("root", title, List.of(), List.of(), null, null));
		}
		// onClosed and closeTo may be null and are passed through unchanged.
		return new FlashUiScreen(model, theme, onClosed, closeTo);
	}
}
