package com.mivefen.flashreplay.flashui.keybind;

/**
 * Modifier keys (Shift, Ctrl, Alt and the super/Command key) held with a
 * keybinding input.
 */
public record FlashUiKeyModifiers(boolean shift, boolean control, boolean alt, boolean superKey) {
    /**
     * Records compare by value, so any all-false instance equals this one.
     */
    public static final FlashUiKeyModifiers NONE = new FlashUiKeyModifiers(false, false, false, false);
}
