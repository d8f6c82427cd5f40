/*
 * Shows a warning screen with a centred title, a wrapped message and one acknowledgement button
 * controlled by a countdown. UnsupportedLoaderWarningFlow derives that countdown from the time
 * elapsed since the screen first initialised. Depending on the state, the button is absent, shown
 * disabled with the remaining seconds, or enabled. Pressing the enabled button stores a snooze
 * deadline in the config, schedules a save and returns to the screen given at construction. Escape
 * does not close the screen.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.FlashReplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class UnsupportedLoaderScreen extends Screen {
	private static final int BUTTON_WIDTH = 150;
	private static final int BUTTON_HEIGHT = 20;
	private static final int TITLE_Y = 70;
	private static final int MESSAGE_Y = 90;
	private static final int MESSAGE_SIDE_MARGIN = 50;

	private final Screen returnScreen;
	private final Component heading;
	private final Component warning;
	private MultiLineLabel wrappedWarning = MultiLineLabel.EMPTY;
	/**
	 * Zero means the screen has not been initialised yet.
	 */
	private long openedAtMillis;
	/**
	 * Placeholder state; init replaces it before the first button is built.
	 */
	private UnsupportedLoaderWarningFlow.GateState renderedState = new UnsupportedLoaderWarningFlow.GateState(
			UnsupportedLoaderWarningFlow.Phase.WAITING, UnsupportedLoaderWarningFlow.INITIAL_COUNTDOWN_SECONDS);

	public UnsupportedLoaderScreen(Screen lastScreen, Component title, Component message) {
		super(title);
		this.returnScreen = lastScreen;
		this.heading = title;
		this.warning = message;
	}

	@Override
	public Component getNarrationMessage() {
		return CommonComponents.joinForNarration(super.getNarrationMessage(), this.warning);
	}

	@Override
	protected void init() {
		super.init();

		// init runs again on every resize, and this guard keeps the first open time so a resize
		// does not restart the countdown.
		if (this.openedAtMillis == 0L) {
			this.openedAtMillis = System.currentTimeMillis();
		}

		// The message is rewrapped on each init because the screen width may have changed, leaving
		// 50 pixels of total side margin.
		this.wrappedWarning = MultiLineLabel.create(this.font, this.warning, this.width - MESSAGE_SIDE_MARGIN);
		// The state must be set before rebuildControl, because rebuildControl reads renderedState
		// to decide which button to build.
		this.renderedState = this.currentState();
		this.rebuildControl();
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		super.render(graphics, mouseX, mouseY, partialTick);

		graphics.drawCenteredString(this.font, this.heading, this.width / 2, TITLE_Y, 0xFFFFFFFF);
		this.wrappedWarning.visitLines(TextAlignment.CENTER, this.width / 2, MESSAGE_Y, this.font.lineHeight,
				graphics.textRenderer());

		// Rebuild the button whenever the countdown state changes.
		UnsupportedLoaderWarningFlow.GateState now = this.currentState();
		// The button is rebuilt only when the state changes, such as when the remaining seconds
		// drop or the button becomes enabled, rather than recreated every frame.
		if (!now.equals(this.renderedState)) {
			this.renderedState = now;
			this.rebuildControl();
		}
	}

	@Override
	public boolean shouldCloseOnEsc() {
		// Forces the player to acknowledge the warning through the button.
		return false;
	}

	private UnsupportedLoaderWarningFlow.GateState currentState() {
		return UnsupportedLoaderWarningFlow
				.stateForElapsed(System.currentTimeMillis() - this.openedAtMillis);
	}

	private void rebuildControl() {
		// Clearing first stops repeated rebuilds from stacking duplicate buttons.
		this.clearWidgets();

		if (!this.renderedState.controlVisible()) {
			return;
		}

		// The button's vertical position depends on how many lines the message wrapped to, so it
		// is computed after wrapping.
		int buttonY = UnsupportedLoaderWarningFlow.buttonY(this.height, this.wrappedWarning.getLineCount(),
				this.font.lineHeight);
		Button control;
		if (this.renderedState.controlEnabled()) {
			control = this.controlButton(Component.translatable("flashreplay.i_understand"), buttonY, b -> {
				this.dismiss();
			});
		} else {
			Component label = Component.translatable("flashreplay.i_understand_countdown",
					Component.literal(Integer.toString(this.renderedState.remainingSeconds())));
			control = this.controlButton(label, buttonY, b -> {
				// Disabled while the countdown runs.
			});
			// The button is shown greyed out and ignores clicks; the empty handler only satisfies
			// the builder.
			control.active = false;
		}

		this.addRenderableWidget(control);
	}

	private Button controlButton(Component label, int y, Button.OnPress onPress) {
		// Centres the button horizontally; on an 854-pixel-wide screen, x is (854 - 150) / 2 =
		// 352.
		return BrandButton.brand(label, onPress)
				.bounds((this.width - BUTTON_WIDTH) / 2, y, BUTTON_WIDTH, BUTTON_HEIGHT)
				.build();
	}

	private void dismiss() {
		// Store a future deadline (not a duration), so restarting the game does not
		// restart the snooze interval.
		FlashReplay.getConfig().internal.nextUnsupportedModLoaderWarning = UnsupportedLoaderWarningFlow
				.snoozeDeadlineMillis(System.currentTimeMillis());
		FlashReplay.getConfig().delayedSaveToDefaultFolder();
		// Leaves this screen for the one that was open before it.
		Minecraft.getInstance().setScreen(this.returnScreen);
	}
}
