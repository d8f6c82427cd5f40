package com.mivefen.flashreplay.capture;

/** Capture persistence/retention mode. */
public enum CaptureMode {
    /** Plain recording without rolling retention. */
    NORMAL,
    /** Rolling retention with a bounded byte budget. */
    HYBRID,
    /** Rolling retention bounded by the configured retained time. */
    ROLLING
}
