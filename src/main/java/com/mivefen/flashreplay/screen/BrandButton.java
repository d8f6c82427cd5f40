/*
 * A button that paints its own flat look, with colors chosen from BrandChrome by its role. It is
 * created only through brand, which returns a Builder; build makes the button and attaches the
 * tooltip if one was set. renderContents draws a fill, a one-pixel border, a hover underline for
 * buttons that are not primary, and then the label. A button counts as hot only when it is active
 * and hovered or focused, so an inactive button never shows hover colors. Colors are read from
 * BrandChrome on every frame, so runtime accent or surface changes show up without rebuilding the
 * button.
 */
package com.mivefen.flashreplay.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;

/**
 * Shared button primitive for Flash Replay screen chrome: same matte fill,
 * hairline border and text placement everywhere, with semantic color roles.
 */
public final class BrandButton extends Button {
    private final Role role;

    public enum Role { SECONDARY, PRIMARY, DANGER }

    private BrandButton(int x, int y, int w, int h, Component message, OnPress onPress, Role role) {
        super(x, y, w, h, message, onPress, DEFAULT_NARRATION);
        this.role = role;
    }

    public static Builder brand(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hot = this.active && this.isHoveredOrFocused();
        graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), backgroundColor(hot));
        int border = borderColor(hot);
        // Four one-pixel strips (top, bottom, left, right) are drawn over the fill to form the
        // border.
        graphics.fill(this.getX(), this.getY(), this.getRight(), this.getY() + 1, border);
        graphics.fill(this.getX(), this.getBottom() - 1, this.getRight(), this.getBottom(), border);
        graphics.fill(this.getX(), this.getY(), this.getX() + 1, this.getBottom(), border);
        graphics.fill(this.getRight() - 1, this.getY(), this.getRight(), this.getBottom(), border);
        // The underline is one pixel tall, sits just inside the bottom border and spans the width
        // inside the side borders. Primary buttons skip it because their fill already uses the
        // accent.
        if (hot && this.role != Role.PRIMARY) {
            graphics.fill(this.getX() + 1, this.getBottom() - 2, this.getRight() - 1, this.getBottom() - 1,
                    this.role == Role.DANGER ? BrandChrome.DANGER : BrandChrome.ACCENT);
        }

        // An inactive button always gets muted text whatever its role; an active danger button
        // uses the danger color.
        int textColor = !this.active
                ? BrandChrome.TEXT_MUTED
                : this.role == Role.DANGER ? BrandChrome.DANGER : BrandChrome.TEXT;
        // The message is copied so the stored component is left unchanged. textColor goes only
        // where the style has no color of its own, so explicit colors are kept. The label scrolls
        // within a 4-pixel inset from each side.
        graphics.textRendererForWidget(this, GuiGraphics.HoveredTextEffects.NONE)
                .acceptScrollingWithDefaultCenter(
                        this.message.copy().withStyle(style -> style.getColor() == null ? style.withColor(textColor) : style),
                        this.getX() + 4,
                        this.getRight() - 4,
                        this.getY(),
                        this.getBottom()
                );
    }

    private int backgroundColor(boolean hot) {
        // The accent fill applies only while active, so an inactive primary button falls back to
        // the chip fill but keeps its accent border.
        if (this.role == Role.PRIMARY && this.active) {
            return hot ? BrandChrome.ACCENT_HOVER : BrandChrome.ACCENT;
        }
        return hot ? BrandChrome.CHIP_FILL_HOVER : BrandChrome.CHIP_FILL;
    }

    private int borderColor(boolean hot) {
        if (this.role == Role.PRIMARY) {
            return hot ? BrandChrome.ACCENT_HOVER : BrandChrome.ACCENT;
        }
        if (hot) {
            return this.role == Role.DANGER ? BrandChrome.DANGER : BrandChrome.ACCENT;
        }
        return BrandChrome.CHIP_BORDER;
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private Role role = Role.SECONDARY;
        /**
         * Without bounds, pos or size, the button is 150 by 20 at 0,0.
         */
        private int x, y, width = 150, height = 20;
        private Tooltip tooltip;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * bounds, pos, size and width overwrite one another, and the last call wins.
         */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        /**
         * primary and danger overwrite the same role field, so whichever is called last decides
         * the role.
         */
        public Builder primary() {
            this.role = Role.PRIMARY;
            return this;
        }

        public Builder danger() {
            this.role = Role.DANGER;
            return this;
        }

        public BrandButton build() {
            BrandButton button = new BrandButton(this.x, this.y, this.width, this.height, this.message, this.onPress, this.role);
            if (this.tooltip != null) {
                button.setTooltip(this.tooltip);
            }
            return button;
        }
    }
}
