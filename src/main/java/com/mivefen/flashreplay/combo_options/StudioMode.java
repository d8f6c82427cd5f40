package com.mivefen.flashreplay.combo_options;

/**
 * FlashReplay editor mode tiers.
 */
public enum StudioMode {
    /**
     * Declared from simplest to most advanced, so ordinal() follows that order.
     */
    SIMPLE,
    DIRECTOR,
    PRO
}
