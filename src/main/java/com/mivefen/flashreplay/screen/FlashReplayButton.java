/*
 * A Minecraft button that draws itself as a bordered chip with a 16x16 icon centred inside it. The
 * short constructor passes the default brand icon to the full constructor. At render time the
 * brand icon is animated from a sprite sheet, and any other icon is drawn as a plain texture.
 * withFlashReplayTooltip returns this, so it can be chained on a new button.
 */
package com.mivefen.flashreplay.screen;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.editor.ui.FlashReplayLogo;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public final class FlashReplayButton extends Button {
	private static final int ICON_SIZE = 16;
	/**
	 * renderContents compares against this constant with ==, so only this exact instance gets the
	 * animated sheet; an equal identifier created elsewhere is drawn as a plain 16x16 texture.
	 */
	private static final Identifier BRAND_ICON = FlashReplay.createPublicResourceLocation("icon_button.png");

	private final Identifier icon;

	public FlashReplayButton(int x, int y, int width, int height, Component message, OnPress onPress) {
		this(x, y, width, height, message, onPress, BRAND_ICON);
	}

	public FlashReplayButton(int x, int y, int width, int height, Component message, OnPress onPress, Identifier icon) {
		super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
		this.icon = icon;
	}

	/**
	 * The tooltip takes the message as it is at call time, so a later setMessage leaves the
	 * tooltip showing the old text.
	 */
	public FlashReplayButton withFlashReplayTooltip() {
		setTooltip(Tooltip.create(getMessage()));
		return this;
	}

	// Draws a BrandChrome chip with a border (accented when hovered or focused)
	// and the 16x16 icon centered in the button; the brand icon is animated.
	@Override
	protected void renderContents(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
		// Requiring active means a disabled button never shows the accent, even while hovered or
		// focused.
		final boolean hot = this.active && this.isHoveredOrFocused();
		guiGraphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), hot ? BrandChrome.CHIP_FILL_HOVER : BrandChrome.CHIP_FILL);
		final int border = hot ? BrandChrome.ACCENT : BrandChrome.CHIP_BORDER;
		// The four 1-pixel strips (top, bottom, left, right) are drawn over the fill, so the
		// border sits inside the button bounds.
		guiGraphics.fill(this.getX(), this.getY(), this.getRight(), this.getY() + 1, border);
		guiGraphics.fill(this.getX(), this.getBottom() - 1, this.getRight(), this.getBottom(), border);
		guiGraphics.fill(this.getX(), this.getY(), this.getX() + 1, this.getBottom(), border);
		guiGraphics.fill(this.getRight() - 1, this.getY(), this.getRight(), this.getBottom(), border);
		if (hot) {
			// The extra accent line just inside the bottom border makes a 2-pixel underline in the
			// hot state.
			guiGraphics.fill(this.getX() + 1, this.getBottom() - 2, this.getRight() - 1, this.getBottom() - 1, BrandChrome.ACCENT);
		}
		if (this.icon == BRAND_ICON) {
			// The frame is picked from the wall-clock millisecond time, so the animation runs at
			// the same speed whatever the frame or tick rate.
			final int[] uv = FlashReplayLogo.framePixelOrigin(Util.getMillis());
			// A FRAME_PX square from the sheet at the chosen origin is scaled into the 16x16 icon
			// area.
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, FlashReplayLogo.sheetTexture(), this.iconX(), this.iconY(), uv[0], uv[1], ICON_SIZE, ICON_SIZE, FlashReplayLogo.FRAME_PX, FlashReplayLogo.FRAME_PX, FlashReplayLogo.SHEET_W, FlashReplayLogo.SHEET_H);
		} else {
			// Other icons are drawn from UV 0,0 with a 16x16 texture size, so the whole texture
			// fills the icon area.
			guiGraphics.blit(RenderPipelines.GUI_TEXTURED, this.icon, this.iconX(), this.iconY(), 0.0F, 0.0F, ICON_SIZE, ICON_SIZE, ICON_SIZE, ICON_SIZE);
		}
	}

	private int iconX() {
		// Integer division truncates, so a 20-wide button puts the icon at x+2, and a 21-wide one
		// also at x+2.
		return this.getX() + (this.getWidth() - ICON_SIZE) / 2;
	}

	private int iconY() {
		return this.getY() + (this.getHeight() - ICON_SIZE) / 2;
	}
}
