/*
 * An entry shown in a combo box: its text, and selectable by default.
 */
package com.mivefen.flashreplay.combo_options;

public interface ComboOption {
    String text();

    default boolean isSelectable() {
        return true;
    }
}
