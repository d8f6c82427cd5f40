/*
 * A small chip button that flips a descending flag on each press and draws a centered arrow in
 * place of a text label: down for descending, up for ascending. The new value goes to the caller's
 * consumer after the flip, so the consumer sees the state now shown.
 */
package com.mivefen.flashreplay.screen.select_replay;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.screen.BrandChrome;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SortDirectionButton extends Button {
	private static final int ICON_SIZE = 16;
	private static final Identifier DOWN_ARROW = FlashReplay.createPublicResourceLocation("down_arrow.png");
	private static final Identifier UP_ARROW = FlashReplay.createPublicResourceLocation("up_arrow.png");

	public boolean sortDescending;

	public SortDirectionButton(int x, int y, int width, int height, Component message, Consumer<Boolean> onPress, boolean sortDescending) {
		// The press handler is a lambda passed to super, so it casts the button back to reach
		// toggle, as this can't be referenced before super returns.
		super(x, y, width, height, message, btn -> ((SortDirectionButton)btn).toggle(onPress), Button.DEFAULT_NARRATION);
		this.sortDescending = sortDescending;
	}

	private void toggle(Consumer<Boolean> onPress) {
		sortDescending = !sortDescending;
		onPress.accept(sortDescending);
	}

	private Identifier currentArrow() {
		return sortDescending ? DOWN_ARROW : UP_ARROW;
	}

	private int iconX() {
		// Centers the 16-pixel icon; on a 20-wide button the offset is (20 - 16) / 2 = 2.
		return this.getX() + (this.getWidth() - ICON_SIZE) / 2;
	}

	private int iconY() {
		return this.getY() + (this.getHeight() - ICON_SIZE) / 2;
	}

	@Override
	protected void renderContents(
			GuiGraphics guiGraphics,
			int mouseX,
			int mouseY,
			float partialTick
	) {
		// Hover or focus highlights the chip only while the button is active.
		boolean hot = this.active && this.isHoveredOrFocused();
		// Chip fill with a one-pixel border, then the centered arrow icon.
		int x = this.getX();
		int y = this.getY();
		int r = this.getRight();
		int b = this.getBottom();
		guiGraphics.fill(x, y, r, b, hot ? BrandChrome.CHIP_FILL_HOVER : BrandChrome.CHIP_FILL);
		int border = hot ? BrandChrome.ACCENT : BrandChrome.CHIP_BORDER;
		guiGraphics.fill(x, y, r, y + 1, border);
		guiGraphics.fill(x, b - 1, r, b, border);
		guiGraphics.fill(x, y, x + 1, b, border);
		guiGraphics.fill(r - 1, y, r, b, border);
		guiGraphics.blit(
				RenderPipelines.GUI_TEXTURED,
				currentArrow(),
				iconX(),
				iconY(),
				0.0F,
				0.0F,
				ICON_SIZE,
				ICON_SIZE,
				ICON_SIZE,
				ICON_SIZE
		);
	}
}
