/*
 * Pure checks that decide from popup and text-input state whether timeline input or transport
 * clicks are accepted.
 */
package com.mivefen.flashreplay.editor.ui.windows;

final class TimelineInputGate {
    private TimelineInputGate() {}

    static boolean allowTimelineInput(boolean popupOpen, boolean textInputActive) {
        return !popupOpen && !textInputActive;
    }

    /**
     * Only an open popup blocks transport clicks; active text input does not.
     */
    static boolean allowTransportClick(boolean popupOpen) {
        return !popupOpen;
    }
}
