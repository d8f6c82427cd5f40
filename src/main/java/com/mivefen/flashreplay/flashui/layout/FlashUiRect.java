package com.mivefen.flashreplay.flashui.layout;

/**
 * An integer screen rectangle; right and bottom are exclusive.
 */
public record FlashUiRect(int x, int y, int width, int height) {
    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    /**
     * True when the two vertical spans overlap by at least one pixel; touching edges do not count.
     */
    public boolean intersectsVertically(FlashUiRect other) {
        return y < other.bottom() && other.y() < bottom();
    }
}
