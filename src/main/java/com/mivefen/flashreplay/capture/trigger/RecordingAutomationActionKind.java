/*
 * Actions a rule can request; the planner gates each by recorder state and lock.
 */
package com.mivefen.flashreplay.capture.trigger;

public enum RecordingAutomationActionKind {
    START_IF_IDLE,
    START_THEN_LOCK,
    FINISH_IF_RECORDING,
    SAVE_LAST,
    HIGHLIGHT,
    ADD_MARKER
}
