/*
 * A modal screen asking what to do with recordings. It shows a title, wrapped body text, and a row
 * of coloured buttons built from RecoveryPromptFlow specs. init wraps the text at the current
 * width and places the buttons below it. Choosing an option returns to the previous screen before
 * passing the option to the handler. Escape is disabled, so a button must be picked.
 */
package com.mivefen.flashreplay.screen;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.TextAlignment;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class RecoverRecordingsScreen extends Screen {
	private static final int TITLE_Y = 70;
	private static final int BODY_Y = 90;
	private final Screen lastScreen;
	private final Component screenTitle;
	private final Component recoveryText;
	private final Consumer<RecoveryOption> handler;
	/**
	 * Starts empty so a render before init draws no body text; it is rebuilt on each init,
	 * including after a resize.
	 */
	private MultiLineLabel wrappedRecoveryText = MultiLineLabel.EMPTY;

	public RecoverRecordingsScreen(final Screen lastScreen, final Component title, final Component recoveryText, final Consumer<RecoveryOption> handler) {
		super(title);
		this.lastScreen = lastScreen;
		this.screenTitle = title;
		this.recoveryText = recoveryText;
		this.handler = handler;
	}

	@Override
	public Component getNarrationMessage() {
		// Narration reads the body text after the title, since the body is drawn rather than being
		// a widget.
		return CommonComponents.joinForNarration(super.getNarrationMessage(), this.recoveryText);
	}

	@Override
	protected void init() {
		super.init();
		// Wrapping at width minus 50 leaves a 25 px margin on each side.
		this.wrappedRecoveryText = MultiLineLabel.create(this.font, this.recoveryText, this.width - 50);
		// The wrapped line count is passed on so the button row sits below the body however many
		// lines it takes.
		final int buttonY = RecoveryPromptFlow.buttonY(this.height, this.wrappedRecoveryText.getLineCount(), this.font.lineHeight);
		for (final RecoveryPromptFlow.ButtonSpec button : RecoveryPromptFlow.buttons()) {
			this.addRenderableWidget(this.button(button, buttonY));
		}
	}

	@Override
	public void render(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float tickDelta) {
		super.render(guiGraphics, mouseX, mouseY, tickDelta);
		final int x = this.width / 2;
		guiGraphics.drawCenteredString(this.font, this.screenTitle, x, TITLE_Y, -1);
		// BODY_Y equals MESSAGE_TOP in RecoveryPromptFlow; both must change together or the
		// buttons will overlap the text or leave a gap.
		this.wrappedRecoveryText.visitLines(TextAlignment.CENTER, x, BODY_Y, this.font.lineHeight, guiGraphics.textRenderer());
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}

	private Button button(final RecoveryPromptFlow.ButtonSpec spec, final int y) {
		return BrandButton.brand(Component.translatable(spec.translationKey()).withStyle(spec.formatting()), button -> this.choose(spec.option())).bounds(spec.x(this.width), y, spec.width(), spec.height()).build();
	}

	private void choose(final RecoveryOption option) {
		// The screen switches back first, so if the handler opens another screen, that screen
		// stays shown.
		Minecraft.getInstance().setScreen(this.lastScreen);
		this.handler.accept(option);
	}

	public enum RecoveryOption {
		RECOVER,
		SKIP,
		DELETE
	}
}
