/*
 * Themed button that draws its own background, border, selection strip and centred scrolling label
 * instead of the default look. The role is fixed by the three factories and only affects the
 * background of enabled, unselected buttons, where PRIMARY uses accent colours. The selected flag
 * is set from outside and overrides the role with a selection colour, an accent border and a left
 * accent strip.
 */
package com.mivefen.flashreplay.flashui.screen;

import com.mivefen.flashreplay.flashui.theme.FlashUiTheme;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class FlashUiButton extends Button {
	enum Role {
		NAVIGATION,
		CONTROL,
		PRIMARY
	}

	private final FlashUiTheme theme;
	private final Role role;
	private boolean selected;

	FlashUiButton(
			final int x,
			final int y,
			final int width,
			final int height,
			final Component message,
			final Button.OnPress onPress,
			final FlashUiTheme theme,
			final Role role) {
		super(x, y, width, height, message, onPress, Button.DEFAULT_NARRATION);
		this.theme = theme;
		this.role = role;
	}

	static FlashUiButton navigation(
			final int x,
			final int y,
			final int width,
			final int height,
			final Component message,
			final Button.OnPress onPress,
			final FlashUiTheme theme) {
		return new FlashUiButton(x, y, width, height, message, onPress, theme, Role.NAVIGATION);
	}

	static FlashUiButton control(
			final int x,
			final int y,
			final int width,
			final int height,
			final Component message,
			final Button.OnPress onPress,
			final FlashUiTheme theme) {
		return new FlashUiButton(x, y, width, height, message, onPress, theme, Role.CONTROL);
	}

	static FlashUiButton primary(
			final int x,
			final int y,
			final int width,
			final int height,
			final Component message,
			final Button.OnPress onPress,
			final FlashUiTheme theme) {
		return new FlashUiButton(x, y, width, height, message, onPress, theme, Role.PRIMARY);
	}

	void setSelected(final boolean selected) {
		this.selected = selected;
	}

	@Override
	protected void renderContents(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
		final int background = this.backgroundColor();
		// Order matters: background first, then the border, then the selection strip, because each
		// later fill paints over the earlier ones.
		graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), background);
		this.drawBorder(graphics, this.borderColor());
		if (this.selected) {
			// A 2-pixel accent strip along the left edge marks the selected button and covers that
			// part of the 1-pixel border.
			graphics.fill(this.getX(), this.getY(), this.getX() + 2, this.getBottom(), this.theme.accent());
		}

		final int textColor = this.active ? this.theme.text() : this.theme.mutedText();
		// Only parts of the label with no colour of their own get the theme colour, so coloured
		// messages such as keybind prompts keep their colours. The label is laid out between
		// 6-pixel insets.
		graphics.textRendererForWidget(this, GuiGraphics.HoveredTextEffects.NONE).acceptScrollingWithDefaultCenter(
				this.message.copy().withStyle(style -> style.getColor() == null ? style.withColor(textColor) : style),
				this.getX() + 6,
				this.getRight() - 6,
				this.getY(),
				this.getBottom());
	}

	private int backgroundColor() {
		// Priority is disabled, then selected, then role and hover.
		if (!this.active) {
			return this.theme.controlDisabled();
		}
		if (this.selected) {
			return this.theme.controlSelected();
		}
		if (this.role == Role.PRIMARY) {
			return this.isHoveredOrFocused() ? this.theme.accentHover() : this.theme.accent();
		}
		return this.isHoveredOrFocused() ? this.theme.controlHover() : this.theme.control();
	}

	int borderColor() {
		// Selected or focused buttons get the accent border; hover alone does not change it.
		return this.selected || this.isFocused() ? this.theme.accent() : this.theme.controlBorder();
	}

	private void drawBorder(final GuiGraphics graphics, final int color) {
		// Four 1-pixel fills draw the outline inside the button's bounds: top, bottom, left and
		// right.
		graphics.fill(this.getX(), this.getY(), this.getRight(), this.getY() + 1, color);
		graphics.fill(this.getX(), this.getBottom() - 1, this.getRight(), this.getBottom(), color);
		graphics.fill(this.getX(), this.getY(), this.getX() + 1, this.getBottom(), color);
		graphics.fill(this.getRight() - 1, this.getY(), this.getRight(), this.getBottom(), color);
	}
}
