package com.mivefen.flashreplay.flashui.layout;

import com.mivefen.flashreplay.flashui.model.FlashUiControl;

import java.util.Objects;

/**
 * One laid-out control row. {@code rowRect} is already offset by the scroll
 * position. {@code controlIndex} is the control's index in the list that was
 * laid out, or {@code -1} when unknown.
 */
public record FlashUiControlLayout(
        FlashUiControl control,
        FlashUiRect rowRect,
        boolean visible,
        int controlIndex
) {
    /**
     * Only control and rowRect are checked. visible and controlIndex are taken as given.
     */
    public FlashUiControlLayout {
        Objects.requireNonNull(control, "control");
        Objects.requireNonNull(rowRect, "rowRect");
    }

    /** Convenience constructor that leaves {@code controlIndex} unknown (-1). */
    public FlashUiControlLayout(FlashUiControl control, FlashUiRect rowRect, boolean visible) {
        // Callers using controlIndex to look up the laid-out list must check for -1 first.
        this(control, rowRect, visible, -1);
    }
}
