package com.mivefen.flashreplay.flashui.keybind;

/**
 * Kind of input a keybinding is bound to.
 */
public enum FlashUiInputType {
    /**
     * Passed with a key code to FlashUiKeybindBinding.setInput to say how that code is read.
     */
    KEYSYM,
    SCANCODE,
    MOUSE
}
