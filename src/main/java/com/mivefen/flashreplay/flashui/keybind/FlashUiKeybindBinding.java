package com.mivefen.flashreplay.flashui.keybind;

import java.util.Collection;

import net.minecraft.network.chat.Component;

/**
 * Abstract editing state for a single registered keybinding. Input arguments
 * use FlashUI's own {@link FlashUiInputType} / {@link FlashUiKeyModifiers}
 * data types.
 */
public interface FlashUiKeybindBinding {
    Component keyMessage();
    void setInput(FlashUiInputType inputType, int keyCode, FlashUiKeyModifiers modifiers);
    void setUnbound();
    Collection<Component> conflicts();
    /**
     * isChangedFromOpened and revertToOpened compare with the state when editing opened.
     * resetToDefault goes to the registered default.
     */
    boolean isChangedFromOpened();
    void revertToOpened();
    void resetToDefault();
}
